package com.dorvoto.sync.calls;

import android.content.Context;

import app.db.dao.ProjectDao;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import java.util.concurrent.ExecutionException;

/**
 * Sends project to the server and saves the returned project to the local database.
 */
public class CreateProjectCall extends SyncEntityCall {

	private Project project;
	
	public CreateProjectCall(Context context, Project project) {
		super(context, project, "project", project.uuid);
		this.project = project;
	}

	@Override
	public void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, ExecutionException {
		// The sync-merge endpoint takes an array, so the single project is wrapped in one.
		Project[] projects = new Project[]{ project };
		ApiRequest.Future<Project[]> future = restApi.syncMergeProjects(projects);
		setRequestFuture(future);
		Project[] newProjects = future.get(); 
		
		// A cancelled call drops the server's reply and leaves the local database untouched.
		if(!this.isCanceled()) {
			//Saving the project after finishing the changes from the call.
			ProjectDao pDao = dbHelper.getProjectDao();
			for(Project p : newProjects) {
				// Each returned project is diffed into the local database, and listeners are
				// notified once per project.
				pDao.diffEntity(false, false, null, p).applyAsync();
				pDao.notifyChanged();
			}
		}
	}

}
