package com.dorvoto.db.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import com.dorvoto.db.entities.Entity;

import java.util.List;

/**
 * Abstract loader that provides a {@link List} of an Entity to bind.
 */
public abstract class OrmLiteListLoader<T extends Entity> extends
		AsyncTaskLoader<List<T>> {

	private List<T> list;
	private DbHelper helper;
	private Context context;
	/**
	 * Changes are posted to the main looper. onContentChanged either reloads at once or defers the
	 * reload until the next start.
	 */
	private ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			onContentChanged();
		}

		@Override
		public void onChange(boolean selfChange, android.net.Uri uri) {
			onContentChanged();
		};
	};
	private Uri contentUri;

	protected abstract List<T> queryForAll(DbHelper helper);

	public OrmLiteListLoader(Context context, Uri uri) {
		super(context);
		
		this.context = context;
		// DbHelper.get here is balanced by the single DbHelper.releaseHelper call in onReset.
		this.helper = DbHelper.get(context);
		contentUri = uri;
		// Watches the URI and all its descendants. Without unregistering in onReset, the observer
		// would keep this loader alive.
		context.getContentResolver().registerContentObserver(contentUri, true, observer);
	}
	
	/**
	 * This is where the bulk of our work is done. This function is called in a
	 * background thread and should generate a new set of data to be published
	 * by the loader.
	 */
	@Override
	public List<T> loadInBackground() {
		return queryForAll(helper);
	}

	/**
	 * Called when there is new data to deliver to the client. The super class
	 * will take care of delivering it; the implementation here just adds a
	 * little more logic.
	 */
	@Override
	public void deliverResult(List<T> data) {
		if (isReset()) {
			// we have been reset, so the data is not needed
			return;
		}

		// Keep the result so it can be redelivered when the loader restarts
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
		// Read once because takeContentChanged resets the flag. A second call would always return
		// false.
		boolean contentChanged = takeContentChanged();
		if (!contentChanged) {
			// Deliver any previously loaded data immediately
			if (list != null) {
				deliverResult(list);
			}
		}

		// A reload happens when content changed or nothing is cached yet. A cached list with no
		// changes is only redelivered.
		if (contentChanged || list == null) {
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
	}
}
