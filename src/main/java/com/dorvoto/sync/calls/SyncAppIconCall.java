/*
 * Sends an app icon's metadata for its project to the server. Unless the call is cancelled
 * meanwhile, it replaces the project's stored icons with the returned icon.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import app.db.dao.AppIconCache;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.util.concurrent.ExecutionException;

public class SyncAppIconCall extends SyncEntityCall {

	private AppIcon content;
	private Project project;
	
	public SyncAppIconCall(Context context, Project project, AppIcon content) {
		super(context, project, "image", content.uuid);
		this.content = content; 
		this.project = project;
		
		setTriggerFileUploads(true);
	}
	
	@Override
	public void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, ExecutionException {
		AppIconCache appIconDao = dbHelper.getAppIconDao();
		// While the icon's parent is not yet synced, nothing is sent and the call just finishes.
		if(appIconDao.parentSynced(content)) {
			ApiRequest.Future<AppIcon> future = restApi.serialPostAppIconMeta(project, content);
			this.setRequestFuture(future);
			AppIcon savedAppIcons = future.get();
			if(!isCanceled()) {
				// The server's copy takes the local file uris, so the stored icon keeps pointing
				// at the local files.
				savedAppIcons.imageFileUri = content.imageFileUri;
				savedAppIcons.thumbFileUri = content.thumbFileUri;
				appIconDao.replaceIcons(project, savedAppIcons);
				appIconDao.notifyChanged();
			}
		}
	}
}
