/*
 * Posts a content item's metadata to the server once its parent is synced. It then stores the
 * server's version locally, unless cancelled while waiting.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.util.concurrent.ExecutionException;

public class SyncContentCall extends SyncEntityCall {

	private Content content;
	private Project project;
	
	public SyncContentCall(Context context, Project project, Content content) {
		super(context, content, "image", content.uuid);
		this.content = content; 
		this.project = project;
		
		setTriggerFileUploads(true);
	}
	
	@Override
	public void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, ExecutionException {
		// If the parent isn't synced, nothing is sent and the call ends without error.
		if(dbHelper.getContentDao().parentSynced(content)) {
			ApiRequest.Future<Content> future = restApi.serialPostContentMeta(project, content);
			this.setRequestFuture(future);
			Content savedContent = future.get();
			if(!isCanceled()) {
				// The local file uris and seq are copied onto the saved content so it keeps its
				// local files and its place in the order.
				savedContent.imageFileUri = content.imageFileUri;
				savedContent.thumbFileUri = content.thumbFileUri;
				savedContent.seq = content.seq;
				dbHelper.getContentDao().saveEntity(savedContent);
				dbHelper.getContentDao().notifyChanged();
			}
		}
	}
}
