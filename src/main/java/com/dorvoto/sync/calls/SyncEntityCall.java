package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

/**
 *  Sync implementation base for all sync calls that correspond to an Entity.
 *  The call id is built from type and uuid.
 */
public abstract class SyncEntityCall extends SyncCall {

    private Context context;
    private ApiRequest.Future<?> future;
    private Entity entity;

    public SyncEntityCall(Context context, Entity entity, String type, String uuid) {
        // The id is type and uuid joined by a dot, so two calls for the same entity share an id
        // and can coalesce.
        super(context, type+"."+uuid);
        this.context = context.getApplicationContext();
        this.entity = entity;
    }

    /**
     * Returns the queued call that absorbs this one, or null to queue this call on its own. A
     * queued full data sync, or a queued call with the same id, already covers this entity, so
     * this call's defaults are merged into it.
     */
    @Override
    public SyncCall coalesceQueued(SyncCall queued) {
        if(queued==this) {
            return queued;
        }

        if(queued instanceof SyncAllDataCall) {
            mergeDefaults(this, queued, true);
            return queued;
        }

        if(queued.getId().equals(getId())) {
            mergeDefaults(this, queued, true);
            return queued;
        }

        return null;
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Read once into a local so the null check and the cancel act on the same future, even if
        // setRequestFuture runs meanwhile.
        ApiRequest.Future<?> future = this.future;
        if(future!=null) {
            future.cancel(true);
        }
    }

    /**
     * Replaces only an id of zero or less, and only with a positive id from the stored copy. A
     * positive id is never overwritten. Each helper get is paired with a release.
     */
    public void refreshServerId(AppIcon appIcon)
    {
        // take the server id from the local copy if we have one
        if(appIcon.id<=0) {
            DbHelper db = DbHelper.get(context);
            AppIcon existing = db.getAppIconDao().findExisting(appIcon);
            if (null != existing && existing.id > 0) {
                appIcon.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    public void refreshServerId(Content content)
    {
        // take the server id from the local copy if we have one
        if(content.id<=0) {
            DbHelper db = DbHelper.get(context);
            Content existing = db.getContentDao().findExisting(content);
            if (null != existing && existing.id > 0) {
                content.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    public void refreshServerId(HotSpot hotspot)
    {
        // take the server id from the local copy if we have one
        if(hotspot.id<=0) {
            DbHelper db = DbHelper.get(context);
            HotSpot existing = db.getHotSpotDao().findExisting(hotspot);
            if (null != existing && existing.id > 0) {
                hotspot.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    public void refreshServerId(Project project)
    {
        // take the server id from the local copy if we have one
        if(project.id<=0) {
            DbHelper db = DbHelper.get(context);
            Project existing = db.getProjectDao().findExisting(project);
            if (null != existing && existing.id > 0) {
                project.id = existing.id;
            }
            DbHelper.releaseHelper();
        }
    }

    /**
     * Keeps the in-flight request so onCancel can cancel it.
     */
    public void setRequestFuture(ApiRequest.Future<?> future) {
        this.future = future;
    }

}
