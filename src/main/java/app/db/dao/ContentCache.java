/*
 * Stores project images (Content rows) with hotspots as their single child cache. It numbers new
 * images within a project and lists images waiting for image or canvas upload. Adding or deleting
 * images changes project.numImages, then calls projectCache.reorderAndSave inside the same batch.
 * HotSpotSyncer tells the EntityCache diff and cascade code where to find an image's incoming
 * hotspots. setHotSpotDao must run before any diff, cascade or purge, because childSyncer is null
 * until then.
 */
package app.db.dao;

import android.content.Context;
import android.net.Uri;

import app.canvas.ImageUrls;
import app.canvas.MimeTypes;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class ContentCache extends EntityCache<Content>
{
	public static final Uri imagesUri = buildUri("/images");

	/**
	 * Created in setHotSpotDao. Because childCount is 1, deleteCascade and collectChanges
	 * dereference it.
	 */
	private ChildSyncer<?> childSyncer;

	public ContentCache(Dao<Content, String> dao)
	{
		super(imagesUri, dao);
	}

	@Override
	public int childCount() {
		return 1;
	}

	/**
	 * Ignores i, since there is one child only.
	 */
	@Override
	public EntityCache<?> childCache(int i) {
		return this.hotSpotDao;
	}

	@Override
	public EntityCache.ChildSyncer<?> childSyncer(int i) {
		return childSyncer;
	}

	@Override
	public void setHotSpotDao(HotSpotDao hotSpotDao)
	{
		super.setHotSpotDao(hotSpotDao);
		childSyncer = new HotSpotSyncer(hotSpotDao);
	}

	/**
	 * Sequence numbers continue from project.numImages. For example, a project with 3 images
	 * receiving 2 new ones gives seq 4 and 5 and ends with numImages 5. The first image's thumb
	 * becomes the project image only when the project had none. An empty array does nothing at
	 * all.
	 */
	public void addImages(final Content[] images, final Project project)
	{
		if (images.length > 0)
		{
			if (project.numImages == 0)
			{
				project.projectImageFileUri = images[0].thumbFileUri;
			}
			for (Content image : images)
			{
				image.seq = ++project.numImages;
			}

			callBatchTasks(new Callable<Void>()
			{
				@Override
				public Void call()
				{
					for (Content image : images)
					{
						addEntity(project.uuid, image);
					}
					notifyChanged();
					projectCache.reorderAndSave(project, false);

					return null;
				}
			});
		}
	}

	/**
	 * The MIME type is taken from the thumb file and the size from the image file's length. Both
	 * URIs are file URIs. Insertion goes through addImages, so the new item gets the next seq.
	 */
	public Content createAndInsertNewContent(Context context, Project parent, String name, int w, int h, File thumb, File image)
	{
		Content data = new Content();
		data.setParent(parent);
		data.isAppIcon = false;
		data.contentType = MimeTypes.getMimeType(thumb);
		data.width = w;
		data.height = h;
		data.imageFileUri = image.toURI().toString();
		data.thumbFileUri = thumb.toURI().toString();
		data.size = image.length();
		data.name = name;
		addImages(new Content[] { data }, parent);
		return data;
	}

	/**
	 * Each uuid must exist, since the image's server id is read without a null check. Hotspots
	 * pointing at the image are removed first. markDeletedLater then drops a never-synced image or
	 * flags a synced one. numImages drops by the set size before reordering.
	 */
	public void deleteImages(final Project project, final Set<String> uuidSet)
	{
		callBatchTasks(new Callable<Void>()
		{
			@Override
			public Void call()
			{
				for (String uuid : uuidSet)
				{
					Content image = queryForId(uuid);
					long imageServerId = image.getServerId();
					hotSpotDao.deleteByDestination(project, uuid, imageServerId);
					markDeletedLater(project.uuid, uuid);
				}
				project.numImages -= uuidSet.size();
				projectCache.reorderAndSave(project, true);
				return null;
			}
		});
	}

	@Override
	public String parentUidOf(Content entity) {
		return entity.getParentUid();
	}

	/**
	 * Counts this project's images whose status is not upload-finished and is above -1. With
	 * withoutLocal false, the count also requires a non-null directory. Any query error gives
	 * false.
	 */
	public boolean hasUnprocessedImages(Project parent, boolean withoutLocal)
	{
		boolean found = false;
		QueryBuilder<Content, String> imageQuery = queryBuilder();
		try
		{
			Where<Content,String> where = null;
			if (withoutLocal)
			{
				where = imageQuery.where();
				where.eq("parent", parent.uuid);
				where.and();
				where.not();
				where.eq("status", ContentBase.QUEUE_IMG_STATUS_UPLOAD_FINISHED);
				where.and();
				where.gt("status", -1);
			}
			else
			{
				where = imageQuery.where();
				where.eq("parent", parent.uuid);
				where.and();
				where.not();
				where.eq("status", ContentBase.QUEUE_IMG_STATUS_UPLOAD_FINISHED);
				where.and();
				where.gt("status", -1);
				where.and();
				where.isNotNull("directory");
			}
			imageQuery.setCountOf(true);
			found = imageQuery.countOf() > 0;
		}
		catch (Exception e)
		{

		}
		return found;
	}

	public boolean parentSynced(Content image)
	{
		String projectUid = image.getParentUid();
		Project project = projectCache.queryForId(projectUid);
		return project.getServerId() > 0;
	}

	/**
	 * Always true, so every incoming image that already exists is queued as an update during a
	 * diff.
	 */
	@Override
	public boolean hasChanged(Content incoming, Content stored)
	{
		return true;
	}

	/**
	 * Looks the destination up by uuid first. Failing that, it uses the server id, where -1 means
	 * none. It returns null when neither is set, when the query fails, or when no row matches.
	 */
	public Content findDestImage(HotSpot spot)
	{
		String destImageUuid = spot.destImgUuid;
		Content destImage;
		if (destImageUuid != null)
		{
			destImage = queryForId(destImageUuid);
		}
		else if (spot.destImgFk != -1L)
		{
			QueryBuilder<Content, String> queryScreen = queryBuilder();
			try
			{
				Where<Content, String> where = queryScreen.where();
				where.eq("serverId", spot.destImgFk);
				destImage = queryScreen.queryForFirst();
			}
			catch (Exception e1)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
		return destImage;
	}

	/**
	 * Keeps rows that have an esCanvasFileUri and every bit of UPLOAD_CANVAS set in uploadState,
	 * sorted by parent.
	 */
	public List<Content> listUploading()
	{
		QueryBuilder<Content, String> query = queryBuilder();
		try
		{
			Where<Content, String> where = query.where();
			where.isNotNull("esCanvasFileUri");
			query.orderBy("parent", true);
			List<Content> images = query.query();

			for (int i=images.size()-1; i>=0; i--)
			{
				if ((images.get(i).uploadState & ContentBase.UPLOAD_CANVAS) != ContentBase.UPLOAD_CANVAS)
				{
					images.remove(i);
				}
			}
			return images;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new ArrayList<Content>();
	}

	public List<Content> getCanvasContentsToUpload() { return listUploading(); }
	public List<Content> getImageContentsToUpload() { return listAllImages(); }

	public List<Content> listAllImages()
	{
		return listImagesByParent(null);
	}

	/**
	 * Same filtering as the icon cache. A null uid covers all projects, images already uploaded
	 * per ImageUrls are removed, and a failure gives an empty list.
	 */
	public List<Content> listImagesByParent(String uid)
	{
		QueryBuilder<Content, String> query = queryBuilder();
		try
		{
			if (uid != null)
			{
				Where<Content, String> where = query.where();
				where.isNotNull("imageFileUri");
				where.and();
				where.eq("parent", uid);
			}
			else
			{
				query.where().isNotNull("imageFileUri");
			}
			query.orderBy("parent", true);
			List<Content> images = query.query();

			for (int i=images.size()-1; i>=0; i--)
			{
				if (ImageUrls.isUploaded(images.get(i)))
				{
					images.remove(i);
				}
			}
			return images;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new ArrayList<Content>();
	}

	/**
	 * Goes through updateEntityTracked rather than saveEntity, so the uploadState copy in
	 * saveEntity does not undo the cleared bits.
	 */
	public void clearUploadFlags(String uid, int flags) {
		Content content = queryForId(uid);
		if (content != null)
		{
			content.uploadState &= ~flags;
			updateEntityTracked(content.getParentUid(), content, false);
		}
	}

	/**
	 * Missing file URIs are filled from the stored row. uploadState always comes from the stored
	 * row, so a server save never resets local upload progress.
	 */
	@Override
	public int saveEntity(Content content)
	{
		Content oldContent = queryForSameId(content);
		if (content.imageFileUri == null && oldContent != null)
		{
			content.imageFileUri = oldContent.imageFileUri;
			content.thumbFileUri = oldContent.thumbFileUri;
		}
		if (content.esCanvasFileUri == null && oldContent != null)
		{
			content.esCanvasFileUri = oldContent.esCanvasFileUri;
		}
		if (oldContent != null)
		{
			content.uploadState = oldContent.uploadState;
		}
		return super.saveEntity(content);
	}

	/**
	 * If an image carries a null hotspots list, collectChildChanges skips it for create and
	 * delete. For an updated image it treats the list as empty, so every stored hotspot of that
	 * image is deleted.
	 */
	private class HotSpotSyncer extends ChildSyncer<HotSpot>
	{
		public HotSpotSyncer(HotSpotDao hotSpotDao) {
			super(hotSpotDao);
		}

		@Override
		public Collection<HotSpot> childrenOf(Entity entity) {
			return ((Content) entity).hotspots;
		}
	}

	/**
	 * Each image is updated and queued as a local change. The image with seq 1 (the last one, if
	 * several) supplies the project's cover url and thumb. The project is then saved without being
	 * queued and observers are notified.
	 */
	public void saveProjectImages(final Project target, final List<Content> allImages) {
		callBatchTasks(new Callable<Void>()
		{
			@Override
			public Void call()
			{
				ContentBase projectImage = null;
				for (Content image : allImages)
				{
					if (image.seq == 1) {
					    projectImage = image;
                    }
					updateEntity(target.uuid, image);
				}
				if (projectImage != null)
				{
					target.projectImage = projectImage.url;
					target.projectImageFileUri = projectImage.thumbFileUri;
					projectCache.updateEntityTracked(target.uuid, target, false);
                    projectCache.notifyChanged();
				}
				return null;
			}
		});
	}
}
