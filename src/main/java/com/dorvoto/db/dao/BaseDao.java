/*
 * A generic ORMLite DAO for entities keyed by a string uuid, with soft deletes, tracking of user
 * modifications per project, and diffs between server data and the stored rows. User writes flag
 * the owning project as modified in userModDao, and server writes and hard deletes flag entities
 * as synced. Sibling DAOs and the Context are injected through setters after construction and must
 * be set before any flagging or notifyChanges call. Child tables are reached by index through
 * getForeignReferenceCount and the helper or DAO at each position. The recursive deletes, purges
 * and diff searches all cascade through them along "parent" columns.
 */
package com.dorvoto.db.dao;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.toolbox.AppLog;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class BaseDao<T extends Entity> extends
		RuntimeExceptionDao<T, String> {

	/**
	 * Column-to-value pairs that the query methods join with AND, for example {a:1, b:2} becomes a
	 * = 1 AND b = 2; adding the same key again replaces its value.
	 */
	public static class EqualsFilter {

		private Map<String, Object> equals = new HashMap<String, Object>();

		public void addEq(String key, Object val) {
			equals.put(key, val);
		}

	}

	private static final Uri BASE_URI = Uri
			.parse("marveldb://com.dorvoto/uri");

	/**
	 * Links one child table to its parent DAO for diffing. findChildren must be overridden to
	 * return the server's children of a parent; the default null counts as having no children.
	 */
	protected static class ForeignReferenceHelper<E extends Entity> {

		private BaseDao<E> dao;

		public ForeignReferenceHelper(BaseDao<E> dao) {
			this.dao = dao;
		}

		public BaseDao<E> getDao() {
			return dao;
		}

		public Collection<E> findChildren(Entity entity) {
			return null;
		}

		@SuppressWarnings("unchecked")
		public DataDiffs<E> findDiffs(boolean ignoreUnsynchedUserChanges,
				boolean force, DataDiffs<?> projectDiffs) {
			// For an updated parent, null children become an empty list, so every stored child of
			// that parent ends up in removed. For added or removed parents, null children are
			// skipped.
			DataDiffs<E> diffs = new DataDiffs<E>(dao);
			for (Entity entity : projectDiffs.added) {
				Collection<E> children = findChildren(entity);
				if (children != null && updateChildren(entity)) {
					dao.findListDiffs(ignoreUnsynchedUserChanges, force, diffs,
							(PreparedQuery<E>) getLookUpQuery(entity.uuid),
							children);
				}
			}
			for (Entity entity : projectDiffs.removed) {
				Collection<E> children = findChildren(entity);
				if (children != null && updateChildren(entity)) {
					diffs.removed.addAll(children);
				}
			}
			for (Entity entity : projectDiffs.updated) {
				Collection<E> children = findChildren(entity);
				if (children == null) {
					children = Collections.emptyList();
				}
				if (updateChildren(entity)) {
					dao.findListDiffs(ignoreUnsynchedUserChanges, force, diffs,
							(PreparedQuery<E>) getLookUpQuery(entity.uuid),
							children);
				}
			}
			return diffs;
		}

		public boolean updateChildren(Entity parent) {
			return true;
		}

		/**
		 * Prepares a query for the stored rows whose "parent" column equals parentUid; this is how
		 * children are found.
		 */
		public PreparedQuery<E> getLookUpQuery(String parentUid) {
			QueryBuilder<E, String> qb = dao.queryBuilder();
			PreparedQuery<E> query = null;
			try {
				qb.where().eq("parent", parentUid);
				query = qb.prepare();
			} catch (Exception e) {
			}
			return query;
		}
	}

	protected UserModDao userModDao;
	private Uri contentUri;

	public void setUserModDao(UserModDao userModDao) {
		this.userModDao = userModDao;
	}

	protected ProjectDao projectDao;

	public void setProjectDao(ProjectDao projectDao) {
		this.projectDao = projectDao;
	}
	
	public void setAppIconDao(AppIconDao appIconDao) {
		this.appIconDao = appIconDao;
	}

	public void setHotSpotDao(HotSpotDao hotSpotDao) {
		this.hotSpotDao = hotSpotDao;
	}

	protected AppIconDao appIconDao;
	protected HotSpotDao hotSpotDao;

	protected ContentDao contentDao;

	public void setContentDao(ContentDao contentDao) {
		this.contentDao = contentDao;
	}

	protected PropertyDao propertyDao;

	public void setPropertyDao(PropertyDao propertyDao) {
		this.propertyDao = propertyDao;
	}

	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public static Uri createUri(String path) {
		return Uri.withAppendedPath(BASE_URI, path);
	}

	public Uri getContentUri() {
		return contentUri;
	}

	private String queryForAllCacheString;
	private List<T> queryForAllCachedList;

	public BaseDao(Uri uri, Dao<T, String> dao) {
		super(dao);
		// ORMLite's object cache is turned off, so queryForAll's cache of the last statement is
		// the only reuse of results.
		setObjectCache(false);
		this.contentUri = uri;
	}

	public String findProjectId(String uid) {
		// The row is looked up first, and a missing uid hands null to the subclass.
		return findProjectId((T) queryForId(uid));

	}

	public abstract String findProjectId(T entity);

	public long countOf(EqualsFilter filter) {
		long result = 0;
		try {
			QueryBuilder<T, String> qb = queryBuilder();
			Where<T, String> where = null;
			// A null or empty filter leaves the query without a WHERE clause, so the whole table
			// is counted; any failure returns 0.
			if (filter != null) {
				for (Iterator<String> iterator = filter.equals.keySet()
						.iterator(); iterator.hasNext();) {
					String key = iterator.next();
					Object val = filter.equals.get(key);
					if (where == null) {
						where = qb.where();
					}
					where = where.eq(key, val);
					if (iterator.hasNext()) {
						where = where.and();
					}
				}
			}
			result = qb.countOf();
		} catch (Exception e) {
			// nothing to do
		}
		return result;
	}

	public List<T> queryForAll(boolean deleted) {
		return queryForAll(deleted, null, null, false);
	}

	public List<T> queryForAll(boolean deleted, String parentUid) {
		return queryForAll(deleted, parentUid, null, false);
	}

	public List<T> queryForAll(boolean deleted, String parentUid,
			String sortIdentifier, boolean desc) {
		return queryForAll(deleted, parentUid, sortIdentifier, desc, false);
	}

	public List<T> queryForAll(boolean deleted, String parentUid,
			String sortIdentifier, boolean desc, boolean cache) {
		return queryForAll(deleted, parentUid, sortIdentifier, desc, cache,
				null);
	}

	public List<T> queryForAll(boolean deleted, String parentUid,
			String sortIdentifier, boolean desc, boolean cache,
			EqualsFilter filter) {
		QueryBuilder<T, String> qb = queryBuilder();
		List<T> result;
		Where<T, String> where = null;
		try {
			// deleted=true means soft-deleted rows are included. Given a parent and deleted=false,
			// this gives parent = uid AND isDeleted = false; given only a parent, every row of
			// that parent; given neither with deleted=false, only isDeleted = false.
			if (parentUid != null && !deleted) {
				where = qb.where().eq("parent", parentUid).and();
				where = where.eq("isDeleted", false);
			} else if (parentUid != null) {
				where = qb.where().eq("parent", parentUid);
			} else if (!deleted) {
				where = qb.where();
				where = where.eq("isDeleted", false);
			}

			if (filter != null) {
				for (Iterator<String> iterator = filter.equals.keySet()
						.iterator(); iterator.hasNext();) {
					// Each filter key is joined to any clause already built with AND, or starts
					// the WHERE clause when there is none yet.
					if (where == null) {
						where = qb.where();
					} else {
						where = where.and();
					}
					String key = iterator.next();
					Object val = filter.equals.get(key);
					where = where.eq(key, val);
				}
			}

			if (sortIdentifier != null) {
				qb.orderBy(sortIdentifier, desc);
			}
			result = queryForAll(qb.prepare(), cache);
		} catch (Exception e) {
			FlurryAgent.onError("WARN", "queryForAll", e);
			result = Collections.emptyList();
		}
		return result;
	}

	/**
	 * Only the last statement and its list are cached per DAO. With cache=true, identical SQL text
	 * returns that same list instance even if the table has changed since, and every query run
	 * here replaces the cached pair.
	 */
	protected List<T> queryForAll(PreparedQuery<T> query, boolean cache) {
		List<T> results;
		try {
			String statement = query.getStatement();
			if (cache && statement.equals(queryForAllCacheString)) {
				results = queryForAllCachedList;
			} else {
				results = query(query);
				queryForAllCacheString = query.getStatement();
				queryForAllCachedList = results;
			}
		} catch (Exception e) {
			FlurryAgent.onError("WARN", "queryForAll", e);
			results = Collections.emptyList();
		}
		return results;
	}

	public void notifyChanges() {
		notifyChanges((ContentObserver) null);
	}

	/**
	 * Needs setContext first; observers registered on this DAO's content URI are notified, except
	 * the one passed in.
	 */
	public void notifyChanges(ContentObserver observer) {
		context.getContentResolver().notifyChange(contentUri, observer);
	}

	/**
	 * A row never sent to the server (serverId 0 or below) is removed at once with its children. A
	 * synced row is marked isDeleted and saved as a user change so the deletion can be synced,
	 * while its children are removed outright.
	 */
	public void deleteSoftly(final String projectUid, final String entityUid) {
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				T entity = queryForId(entityUid);
				if (entity.getServerId() <= 0) {
					deleteRecursive(entity.uuid);
				} else {
					entity.isDeleted = true;
					updateFromUser(projectUid, entity);
					for (int i = 0; i < getForeignReferenceCount(); i++) {
						ForeignReferenceHelper<?> helper = getForeignReferenceHelper(i);
						helper.getDao().deleteWhereParentIdEquals(entity.uuid);
					}
				}
				return null;
			}
		});
	}

	/**
	 * Children are removed first, depth first, through each helper's DAO, so every index below
	 * getForeignReferenceCount must return a helper.
	 */
	public void deleteRecursive(String uid) {
		for (int i = 0; i < getForeignReferenceCount(); i++) {
			ForeignReferenceHelper<?> helper = getForeignReferenceHelper(i);
			helper.getDao().deleteWhereParentIdEquals(uid);
		}
		deleteById(uid);
	}

	/**
	 * Each child is removed through deleteRecursive so that grandchildren go too; any exception
	 * ends the loop without being reported.
	 */
	private void deleteWhereParentIdEquals(String uuid) {
		try {
			QueryBuilder<T, String> qb = queryBuilder();
			Where<T, String> where = qb.where();
			where.eq("parent", uuid);
			List<T> entities = qb.query();
			for (T entity : entities) {
				deleteRecursive(entity.uuid);
				deleteById(entity.uuid);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Only a row that exists and is already soft-deleted is removed; other ids do nothing.
	 */
	public void purgeSoftDelete(String uid) {
		T entity = queryForId(uid);
		if (entity != null && entity.isDeleted) {
			deleteRecursive(uid);
		}
	}

	/**
	 * This table's soft-deleted rows are removed first, then each child DAO from
	 * getForeignReferenceDao runs its own purge inside this batch.
	 */
	public void purgeSoftDeletes() {
		callBatchTasks(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				QueryBuilder<T, String> qb = queryBuilder();
				try {
					Where<T, String> where = qb.where();
					where.eq("isDeleted", true);
					List<T> entities = qb.query();
					for (T entity : entities) {
						deleteRecursive(entity.uuid);
					}
				} catch (SQLException e) {
				}
				for (int i = 0; i < getForeignReferenceCount(); i++) {
					BaseDao<?> dao = getForeignReferenceDao(i);
					dao.purgeSoftDeletes();
				}
				return null;
			}
		});

	}

	/**
	 * Package-private so that code in this package can insert without flagging the project as
	 * modified.
	 */
	int createFromUser(String projectId, T entity, boolean flagAsModified) {
		if (flagAsModified) {
			userModDao.flagAsModified(projectId, entity);
		}
		return create(entity);
	}

	public boolean isProjectUnsynced(T entity) {
		return userModDao.hasUnsyncedModifications(findProjectId(entity));
	}

	public boolean isProjectUnsynced(String uid) {
		return userModDao.hasUnsyncedModifications(findProjectId(uid));
	}

	public int createFromUser(String projectId, T entity) {
		return createFromUser(projectId, entity, true);
	}

	/**
	 * When flagAsModified is false the update still runs and only a warning is logged.
	 */
	public int updateFromUser(String projectId, T entity,
			boolean flagAsModified) {
		if (flagAsModified) {
			userModDao.flagAsModified(projectId, entity);
		} else {
			AppLog.i("WARN",
					"Local entitiy updated but not flagged as unsynced, are you sure?");
		}
		return update(entity);
	}

	public int updateFromUser(String projectId, T entity) {
		return updateFromUser(projectId, entity, true);
	}

	@Override
	public int delete(T entity) {
		// Each hard delete, including those made by the cascades, calls flagAsSynced on userModDao
		// first.
		userModDao.flagAsSynced(entity);
		return super.delete(entity);
	}

	@Override
	public int deleteById(String id) {
		userModDao.flagAsSynced(id);
		return super.deleteById(id);
	}

	/**
	 * Stores the server copy, marks it as synced, then calls onItemSynced, which does nothing by
	 * default.
	 */
	public int updateFromServer(T entity) {
		int result = update(entity);
		userModDao.flagAsSynced(entity);
		onItemSynced(entity);
		return result;
	}

	public void onItemSynced(T entity) {

	}

	public abstract boolean isUpdateRequired(T newValue, T oldValue);

	public abstract boolean isParentSynced(T orphanEntity);

	public abstract int getForeignReferenceCount();

	public ForeignReferenceHelper<?> getForeignReferenceHelper(int pos) {
		return null;
	}

	public abstract BaseDao<?> getForeignReferenceDao(int pos);

	/**
	 * Returns empty diffs when the stored row's project has unsynced local changes, so a sync does
	 * not overwrite local edits. Otherwise a new value that is not deleted goes to added, a
	 * deleted value to removed even when not stored, and a stored value to updated when forced or
	 * isUpdateRequired; then children are diffed against these results.
	 */
	public DataDiffs<T> findItemDiffs(boolean unsynchedProjectCheck,
			boolean force, String paramUid, T newValue) {
		DataDiffs<T> diffs = new DataDiffs<T>(this);
		T oldValue = queryForSameId(newValue);

		if (unsynchedProjectCheck && oldValue != null) {
			String projectUid = findProjectId(oldValue);
			if (userModDao.hasUnsyncedModifications(projectUid)) {
				return diffs;
			}
		}

		if (oldValue == null && !newValue.isDeleted) {
			diffs.added.add(newValue);
		} else if (newValue.isDeleted) {
			diffs.removed.add(newValue);
		} else if (force || isUpdateRequired(newValue, oldValue)) {
			diffs.updated.add(newValue);
		}

		for (int i = 0; i < getForeignReferenceCount(); i++) {
			ForeignReferenceHelper<?> helper = getForeignReferenceHelper(i);
			DataDiffs<?> pageDiffs = helper.findDiffs(
					unsynchedProjectCheck, force, diffs);
			diffs.addChildDiffs(pageDiffs);
		}
		return diffs;
	}

	public DataDiffs<T> findListDiffs(boolean unsynchedProjectCheck,
			boolean force, Collection<T> newValues, EqualsFilter filter) {
		DataDiffs<T> diffs = new DataDiffs<T>(this);
		try {

			QueryBuilder<T, String> qb = queryBuilder();
			Where<T, String> where = null;

			// The filter limits which stored rows are compared, and without one the whole table
			// is. An exception is printed and the diffs found so far are returned.
			if (filter != null) {
				for (Iterator<String> iterator = filter.equals.keySet()
						.iterator(); iterator.hasNext();) {
					if (where == null) {
						where = qb.where();
					} else {
						where = where.and();
					}
					String key = iterator.next();
					Object val = filter.equals.get(key);
					where = where.eq(key, val);
				}
			}
			findListDiffs(unsynchedProjectCheck, force, diffs, qb.prepare(),
					newValues);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return diffs;
	}

	/**
	 * force arrives as ignoreMillis. Example: stored {A, B, C}, new {A changed, B deleted, D}
	 * gives updated {A}, added {D}, removed {B, C}; B stays in the map because deleted values are
	 * skipped before removal.
	 */
	private void findListDiffs(boolean unsynchedProjectCheck,
			boolean ignoreMillis, DataDiffs<T> populate,
			PreparedQuery<T> query, Collection<T> newValues) {

		List<T> oldValues = query(query);
		Map<String, T> oldValueMap = new HashMap<String, T>();
		Set<T> updated = new HashSet<T>();
		Set<T> added = new HashSet<T>();
		Set<String> unsynchedUids = new HashSet<String>();

		// Stored rows of projects with unsynced changes are set aside, and new values with the
		// same uuid are skipped entirely.
		for (T oldValue : oldValues) {
			if (unsynchedProjectCheck) {
				String projectId = findProjectId(oldValue);
				if (userModDao.hasUnsyncedModifications(projectId)) {
					unsynchedUids.add(oldValue.uuid);
					continue;
				}
			}
			oldValueMap.put(oldValue.uuid, oldValue);
		}

		for (T newValue : newValues) {
			if (unsynchedUids.contains(newValue.uuid)) {
				continue;
			} else if (newValue.isDeleted) {
				continue;
			}

			if (oldValueMap.containsKey(newValue.uuid)) {
				T oldValue = queryForId(newValue.uuid);
				if (ignoreMillis || isUpdateRequired(newValue, oldValue)) {
					updated.add(newValue);
				}
			} else if (newValue.uuid != null) {
				added.add(newValue);
			}
			oldValueMap.remove(newValue.uuid);
		}

		DataDiffs<T> diffs = new DataDiffs<T>(this);
		diffs.removed = oldValueMap.values();
		diffs.updated = updated;
		diffs.added = added;

		populate.merge(diffs);

		// Children are diffed against this table's own diffs, not against the whole merged result
		// in populate.
		for (int i = 0; i < getForeignReferenceCount(); i++) {
			ForeignReferenceHelper<?> helper = getForeignReferenceHelper(i);
			DataDiffs<?> pageDiffs = helper.findDiffs(
					unsynchedProjectCheck, ignoreMillis, diffs);
			populate.addChildDiffs(pageDiffs);
		}
	}
}
