/*
 * Stores one app icon per project and lists icons whose images still await upload. addIcon and
 * replaceIcons each run their deletes and the final insert or save inside one callBatchTasks
 * batch. addIcon also hands the icon to the project cache and notifies observers of both caches.
 * saveEntity keeps the stored file URIs when an incoming icon has none. With no child caches,
 * cascades and diffs stop at this level.
 */
package app.db.dao;

import android.net.Uri;

import app.canvas.HtmlUtils;
import app.canvas.ImageUrls;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Project;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AppIconCache extends EntityCache<AppIcon>
{
	public static final Uri appIconUri = buildUri("/appicon");

	public AppIconCache(Dao<AppIcon, String> dao)
	{
		super(appIconUri, dao);
	}

	/**
	 * Zero children means the loops in deleteCascade, collectChanges, diffEntity and purgeDeleted
	 * never run, so childCache below is never called.
	 */
	@Override
	public int childCount() {
		return 0;
	}

	@Override
	public EntityCache<?> childCache(int i) {
		return null;
	}

	/**
	 * Each project keeps one icon. Every stored icon under the project goes through delete before the
	 * new icon is added. Then this cache and the project cache both notify observers.
	 */
	public AppIcon addIcon(final AppIcon icon, final Project project)
	{
		callBatchTasks(new Callable<Void>()
		{
			@Override
			public Void call() throws SQLException
			{
				QueryBuilder<AppIcon, String> query = queryBuilder();
				Where<AppIcon, String> where = query.where();
				where.eq("parent", project.uuid);
				// Remove the project's existing icons before adding the new one
				List<AppIcon> icons = query.query();
				for (AppIcon otherIcon : icons)
				{
					delete(otherIcon);
				}
				// addEntity queues the new icon in the unsynced store before inserting it, so it
				// is picked up as a local change.
				addEntity(project.uuid, icon);
				notifyChanged();
				projectCache.setAppIcon(project, icon);
				projectCache.notifyChanged();
				return null;
			}
		});
		return icon;
	}

	@Override
	public String parentUidOf(AppIcon icon) {
		return icon.getParentUid();
	}

	/**
	 * A project counts as synced once it has a server id above 0. The parent project row must
	 * exist, because queryForId gives null for a missing id.
	 */
	public boolean parentSynced(AppIcon icon)
	{
		String projectUid = icon.getParentUid();
		Project project = projectCache.queryForId(projectUid);
		return project.getServerId() > 0;
	}

	/**
	 * Used by the sync diff to decide updates. An icon is changed when its version differs or its
	 * hotspotsDelta text differs, with two nulls counting as equal.
	 */
	@Override
	public boolean hasChanged(AppIcon incoming, AppIcon stored)
	{
		return (incoming.version != stored.version || !HtmlUtils.equalsNullSafe(stored.hotspotsDelta, incoming.hotspotsDelta));
	}

	public List<AppIcon> getIconsToUpload() { return listAllIcons(); }

	public List<AppIcon> listAllIcons()
	{
		return listIconsByParent(null);
	}

	/**
	 * A null uuid lists icons of every project. Only rows with an imageFileUri are queried, sorted
	 * by parent. Those ImageUrls reports as uploaded are dropped. Any query failure yields a new
	 * empty list.
	 */
	public List<AppIcon> listIconsByParent(String uuid)
	{
		QueryBuilder<AppIcon, String> query = queryBuilder();
		try
		{
			if (uuid != null)
			{
				Where<AppIcon, String> where = query.where();
				where.isNotNull("imageFileUri");
				where.and();
				where.eq("parent", uuid);
			}
			else
			{
				query.where().isNotNull("imageFileUri");
			}
			query.orderBy("parent", true);
			List<AppIcon> icons = query.query();

			// Walking from the end lets remove(i) run without shifting entries not yet visited.
			// For example, with three icons, removing index 2 leaves indexes 0 and 1 unchanged.
			for (int i=icons.size()-1; i>=0; i--)
			{
				if (ImageUrls.isUploaded(icons.get(i)))
				{
					icons.remove(i);
				}
			}
			return icons;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return new ArrayList<AppIcon>();
	}

	/**
	 * Clears only the given bits, e.g. uploadState 0b0110 with flags 0b0010 becomes 0b0100. The
	 * update is not queued as unsynced. An unknown uid does nothing.
	 */
	public void clearUploadFlags(String uid, int flags) {
		AppIcon icon = queryForId(uid);
		if (icon != null)
		{
			icon.uploadState &= ~flags;
			updateEntityTracked(icon.getParentUid(), icon, false);
		}
	}

	/**
	 * Every icon of the project is deleted except the one with the same uuid. The kept icon is
	 * then written through saveEntity, which updates it and clears its pending change.
	 */
	public void replaceIcons(final Project project, final AppIcon icon)
	{
		callBatchTasks(new Callable<Void>()
		{
			@Override
			public Void call() throws SQLException
			{
				QueryBuilder<AppIcon, String> query = queryBuilder();
				Where<AppIcon, String> where = query.where();
				where.eq("parent", project.uuid);

				for (AppIcon appIcon : query.query())
				{
					if (!appIcon.uuid.equals(icon.uuid))
					{
						delete(appIcon);
					}
				}

				saveEntity(icon);
				return null;
			}
		});
	}

	/**
	 * The thumb URI is copied only together with the image URI, and only when a stored row with
	 * the same id exists.
	 */
	@Override
	public int saveEntity(AppIcon icon) {
	    AppIcon old = queryForSameId(icon);
        if (icon.imageFileUri == null && old != null)
        {
            icon.imageFileUri = old.imageFileUri;
            icon.thumbFileUri = old.thumbFileUri;
        }
	    return super.saveEntity(icon);
	}
}
