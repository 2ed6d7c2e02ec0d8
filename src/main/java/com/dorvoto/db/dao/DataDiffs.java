/*
 * Holds the added, updated and removed entities of one type plus nested diffs for child types, and
 * applies them through a BaseDao. commitDifferencesBatch runs the whole tree inside one
 * callBatchTasks call of the top-level dao. Child diffs are committed inside it, without batches
 * of their own. Each level deletes removals, creates additions, applies updates, recurses into its
 * children, and then notifies its dao.
 */
package com.dorvoto.db.dao;

import android.annotation.SuppressLint;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.j256.ormlite.dao.Dao;
import com.dorvoto.db.entities.Entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@SuppressLint("UseSparseArrays")
public class DataDiffs<T extends Entity> {
    /**
     * The lists are handed out directly by the getters, which is how callers fill them.
     */
    protected Collection<T> updated = new ArrayList<T>();
    protected Collection<T> added = new ArrayList<T>();
    protected Collection<T> removed = new ArrayList<T>();
    private Collection<DataDiffs<? extends Entity>> childDifferences = new ArrayList<DataDiffs<? extends Entity>>();
    private BaseDao<T> dao;

    public DataDiffs(BaseDao<T> dao) {
        this.dao = dao;
    }

    public Collection<T> getUpdated() {
        return updated;
    }
    public Collection<T> getAdded() {
        return added;
    }
    public Collection<T> getRemoved() {
        return removed;
    }

    public void addChildDiffs(DataDiffs<?> updateDiffs) {
        childDifferences.add(updateDiffs);
    }

    public void commitDifferencesBatch() {
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                commitDifferences();
                return null;
            }
        });
    }

    /**
     * Reports a failed or odd create to logcat and as an analytics event with item, parent and
     * project ids. It adds an error report when an exception is given. Errors while logging are
     * swallowed so reporting cannot abort a commit.
     */
    private void logCreateObjectError(String error, T item, Exception e) {
        try {
            Log.i("WARN", error);
            Log.i("WARN", "Entity....... " + item.getClass() + " " + item.uuid + " " + item.id);
            Log.i("WARN", "Parent....... " + item.getParentUid() + " " + item.getServerId());
            Log.i("WARN", "Project...... " + dao.findProjectId(item));
            Map<String, String> data = new HashMap<String, String>();
            data.put("Item", item.getClass() + " " + item.uuid + " " + item.id);
            data.put("Parent", item.getParentUid() + " " + item.getServerId());
            data.put("Project", dao.findProjectId(item));
            FlurryAgent.logEvent("WARN: " + error, data);
            if (e != null) {
                FlurryAgent.onError("WARN: " + error, "", e);
            }
        } catch (Exception e2) {
            // swallow errors
        }
    }

    /**
     * A non-null item with a null uuid is only logged, never written. A createOrUpdate that
     * updated an existing row is logged as unexpected. Exceptions are logged and not rethrown, so
     * one bad entity does not stop the rest of the batch.
     */
    private void createSupressErrors(T item) {
        try {
            if (item != null && item.uuid == null) {
                logCreateObjectError("Entity UUID is null", item, null);
            } else {
                Dao.CreateOrUpdateStatus status = dao.createOrUpdate(item);
                if (status.isUpdated()) {
                    logCreateObjectError("Entity Update not create", item, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logCreateObjectError(e.getMessage(), item, e);
        }
    }

    /**
     * Order per level: recursive deletes by uuid, then creates, then server updates, then child
     * diffs, then one notification for this dao.
     */
    private void commitDifferences() {
        for (T item : removed) {
            dao.deleteRecursive(item.uuid);
        }
        for (T item : added) {
            createSupressErrors(item);
        }
        for (T item : updated) {
            dao.updateFromServer(item);
        }
        for (DataDiffs<?> t : childDifferences) {
            t.commitDifferences();
        }
        dao.notifyChanges();
    }

    /**
     * Signals only when this level has changes. Child diffs are not visited when this level is
     * empty, even if they hold changes of their own.
     */
    public void notifyChanges() {
        if (added.size() > 0 || updated.size() > 0 || removed.size() > 0) {
            dao.notifyChanges();
            for (DataDiffs<?> t : childDifferences) {
                t.notifyChanges();
            }
        }
    }

    /**
     * Appends the other diff's lists without removing duplicates; its child diffs are not carried
     * over.
     */
    public void merge(DataDiffs<T> diffs) {
        added.addAll(diffs.added);
        removed.addAll(diffs.removed);
        updated.addAll(diffs.updated);
    }

    public Collection<DataDiffs<? extends Entity>> getChildDifferences() {
        return childDifferences;
    }

    /**
     * Prints the dao name with the counts in the order updated, removed, added, then each child's
     * text on its own line.
     */
    public String toString() {
        StringBuilder diffs = new StringBuilder();
        diffs.append(dao.getClass().getSimpleName()+" "+updated.size() + " " + removed.size() + " " + added.size());
        diffs.append("\n");
        for (DataDiffs<?> t : childDifferences) {
            diffs.append(t.toString());
            diffs.append("\n");
        }
        return diffs.toString();
    }

}
