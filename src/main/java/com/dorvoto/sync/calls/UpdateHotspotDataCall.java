package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.util.concurrent.ExecutionException;

/**
 * Sync Changes to a HotSpot
 *
 */
public class UpdateHotspotDataCall extends SyncEntityCall {

    private HotSpot hotspot;
    private Project project;
    private Content content;

    public UpdateHotspotDataCall(Context context, Project project, Content content, HotSpot hotspot) {
        super(context, hotspot, "hotspot", hotspot.uuid);
        this.hotspot = hotspot;
        this.project = project;
        this.content = content;
    }

    /**
     * Runs the sync call
     */
    @Override
    public void runSync(DbHelper db, RestApi api) throws InterruptedException, ExecutionException {

        // Nothing is posted until the parent is synced, and the call then completes without error.
        boolean parentReady = db.getHotSpotDao().isParentSynced(hotspot);

        if (parentReady) {

            // Reloads the project and content from the database, so the post uses the stored
            // copies (with their server ids) rather than the instances captured when the call was
            // built.
            this.project = db.getProjectDao().findExisting(this.project);
            this.content = db.getContentDao().findExisting(this.content);

            ApiRequest.Future<HotSpot> future = api.serialPostHotspot(project, content, hotspot);
            setRequestFuture(future);
            HotSpot postHotSpot = future.get();

            // A cancel during the request drops the result instead of saving it.
            if (!isCanceled()) {
                db.getHotSpotDao().saveEntity(postHotSpot);
                db.getHotSpotDao().notifyChanged();
            }
        }
    }
}
