/*
 * Loads one item off the main thread through the subclass's queryForItem, caches it, and reloads
 * when the content URI or any URI below it changes. The constructor takes the DbHelper and
 * registers the observer, and onReset unregisters it and releases the helper. Observer callbacks
 * mark content as changed, which onStartLoading turns into a forced load.
 */
package com.dorvoto.db.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.AsyncTaskLoader;

import app.db.dao.EntityCache;

/**
 * Abstract loader that provides a single item to bind, reloading when the
 * content URI changes.
 */
public abstract class OrmLiteItemLoader<T> extends AsyncTaskLoader<T> {

	private T item;
	private DbHelper helper;
	private Context context;
	/**
	 * Runs on the main looper; onContentChanged loads at once if started, otherwise it leaves a
	 * flag for takeContentChanged.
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

	protected abstract T queryForItem(DbHelper helper);

	public final EntityCache<?> getDao(DbHelper helper) {
		return null;
	}

	public OrmLiteItemLoader(Context context, Uri uri) {
		super(context);

		this.context = context;
		this.helper = DbHelper.get(context);
		contentUri = uri;
		context.getContentResolver().registerContentObserver(contentUri, true, observer);
	}

	@Override
	public T loadInBackground() {
		return queryForItem(helper);
	}

	@Override
	public void deliverResult(T data) {
		if (isReset()) {
			return;
		}

		// Kept even while stopped so the next start can redeliver it without querying.
		item = data;

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		boolean contentChanged = takeContentChanged();
		if (!contentChanged) {
			// Deliver any previously loaded data immediately
			if (item != null) {
				deliverResult(item);
			}
		}

		// A null item, as on first start or after a query that returned null, always triggers a
		// query.
		if (contentChanged || item == null) {
			// Force Loading
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Attempt to cancel the current load task
		onStopLoading();

		context.getContentResolver().unregisterContentObserver(observer);
		DbHelper.releaseHelper();
	}
}
