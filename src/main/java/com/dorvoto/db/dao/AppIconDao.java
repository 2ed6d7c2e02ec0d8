/*
 * Keeps the icon rows that belong to projects, linked to a project by the "parent" column.
 * createAndInsertNewIcon and replaceAppIconFromServer each remove a project's other icons before
 * they store the new one. A local icon is created in one batch task that also links the project to
 * the icon through projectDao and notifies observers of both tables. A server copy overwrites the
 * stored row but keeps the local file URIs when it carries none. Pending uploads are icons with a
 * local image that ImageUrlUtil does not report as uploaded.
 */
package com.dorvoto.db.dao;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Project;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.MimeTypes;
import com.dorvoto.toolbox.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AppIconDao extends BaseDao<AppIcon> {

	public static final Uri URI = createUri("/appicon");

	public AppIconDao(Dao<AppIcon, String> dao) {
		super(URI, dao);
	}

	@Override
	public boolean isUpdateRequired(AppIcon newValue, AppIcon oldValue) {
		// A server copy counts as changed when its version number differs or its hotspotsDelta
		// text differs from the stored one.
		return newValue.version != oldValue.version
				|| !StringUtil.equals(oldValue.hotspotsDelta,
						newValue.hotspotsDelta);
	}

	@Override
	public boolean isParentSynced(AppIcon entity) {
		// projectDao must be injected first, and a parent with a server id of 0 or below counts as
		// unsynced; a missing project row makes queryForId return null and this line throw.
		return projectDao.queryForId(entity.getParentUid()).getServerId() > 0;
	}

	@Override
	public String findProjectId(AppIcon entity) {
		return entity.getParentUid();
	}

	/**
	 * The content type comes from the thumbnail file and the size is the image file's length in
	 * bytes; the returned entity is the same object that was stored.
	 */
	public AppIcon createAndInsertNewIcon(Context context,
			final Project parent, final String name, final int w, final int h,
			final File thumb, final File image) {
		final AppIcon data = new AppIcon();
		data.setParent(parent);
		data.contentType = MimeTypes.getMIMEType(thumb);
		data.width = w;
		data.height = h;
		data.imageFileUri = image.toURI().toString();
		data.thumbFileUri = thumb.toURI().toString();
		data.size = image.length();
		data.name = name;
		// The old icons are deleted before the new one is created, because the parent query would
		// otherwise match and delete the new icon as well.
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				QueryBuilder<AppIcon, String> qb = queryBuilder();
				qb.where().eq("parent", parent.uuid);
				List<AppIcon> icons = qb.query();
				for (AppIcon icon : icons) {
					delete(icon);
				}
				// createFromUser flags the project as modified in userModDao before it inserts the
				// row, so the new icon is later picked up for sync.
				createFromUser(parent.uuid, data);
				notifyChanges();

				projectDao.setAppIcon(parent, data);
				projectDao.notifyChanges();
				return null;
			}
		});

		return data;
	}

	public void replaceAppIconFromServer(final Project project,
			final AppIcon item) {
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				QueryBuilder<AppIcon, String> qb = queryBuilder();
				qb.where().eq("parent", project.uuid);
				List<AppIcon> icons = qb.query();
				for (AppIcon icon : icons) {
					// The row with the server item's uuid is kept so that updateFromServer can
					// overwrite it, while every other icon of the project is deleted and flagged
					// as synced by delete.
					if (!icon.uuid.equals(item.uuid)) {
						delete(icon);
					}
				}
				// ORMLite's update only changes an existing row with this id, so a server icon
				// whose uuid was never stored locally is not inserted here.
				updateFromServer(item);
				return null;
			}
		});
	}

	@Override
	public int updateFromServer(AppIcon item) {
		// keep the local files if the server copy carries none
		AppIcon current = queryForSameId(item);
		// When the server sends no image URI, both local URIs are copied, so any thumbnail URI the
		// server did send is replaced by the local one.
		if (item.imageFileUri == null && current != null) {
			item.imageFileUri = current.imageFileUri;
			item.thumbFileUri = current.thumbFileUri;
		}
		return super.updateFromServer(item);
	}

	@Override
	public int getForeignReferenceCount() {
		// With no child tables, the cascading deletes and diff searches in BaseDao do not recurse
		// below icons.
		return 0;
	}

	@Override
	public BaseDao<?> getForeignReferenceDao(int pos) {
		return null;
	}

	public List<AppIcon> queryForPendingUploads() {
		return queryForPendingUploads(null);
	}

	/**
	 * A null projectId searches every project, and the results are ordered by parent so that each
	 * project's icons come out together.
	 */
	public List<AppIcon> queryForPendingUploads(String projectId) {
		QueryBuilder<AppIcon, String> qb = queryBuilder();
		List<AppIcon> apps = null;
		try {
			if (projectId != null) {
				qb.where().isNotNull("imageFileUri").and()
						.eq("parent", projectId);
			} else {
				qb.where().isNotNull("imageFileUri");
			}
			qb.orderBy("parent", true);
			apps = qb.query();
			// The loop walks backwards so that removing an entry does not shift the entries still
			// to be checked.
			for (int i = apps.size() - 1; i >= 0; i--) {
				AppIcon content = apps.get(i);
				if (ImageUrlUtil.hasUploadedToServer(content)) {
					apps.remove(i);
				}
			}
		} catch (Exception e) {
			// Any query failure yields an empty list rather than null.
			apps = new ArrayList<AppIcon>();
		}
		return apps;
	}
}
