package com.dorvoto.db.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import app.db.dao.ProjectDao;

import com.dorvoto.db.entities.Project;

import java.util.ArrayList;
import java.util.List;

/**
 * Loader that provides a {@link List} of Projects to bind.
 */
public class OrmLiteProjectPropsLoader extends AsyncTaskLoader<List<Project>> {

	private List<Project> list;
	private DbHelper helper;
	private Context context;
	/**
	 * Calls forceLoad directly instead of onContentChanged, so a change reloads even while
	 * stopped. deliverResult then only caches the result until the next start.
	 */
	private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			forceLoad();
		}

		@Override
		public void onChange(boolean selfChange, android.net.Uri uri) {
			forceLoad();
		};
	};
	private Uri contentUri;
	private boolean myProjectsOnly;

	public OrmLiteProjectPropsLoader(Context context, boolean myProjectsOnly) {
		super(context);

		this.context = context;
		this.helper = DbHelper.get(context);
		this.myProjectsOnly = myProjectsOnly;
		// The observed URI comes from the project DAO, so only project changes trigger reloads.
		this.contentUri = helper.getProjectDao().getUri();
		context.getContentResolver().registerContentObserver(contentUri, true, observer);
	}

	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<Project> loadInBackground() {
		// Sorted on dateCreated. myProjectsOnly selects which ProjectDao category constant is
		// passed.
		List<Project> result = helper.getProjectDao().queryList(false, null, "dateCreated", false, false,
				myProjectsOnly ? ProjectDao.myProjectsOnly : ProjectDao.sharedProjectsOnly);
		// A null query result becomes an empty list. The cache is then never null after a load, so
		// onStartLoading will not reload just because of null.
		return result != null ? result : new ArrayList<Project>();
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<Project> data) {
		if (isReset()) {
			// we have been reset, so the data is not needed
			return;
		}

		list = data;

		if (isStarted()) {
			// If the Loader is in a started state, apply the new data
			super.deliverResult(data);
		}
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// Deliver any previously loaded data immediately
		if (list != null) {
			// The cached list is delivered before the change flag is checked, so stale data may
			// show until the reload finishes.
			deliverResult(list);
		}

		// takeContentChanged is evaluated first, so the flag is always cleared even when list is
		// null.
		if (takeContentChanged() || list == null) {
			// Force Loading
			forceLoad();
		}
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Attempt to cancel the current load task
		onStopLoading();

		context.getContentResolver().unregisterContentObserver(observer);
		DbHelper.releaseHelper();
	};
}
