/*
 * Stores hotspots, each owned by an image (Content) and optionally linking to a destination image.
 * Hotspots sharing a clonedUuid act as one: bounds changes, links and deletes go through
 * findClones and are applied to every non-deleted clone in one batch. The original is soft-deleted
 * and clones are deleted outright. Project and sync checks reach the owning image through
 * contentDao.
 */
package com.dorvoto.db.dao;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.toolbox.Transition;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class HotSpotDao extends BaseDao<HotSpot> {

	public static final Uri URI = createUri("/hotspots");

	public HotSpotDao(Dao<HotSpot, String> dao) {
		super(URI, dao);
	}

	@Override
	public boolean isUpdateRequired(HotSpot newItem, HotSpot oldItem) {
		// Always true, so every incoming hotspot is treated as needing an update.
		return true;
	}

	@Override
	public boolean isParentSynced(HotSpot item) {
		// Synced once the owning image has a positive server id.
		Content content = contentDao.queryForId(item.getParentUid());
		return (content.getServerId() > 0);
	}

	/**
	 * Returns the server id of the image owning each clone, in findClones order. A hotspot without
	 * clonedUuid yields a one-element array for its own image.
	 */
	public long[] getLinkedImages(String uuid) {
		List<HotSpot> clones = findClones(queryForId(uuid));
		long[] owners = new long[clones.size()];
		for (int i = 0; i < clones.size(); i++) {
			HotSpot clone = clones.get(i);
			Content content = contentDao.queryForSameId((Content)clone.getParent());
			owners[i] = content.getServerId();
		}
		return owners;
	}

	/**
	 * With a clonedUuid this returns every non-deleted hotspot sharing it; a failing query is
	 * rethrown unchecked. Without one it returns a fixed-size list of the hotspot itself.
	 */
	private List<HotSpot> findClones(HotSpot hotspot) {
		List<HotSpot> toUpdate;
		if (hotspot.clonedUuid != null) {
			QueryBuilder<HotSpot,String> builder = queryBuilder(); 
			toUpdate = null;
			try {
				builder.where()
				.eq("clonedUuid", hotspot.clonedUuid)
				.and()
				.eq("isDeleted", false);
				toUpdate = builder.query();
			}catch(Exception e) {
				throw new RuntimeException(e);
			}
		}else {
			toUpdate = Arrays.asList(hotspot);
		}
		return toUpdate;
	}

	/**
	 * Copies x, y, x2 and y2 from the edited hotspot onto each clone. The last argument is true
	 * only for an original that is linked.
	 */
	public void updateHotspotBounds(final Project project, final HotSpot hotspot) {
		callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() {
				List<HotSpot> toUpdate = findClones(hotspot);
				for (HotSpot hs : toUpdate) {
					hs.x = hotspot.x;
					hs.y = hotspot.y;
					hs.x2 = hotspot.x2;
					hs.y2 = hotspot.y2;
					boolean isLinkedOriginal = hs.isHotspotLinked() && hs.isOriginal();
					updateFromUser(project.uuid, hs, isLinkedOriginal);
				}
				return null;
			}
		});
	}

	/**
	 * An original is re-read by its own id; a clone is resolved by using its clonedUuid as the
	 * original's id.
	 */
	public HotSpot findOriginal(HotSpot hotspot) {
		return hotspot.isOriginal() ? queryForSameId(hotspot) : queryForId(hotspot.clonedUuid);
	}

	/**
	 * All clones go in one batch: originals by deleteSoftly under the project, the others by a
	 * plain delete.
	 */
	public void deleteHotspot(final String projectUuid, final HotSpot hotspot) {
		callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() {
				List<HotSpot> toDelete = findClones(hotspot);
				for (HotSpot hs : toDelete) {
					if (hs.isOriginal()) {
						deleteSoftly(projectUuid, hs.uuid);
					} else {
						delete(hs);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Loads the hotspot by id and sets transition, destination uuid and destination server id on
	 * every clone. Each is written under the image's parent id. A fresh read is returned after the
	 * batch.
	 */
	public HotSpot linkHotSpot(final Content parent, final Transition tran, String hotSpotId, final Content linked) {
		final HotSpot hotspot = queryForId(hotSpotId);
		callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() {
				List<HotSpot> toUpdate = findClones(hotspot);
				for (HotSpot hs : toUpdate) {
					hs.transition = tran.getServerKey();
					hs.destImgUuid = linked.uuid;
					hs.destImgFk = linked.getServerId();
					updateFromUser(parent.getParentUid(),hs,hs.isOriginal());
				}
				return null;
			}
		});
		return queryForSameId(hotspot);
	}

	/**
	 * Creates one new hotspot on the image; its owner server id comes from that image, and nothing
	 * is done for clones.
	 */
	public HotSpot createLinkedHotSpot(Content content, HotSpot hotspot, Transition tran,
			Content linked) {
		hotspot.setParent(content);
		hotspot.imgOwnerFk = content.getServerId();
		hotspot.transition = tran.getServerKey();
		hotspot.destImgUuid = linked.uuid;
		hotspot.destImgFk = linked.getServerId();
		createFromUser(content.getParentUid(),hotspot);
		return hotspot;
	}
	
	/**
	 * Soft-deletes every hotspot pointing at the image by uuid or by server id. Query errors are
	 * printed and not rethrown.
	 */
	public void deleteHotspotsReferencingImage(final Project project, String imageUid, long imageServerId) {
		QueryBuilder<HotSpot,String> builder = queryBuilder();
		try {
			QueryBuilder<HotSpot, String> query = builder; 
			query.where().eq("destImgUuid", imageUid).or().eq("destImgFk", imageServerId);
			List<HotSpot> hotspots = query(query.prepare());
			for (HotSpot hotSpot : hotspots) {
				deleteSoftly(project.uuid, hotSpot.uuid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String findProjectId(HotSpot hotspot) {
		// The project id is found in two steps: hotspot to image, image to its parent.
		Content content = contentDao.queryForId(hotspot.getParentUid());
		return content.getParentUid();
	}

	@Override
	public BaseDao<?> getForeignReferenceDao(int pos) {
		// Hotspots have no foreign references: the count is 0 and no dao is returned for any
		// position.
		return null;
	}

	@Override
	public int getForeignReferenceCount() {
		return 0;
	}

}
