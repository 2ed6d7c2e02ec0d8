/*
 * Base class for the app's ORMLite DAOs. It adds change tracking, parent-to-child cascades, sync
 * diffing and content-URI notifications. The write methods defined here reset a one-entry query
 * cache and talk to the unsynced store: local edits queue a pending change, while saves and
 * deletes clear it. diffEntity and diffCollection compare incoming entities with stored rows and
 * build a ChangeSet tree through each ChildSyncer. Rows whose project has pending local changes
 * are skipped when preserve is set. The setters wire the shared DAOs and the Context, and
 * unsyncedStore and context must be set before writes or notifications.
 */
package app.db.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

import app.canvas.DebugLog;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import com.dorvoto.db.entities.Entity;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class EntityCache<T extends Entity> extends RuntimeExceptionDao<T,String>
{
	/**
	 * Subclasses build their notification URIs under this base through buildUri.
	 */
	private static final Uri baseUri = Uri.parse("marveldb://com.dorvoto/uri");

	private Uri uri;

	/**
	 * One-entry cache for queryCached. Writes set the key to null so the next lookup queries
	 * again.
	 */
	private String lastQueryKey;
	private List<T> lastQueryResult;

	/**
	 * Links a parent cache to a child cache. A subclass overrides childrenOf to return the
	 * incoming children carried on a parent entity. The base version throws.
	 */
	protected static class ChildSyncer<E extends Entity>
	{
		private EntityCache<E> owner;

		public ChildSyncer(EntityCache<E> owner)
		{
			this.owner = owner;
		}

		public Collection<E> childrenOf(Entity entity) {
			throw null;
		}

		public EntityCache<E> getOwner()
		{
			return owner;
		}

		/**
		 * Prepares a query for the stored rows whose parent is uid. It returns null if building
		 * the query fails.
		 */
		public PreparedQuery<E> queryChildren(String uid)
		{
			QueryBuilder<E, String> query = getOwner().queryBuilder();
			try
			{
				query.where().eq("parent", uid);
				return query.prepare();
			}
			catch (Exception e) { }
			return null;
		}

		public boolean includeChild(Entity entity)
		{
			return true;
		}

		/**
		 * For created parents, their incoming children are diffed against stored ones. For deleted
		 * parents, their incoming children are queued for deletion. For updated parents, a null
		 * child list counts as empty, so e.g. 3 stored children and a null list give 3 deletes.
		 */
		public ChangeSet<E> collectChildChanges(boolean withUnsynced, boolean forceUpdate, ChangeSet<?> changeSet)
		{
			ChangeSet<E> result = new ChangeSet<E>(owner);

			for (Entity parent : changeSet.toCreate)
			{
				Collection<E> children = childrenOf(parent);
				if (children != null && includeChild(parent))
				{
					owner.collectChanges(withUnsynced, forceUpdate, result, queryChildren(parent.uuid), children);
				}
			}

			for (Entity parent : changeSet.toDelete)
			{
				Collection<E> children = childrenOf(parent);
				if (children != null && includeChild(parent))
				{
					result.toDelete.addAll(children);
				}
			}

			for (Entity parent : changeSet.toUpdate)
			{
				Collection<E> children = childrenOf (parent);
				if (children == null)
				{
					children = Collections.emptyList();
				}
				if (includeChild(parent))
				{
					owner.collectChanges(withUnsynced, forceUpdate, result, queryChildren(parent.uuid), children);
				}
			}

			return result;
		}
	};

	/**
	 * Equality filters on column names, joined with AND in diffCollection and queryList. Adding
	 * the same key again replaces its value.
	 */
	public static class QueryArgs
	{
		private Map<String, Object> args = new HashMap<String, Object>();

		public void addArg(String key, Object value)
		{
			args.put(key, value);
		}
	}

	protected UserModDao unsyncedStore;
	protected ProjectDao projectCache;

	protected PropertyDao propertyDao;
	protected ContentCache contentCache;
	protected AppIconCache appIconCache;
	protected HotSpotDao hotSpotDao;

	private Context context;

	public EntityCache(Uri uri, Dao<T, String> dao)
	{
		super(dao);
		setObjectCache(false);
		this.uri = uri;
	}

	public static Uri buildUri(String path) {
		return Uri.withAppendedPath(baseUri, path);
	}

	public Uri getUri()
	{
		return uri;
	}

	/**
	 * Removes every row whose parent is the given uuid, cascading into each row's own children
	 * first. Errors are swallowed.
	 */
	private void deleteChildren(String parent)
	{
		try
		{
			QueryBuilder<T, String> childQuery = queryBuilder();
			Where<T, String> where = childQuery.where();
			where.eq("parent", parent);

			for (T entity : childQuery.query())
			{
				deleteCascade(entity.uuid);
				deleteById(entity.uuid);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Example: stored {A,B,C} with incoming {A changed, D} gives update A, create D and delete B
	 * and C. With preserve set, rows under a project with pending changes drop out of both sides,
	 * so they are neither updated nor deleted.
	 */
	private void collectChanges(boolean preserve, boolean forceUpdate, ChangeSet<T> changeSet, PreparedQuery<T> existingQuery, Collection<T> incomingList)
	{
		List<T> existing = query(existingQuery);

		Map<String,T> existingMap = new HashMap<String,T>();
		Set<T> toUpdate = new HashSet<T>();
		Set<T> toCreate = new HashSet<T>();
		Set<String> preservedMap = new HashSet<String>();

		// Entities whose parent has unsynced local changes are left untouched
		for (T entity : existing)
		{
			if (preserve)
			{
				String parent = parentUidOf(entity);
				if (unsyncedStore.hasPendingProjectUidChanges(parent))
				{
					preservedMap.add(entity.uuid);
					continue;
				}
			}
			existingMap.put(entity.uuid, entity);
		}
		for (T entity : incomingList)
		{
			// An incoming row flagged deleted skips the remove below, so a stored copy stays in
			// existingMap and ends up in toDelete.
			if (preservedMap.contains(entity.uuid) || entity.isDeleted)
			{
				continue;
			}

			if (existingMap.containsKey(entity.uuid))
			{
				T existingEntity = queryForId(entity.uuid);
				if (forceUpdate || hasChanged(entity, existingEntity))
				{
					toUpdate.add(entity);
				}
			}
			else if (entity.uuid != null)
			{
				toCreate.add(entity);
			}
			existingMap.remove(entity.uuid);
		}

		ChangeSet<T> childChanges = new ChangeSet<T>(this);
		// values() is a live view of what remains in the map, i.e. stored rows absent from the
		// incoming list. mergeFrom copies it into the caller's lists.
		childChanges.toDelete = existingMap.values();
		childChanges.toUpdate = toUpdate;
		childChanges.toCreate = toCreate;

		changeSet.mergeFrom(childChanges);

		for (int i = 0; i < this.childCount(); i++)
		{
			ChildSyncer<?> childSyncer = childSyncer(i);

			// Children are diffed against this level's changes only, one parent at a time.
			ChangeSet<?> subChanges = childSyncer.collectChildChanges(preserve, forceUpdate, childChanges);
			changeSet.addChild(subChanges);
		}
	}

	/**
	 * Every removal through delete also clears the entity's pending change in the unsynced store.
	 */
	@Override
	public int delete(final T entity)
	{
		unsyncedStore.clearPendingChange(entity);
		lastQueryKey = null;
		return super.delete(entity);
	}

    /**
     * clearPendingChange is called with the uuid before the row is removed.
     */
    @Override
    public int deleteById(final String uuid){
        unsyncedStore.clearPendingChange(uuid);
        lastQueryKey = null;
        return super.deleteById(uuid);
    }

	/**
	 * Child rows go first, through each child syncer's cache, then this row through deleteById,
	 * which also clears its pending change.
	 */
	public void deleteCascade(final String uuid)
	{
		for (int i = 0; i < childCount(); i++)
		{
			EntityCache<?> childCache = childSyncer(i).getOwner();
			childCache.deleteChildren(uuid);
		}
		deleteById(uuid);
	}

	/**
	 * The uuid must exist. A row never synced (server id 0 or less) is removed at once with its
	 * children. A synced row is flagged isDeleted and queued as a local change so the deletion can
	 * reach the server, while its children are removed locally.
	 */
	public void markDeletedLater(final String parent, final String uuid)
	{
		callBatchTasks( new Callable<Void>()
		{
			@Override
			public Void call()
			{
				T entity = queryForId(uuid);
				if (entity.getServerId() <= 0)
				{
					deleteCascade(entity.uuid);
				}
				else
				{
					entity.isDeleted = true;
					updateEntity(parent, entity);

					for (int i = 0; i < childCount(); i++)
					{
						EntityCache<?> childCache = childSyncer(i).getOwner();
						childCache.deleteChildren(entity.uuid);
					}
				}

				return null;
			}
		});
	}

	/**
	 * With preserve set and a stored row present, the stored row's parent decides the skip.
	 * Otherwise a new, undeleted entity is created, an incoming deleted one is deleted even if not
	 * stored, and a changed or force-updated one is updated.
	 */
	public ChangeSet<T> diffEntity(boolean preserve, boolean forceUpdate, String parent, T entity)
	{
		ChangeSet<T> changes = new ChangeSet<T>(this);
		T existing = queryForSameId(entity);

		if (preserve && existing != null)
		{
			parent = parentUidOf(existing);
			if (unsyncedStore.hasPendingProjectUidChanges(parent))
			{
				// Ignore incoming changes while local changes are unsynced
				return changes;
			}
		}

		if (existing == null && !entity.isDeleted)
		{
			changes.toCreate.add(entity);
		}
		else if (entity.isDeleted)
		{
			changes.toDelete.add(entity);
		}
		else if (forceUpdate || hasChanged(entity, existing))
		{
			changes.toUpdate.add(entity);
		}

		for (int i = 0; i < this.childCount(); i++)
		{
			ChildSyncer<?> childSync = this.childSyncer(i);

			ChangeSet<?> subChanges = childSync.collectChildChanges(preserve, forceUpdate, changes);
			changes.addChild(subChanges);
		}

		return changes;
	}

	public abstract String parentUidOf(T entity);

	/**
	 * Stored rows are narrowed by queryArgs. With null args every stored row is compared, so any
	 * row missing from entities is queued for deletion. On an exception the returned set may be
	 * partial or empty.
	 */
	public ChangeSet<T> diffCollection(boolean preserve, boolean forceUpdate, Collection<T> entities, QueryArgs queryArgs)
	{
		ChangeSet<T> changeSet = new ChangeSet<T>(this);

		try
		{
			QueryBuilder<T, String> query = queryBuilder();
			Where<T,String> where = null;

			if (queryArgs != null)
			{
				for (String key : queryArgs.args.keySet())
				{
					if (where == null)
					{
						where = query.where();
					}
					else
					{
						where.and();
					}
					where.eq(key, queryArgs.args.get(key));
				}
			}

			PreparedQuery<T> existingQuery = query.prepare();
			collectChanges(preserve, forceUpdate, changeSet, existingQuery, entities);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return changeSet;
	}

	public abstract int childCount();
	public abstract EntityCache<?> childCache(int i);

	/**
	 * Returns null by default. Any subclass reporting childCount above 0 must override it.
	 */
	public ChildSyncer<?> childSyncer(int i) {
		return null;
	}

	public abstract boolean hasChanged(T incoming, T stored);

	public void notifyChanged() {
		notifyObservers(null);
	}

	/**
	 * Needs setContext first. notifyChanged passes null as the originating observer, so every
	 * registered observer is told.
	 */
	public void notifyObservers(ContentObserver observer)
	{
		ContentResolver cr = context.getContentResolver();
		cr.notifyChange(uri, observer);
	}

	/**
	 * Hook run by saveEntity after the row is updated.
	 */
	public void afterSave(T entity) {}

	public void purgeIfDeleted(String uuid)
	{
		T entity = queryForId(uuid);
		if (entity != null)
		{
			if (entity.isDeleted)
			{
				deleteCascade(uuid);
			}
		}
	}

	/**
	 * Cascades every flagged row away. Even if that query fails, each child cache then purges its
	 * own flagged rows.
	 */
	public void purgeDeleted()
	{
		callBatchTasks(new Callable<Void>()
		{
			@Override
			public Void call()
			{
				QueryBuilder<T,String> query = queryBuilder();
				try
				{
					Where<T,String> where = query.where();
					where.eq("isDeleted", true);
					for (T entity : query.query()) {
						deleteCascade(entity.uuid);
					}
				}
				catch (SQLException e1) { }

				for (int i = 0; i < childCount(); i++)
				{
					EntityCache<?> cache = childCache(i);
					cache.purgeDeleted();
				}
				return null;
			}
		});
	}

	/**
	 * Reuse is keyed only on query.getStatement(). The cached list is returned as the same instance, so a
	 * caller that mutates it changes later results. Failures return an immutable empty list.
	 */
	protected List<T> queryCached(PreparedQuery<T> query, boolean allowCache)
	{
		try
		{
			String queryKey = query.getStatement();
			if (allowCache && queryKey.equals(lastQueryKey))
			{
				return lastQueryResult;
			}
			// Only successful results are stored for reuse.
			List<T> result = query(query);
			lastQueryKey = query.getStatement();
			lastQueryResult = result;
			return result;
		}
		catch (Exception e) { }

		return Collections.emptyList();
	}

	public List<T> listAll(boolean withDeleted, String parentUid)
	{
		return listAll(withDeleted, parentUid, null, false);
	}

	public List<T> listAll(boolean withDeleted, String parentUid, String sortField, boolean sortAsc)
	{
		return listAll(withDeleted, parentUid, sortField, sortAsc, false);
	}

	public List<T> listAll(boolean withDeleted, String parentUid, String sortField, boolean sortAsc, boolean allowCache)
	{
		return queryList(withDeleted, parentUid, sortField, sortAsc, allowCache, null);
	}

	public T findByUuid(String uuid) { return queryForId(uuid); }
	public T findByUid(String uid) { return queryForId(uid); }
	public T findExisting(T entity) { return queryForSameId(entity); }
	public T reload(T entity) { return queryForSameId(entity); }
	public List<T> listWithSort(boolean withDeleted, String parentUid, String sortField, boolean sortAsc) { return listAll(withDeleted, parentUid, sortField, sortAsc); }
	public List<T> listWithOptions(boolean withDeleted, String parentUid, String sortField, boolean sortAsc, boolean allowCache) { return listAll(withDeleted, parentUid, sortField, sortAsc, allowCache); }
	public <V> V runInTransaction(Callable<V> callable) { return callBatchTasks(callable); }

	/**
	 * Example: parentUid "p1" with withDeleted false gives parent = p1 AND isDeleted = false, then
	 * any queryArgs are added with AND. When parentUid is null and withDeleted is true, the query
	 * has no filter apart from queryArgs.
	 */
	public List<T> queryList(boolean withDeleted, String parentUid, String sortField, boolean sortAsc, boolean allowCache, QueryArgs queryArgs)
	{
		QueryBuilder<T,String> query = queryBuilder();
		Where<T,String> where = null;
		try
		{
			if (parentUid != null && !withDeleted)
			{
				where = query.where();
				where.eq("parent", parentUid);
				where.and();
				where.eq("isDeleted", false);
			}
			else if (parentUid != null)
			{
				where = query.where();
				where.eq("parent", parentUid);
			}
			else if (!withDeleted)
			{
				where = query.where();
				where.eq("isDeleted", false);
			}

			if (queryArgs != null)
			{
				for (String key : queryArgs.args.keySet())
				{
					if (where == null)
					{
						where = query.where();
					}
					else
					{
						where.and();
					}
					where.eq(key, queryArgs.args.get(key));
				}
			}

			if (sortField != null) {
				query.orderBy(sortField, sortAsc);
			}
			return queryCached(query.prepare(), allowCache);
		}
		catch (Exception e) { }

		return Collections.emptyList();
	}

	public void setAppIconCache(AppIconCache appIconCache) {
		this.appIconCache = appIconCache;
	}

	public void setContentCache(ContentCache contentCache) {
		this.contentCache = contentCache;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setHotSpotDao(HotSpotDao hotSpotDao) {
		this.hotSpotDao = hotSpotDao;
	}

	public void setProjectCache(ProjectDao projectCache) {
		this.projectCache = projectCache;
	}

	public void setPropertyDao(PropertyDao propertyDao) {
		this.propertyDao = propertyDao;
	}

	public void setUnsyncedStore(UserModDao unsyncedStore) {
		this.unsyncedStore = unsyncedStore;
	}

	/**
	 * Updates an existing row without queuing it, and clears any pending change. It does not
	 * insert a missing row.
	 */
	public int saveEntity(T entity)
	{
		int rows = update(entity);
		lastQueryKey = null;
		unsyncedStore.clearPendingChange(entity);
		afterSave(entity);
		return rows;
	}

	public int updateEntity(String parent, T entity)
	{
		return updateEntityTracked(parent, entity, true);
	}

	/**
	 * When flagUnsynced is true, the change is queued under parent before the row is written. When
	 * false, only a warning is logged.
	 */
	public int updateEntityTracked(String parent, T entity, boolean flagUnsynced)
	{
		if (flagUnsynced) {
			unsyncedStore.queueEntityChange(parent, entity);
		}
		else {
			DebugLog.logDebug("WARN", "Local entitiy updated but not flagged as unsynced, are you sure?");
		}
		lastQueryKey = null;
		return update(entity);
	}

	public int addEntity(String parent, T entity) {
		return addEntityTracked(parent, entity, true);
	}

	/**
	 * Package-private so callers in this package can insert rows without queuing them as unsynced.
	 */
	int addEntityTracked(String parent, T entity, boolean flagUnsynced) {
		if (flagUnsynced) {
			unsyncedStore.queueEntityChange(parent, entity);
		}
		lastQueryKey = null;
		return create(entity);
	}
}
