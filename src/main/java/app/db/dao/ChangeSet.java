/*
 * Holds the creates, updates and deletes a sync diff produced for one EntityCache, plus child sets
 * for dependent caches. apply runs everything inside the owner's callBatchTasks in this order:
 * deletes (with cascade), creates, updates, each child set recursively, then one notifyChanged on
 * the owner. A failed create is logged and skipped, and the batch goes on.
 */
package app.db.dao;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dorvoto.db.entities.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressLint("UseSparseArrays")
public class ChangeSet<T extends Entity>
{
	/**
	 * Left protected so EntityCache and ChildSyncer can fill or replace them directly.
	 * collectChanges assigns sets and a map view here before merging.
	 */
	protected Collection<T> toUpdate = new ArrayList<T>();
	protected Collection<T> toCreate = new ArrayList<T>();
	protected Collection<T> toDelete = new ArrayList<T>();

	private Collection<ChangeSet<? extends Entity>> children =
			new ArrayList<ChangeSet<? extends Entity>>();

	private EntityCache<T> owner;

	public ChangeSet(EntityCache<T> owner)
	{
		this.owner = owner;
	}

	/**
	 * Child sets run only after this level's rows are written. Each child set also notifies its
	 * own owner.
	 */
	private void applyChanges()
	{
		for (T entity : toDelete) {
			owner.deleteCascade(entity.uuid);
		}
		for (T entity : toCreate) {
			createIfMissing(entity);
		}
		for (T entity : toUpdate) {
			owner.saveEntity(entity);
		}

		for (ChangeSet<? extends Entity> childChanges : children)
		{
			childChanges.applyChanges();
		}

		owner.notifyChanged();
	}

	/**
	 * A null uuid is logged and skipped. A true result from createOrUpdate(entity).isUpdated() is only logged, not
	 * undone.
	 */
	private void createIfMissing(T entity) {
		try
		{
			if (entity != null && entity.uuid == null)
			{
				logFailure("Entity UUID is null", entity, null);
				return;
			}

			// isUpdated is true when a row with that id already existed, so createOrUpdate
			// overwrote it instead of inserting.
			boolean wasUpdated = owner.createOrUpdate(entity).isUpdated();
			if (wasUpdated) {
				logFailure("Entity Update not create", entity, null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logFailure(e.getMessage(), entity, e);
		}
	}

	/**
	 * Logs the entity's class, ids and parent under the WARN tag. Any exception, including one
	 * from a null entity, is swallowed so logging cannot break the batch.
	 */
	private void logFailure(String tag, T updated, Exception e)
	{
		try
		{
			Log.i("WARN", tag);
			Log.i("WARN", "Entity....... "+updated.getClass()+" "+updated.uuid+" "+updated.id);
			Log.i("WARN", "Parent....... "+updated.getParentUid()+" "+updated.getServerId());
			Log.i("WARN", "Project...... "+owner.parentUidOf(updated));

			Map<String, String> params = new HashMap<String,String>();
			params.put("Item", updated.getClass()+" "+updated.uuid+" "+updated.id);
			params.put("Parent", updated.getParentUid()+" "+updated.getServerId());
			params.put("Project", owner.parentUidOf(updated));
		}
		catch (Exception e2) { }
	}


	/**
	 * True when a row this set deletes had been synced (a server id above 0) and is not one the
	 * user deleted here.
	 */
	public boolean deletesSynced()
	{
		for (T entity : toDelete) {
			if (entity.getServerId() > 0 && !entity.isDeleted) return true;
		}
		return false;
	}

	public void addChild(ChangeSet<?> changeSet)
	{
		children.add(changeSet);
	}

	/**
	 * Both entry points go through the owner's callBatchTasks, so the whole tree of sets is
	 * written in one batch before the call returns.
	 */
	public void apply() { applyAsync(); }

	public void applyAsync()
	{
		owner.callBatchTasks(new Callable<Void>()
		{
			@Override
			public Void call()
			{
				applyChanges();
				return null;
			}
		});
	}

	/**
	 * Copies only the three lists; other's children are not merged. Duplicates are kept.
	 */
	public void mergeFrom(ChangeSet<T> other)
	{
		this.toCreate.addAll(other.toCreate);
		this.toDelete.addAll(other.toDelete);
		this.toUpdate.addAll(other.toUpdate);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Counts appear in update, delete, create order, e.g. "ContentCache 2 0 1", followed by
		// one line per child set.
		sb.append(owner.getClass().getSimpleName() + " " + toUpdate.size() + " " + toDelete.size() + " " + toCreate.size());
		sb.append("\n");

		for (ChangeSet<? extends Entity> changes : children) {
			sb.append(changes.toString());
			sb.append("\n");
		}

		return sb.toString();
	}
}
