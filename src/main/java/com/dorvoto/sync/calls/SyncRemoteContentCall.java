/*
 * Posts one Content under its project once the parent is synced. Unless the call was canceled, it
 * stores the server's returned copy with the local seq kept.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.util.concurrent.ExecutionException;

/**
 * Sync a Content object to the server.
 */
public class SyncRemoteContentCall extends SyncEntityCall {

	private Content content;
	private Project project;
	
	public SyncRemoteContentCall(Context context, Project project, Content content) {
		super(context, project, "image", content.uuid);
		this.content = content;
		this.project = project;
		setTriggerFileUploads(true);
	}

	@Override
	public void runSync(DbHelper db, RestApi api) throws InterruptedException, ExecutionException {

	    // If the parent is not synced yet, runSync returns without posting and without an error.
	    boolean parentExists = db.getContentDao().parentSynced(content);

        if(parentExists) {
            ApiRequest.Future<Content> future = api.serialPostContentRemote(project, content);
            setRequestFuture(future);
            Content postContent = future.get();

            if (!isCanceled()) {
                // The local seq is copied onto the server's copy so the saved row keeps its local
                // ordering.
                postContent.seq = content.seq;
                db.getContentDao().saveEntity(postContent);
                db.getContentDao().notifyChanged();
            }
        }
	}
}
