/*
 * Stores project images (Content rows) through BaseDao under the "/images" Uri, and keeps each
 * parent Project's image count and cover thumbnail in step. The create methods give each new image
 * the seq after the parent's current numImages and raise that count in memory. When the project
 * had no images, they also copy the new thumbnail onto the project. They then write the rows in a
 * callBatchTasks call and notify both this DAO and projectDao. Hotspots are the one foreign
 * reference, served through HotspotHelper, which exists only after setHotSpotDao has run.
 */
package com.dorvoto.db.dao;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.MimeTypes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class ContentDao extends BaseDao<Content> {

	public static final Uri URI = createUri("/images");

	/**
	 * Null until setHotSpotDao runs; getForeignReferenceHelper hands it out as is.
	 */
	private HotspotHelper hotSpotHelper;

	public ContentDao(Dao<Content, String> dao) {
		super(URI, dao);
	}

	@Override
	public void setHotSpotDao(HotSpotDao hotSpotDao) {
		super.setHotSpotDao(hotSpotDao);
		hotSpotHelper = new HotspotHelper(hotSpotDao);
	}

	@Override
	public boolean isUpdateRequired(Content newItem, Content oldItem) {
		// Always true, so every incoming item is treated as needing an update.
		return true;
	}

	/**
	 * Counts rows whose isAppIcon column equals the flag; any query failure is rethrown unchecked.
	 */
	private long countOf(boolean appIcons) {
		try {
			QueryBuilder<Content, String> builder = queryBuilder();
			builder.setCountOf(true);
			builder.where().eq("isAppIcon", appIcons);
			return countOf(builder.prepare());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public long countOfProjectImages() {
		return countOf(false);
	}

	public long countOfAppIcons() {
		return countOf(true);
	}

	@Override
	public String findProjectId(Content content) {
		return content.getParentUid();
	}

	/**
	 * Writes each image under the project's uuid. The one with seq 1 becomes the cover: its url
	 * and thumbnail are copied onto the project, which is then saved and projectDao notified. If
	 * several have seq 1, the last one in the list wins. If none has seq 1, the project is left
	 * alone.
	 */
	public void updatePositions(final Project parent, final List<Content> updated) {
		callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				Content newFirst = null;
				for (Content content : updated) {
					if (content.seq == 1) newFirst = content;
					updateFromUser(parent.uuid, content);
				}
				if (newFirst != null) {
					parent.projectImage = newFirst.url;
					parent.projectImageFileUri = newFirst.thumbFileUri;
					projectDao.updateFromUser(parent.uuid, parent, false);
					projectDao.notifyChanges();
				}
				return null;
			}
		});
	}


	/**
	 * For each id, soft-deletes the hotspots whose destination is this image, matched by uuid or
	 * server id, and then soft-deletes the image itself, all in one batch.
	 */
	public void deleteImagesById(final Project parent, final Set<String> ids) {
		callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (String uuid : ids) {
					Content content = queryForId(uuid);
					long fk = content.getServerId();
					hotSpotDao.deleteHotspotsReferencingImage(parent, uuid, fk);
					deleteSoftly(parent.uuid, uuid);
				}
				// The in-memory count drops by the number of ids, e.g. 5 images minus a set of 2
				// leaves 3, before projectDao is told of the change.
				parent.numImages -= ids.size();
				projectDao.notifyChildCountChange(parent, true);
				return null;
			}
		});
	}


	/**
	 * An empty array does nothing. Numbering continues from the current count: a project with 3
	 * images given 2 more assigns seq 4 and 5 and ends with numImages 5. Counter and cover are set
	 * before the batch writes.
	 */
	public void createContent(final Content[] contents, final Project parent) {
		if (contents.length > 0) {
			// Only the first image of an empty project supplies the project thumbnail.
			if (parent.numImages == 0) parent.projectImageFileUri = contents[0].thumbFileUri;
			for (Content content : contents) {
				content.seq = parent.numImages + 1;
				parent.numImages++;
			}
			callBatchTasks(new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					for (Content content : contents) {
						createFromUser(parent.uuid, content);
					}
					ContentDao.this.notifyChanges();
					projectDao.notifyChildCountChange(parent, false);
					return null;
				}
			});
		}
	}

	/**
	 * Builds an image known only by name and remote directory; thumbFileUri is copied to the
	 * project before this overload assigns it any value.
	 */
	public Content createAndInsertNewContent(Context context, final Project parent, String name, final String remoteDirectory, long size) {
		final Content data = new Content();
		data.setParent(parent);
		data.name = name;
		data.directory = remoteDirectory;
		data.seq = parent.numImages + 1;
		if (parent.numImages == 0) parent.projectImageFileUri = data.thumbFileUri;
		parent.numImages++;
		callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				createFromUser(parent.uuid, data);
				ContentDao.this.notifyChanges();
				projectDao.notifyChildCountChange(parent, false);
				return null;
			}
		});
		return data;
	}

	/**
	 * Builds an image from local files: the MIME type comes from the thumbnail file, the size from
	 * the image file's length, and both URIs are file URIs from File.toURI.
	 */
	public Content createAndInsertNewContent(Context context, final Project parent, String name, int w, int h, File thumb, File image) {
		final Content data = new Content();
		data.setParent(parent);
		data.isAppIcon = false;
		data.contentType = MimeTypes.getMIMEType(thumb);
		data.width = w;
		data.height = h;
		data.imageFileUri = image.toURI().toString();
		data.thumbFileUri = thumb.toURI().toString();
		data.size = image.length();
		data.name = name;
		data.seq = parent.numImages + 1;
		if (parent.numImages == 0) parent.projectImageFileUri = data.thumbFileUri;
		parent.numImages++;

		callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				createFromUser(parent.uuid, data);
				ContentDao.this.notifyChanges();
				projectDao.notifyChildCountChange(parent, false);
				return null;
			}
		});
		return data;
	}
	@Override
	public int updateFromServer(Content item) {
		// A server payload without imageFileUri keeps the existing row's image and thumbnail file
		// URIs, so a sync does not drop the local file paths.
		Content current = queryForSameId(item);
		if (item.imageFileUri == null && current != null) {
			item.imageFileUri = current.imageFileUri;
			item.thumbFileUri = current.thumbFileUri;
		}
		return super.updateFromServer(item);
	}

	public List<Content> queryForPendingUploads() {
		return queryForPendingUploads(null);
	}

	/**
	 * Selects rows that have a local image file, optionally within one project, ordered by parent.
	 * It then drops, in memory, those ImageUrlUtil reports as already uploaded. Any failure
	 * returns an empty list.
	 */
	public List<Content> queryForPendingUploads(String projectUid) {
		QueryBuilder<Content, String> query = queryBuilder();
		List<Content> content;
		try {
			if (projectUid != null) {
				query.where().isNotNull("imageFileUri").and().eq("parent", projectUid);
			} else {
				query.where().isNotNull("imageFileUri");
			}
			query.orderBy("parent", true);
			content = query.query();
			// Walking backwards keeps remove(i) from shifting the indices still to be visited.
			for (int i = content.size() - 1; i >= 0; i--) {
				Content img = content.get(i);
				if (ImageUrlUtil.hasUploadedToServer(img)) content.remove(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
			content = new ArrayList<Content>();
		}
		return content;
	}

	/**
	 * Prefers the local destination uuid and falls back to the server id unless it is -1. Returns
	 * null when neither is set or the query fails.
	 */
	public Content queryForHotspotDest(HotSpot hotspot) {
		Content content = null;
		if (hotspot.destImgUuid != null) {
			content = queryForId(hotspot.destImgUuid);
		} else if (hotspot.destImgFk != -1) {
			QueryBuilder<Content, String> query = queryBuilder();
			try {
				query.where().eq("serverId", hotspot.destImgFk);
				content = query.queryForFirst();
			} catch (Exception e) {
			}
		}
		return content;
	}

	@Override
	public boolean isParentSynced(Content item) {
		// The parent project counts as synced once it has a positive server id.
		Project project = projectDao.queryForId(item.getParentUid());
		return (project.getServerId() > 0);
	}

	@Override
	public BaseDao<?> getForeignReferenceDao(int pos) {
		// Every position maps to the hotspot DAO, matching the count of one below.
		return hotSpotDao;
	}

	@Override
	public int getForeignReferenceCount() {
		return 1;
	}

	@Override
	public ForeignReferenceHelper<?> getForeignReferenceHelper(int pos) {
		return hotSpotHelper;
	}

	private class HotspotHelper extends
			BaseDao.ForeignReferenceHelper<HotSpot> {
		public HotspotHelper(HotSpotDao dao) {
			super(dao);
		}

		@Override
		public Collection<HotSpot> findChildren(Entity parent) {
			// A Content's children are its own hotspots collection; the parent must be a Content
			// or the cast fails.
			return ((Content) parent).hotspots;
		}
	}

	/**
	 * Counts the project's images whose status is not 5 and above -1. Without includeLocal it also
	 * requires a non-null directory. Any query error yields false.
	 */
	public boolean hasUnprocessedImages(Project parent, boolean includeLocal) {
		QueryBuilder<Content, String> builder = queryBuilder();
		boolean result = false;
		try {
			QueryBuilder<Content, String> query = builder;
			if (includeLocal) {
				query.where()
						.eq("parent", parent.uuid)
						.and()
						.not()
						.eq("status", 5)
						.and()
						.gt("status", -1);
			} else {
				query.where()
						.eq("parent", parent.uuid)
						.and()
						.not()
						.eq("status", 5)
						.and()
						.gt("status", -1)
						.and()
						.isNotNull("directory");
			}
			query.setCountOf(true);
			result = query.countOf() > 0;
		} catch (Exception e) {
		}
		return result;
	}

}
