/*
 * Base for the app's screens: on create it takes shared handles to the sync service, database
 * helper and connectivity manager, reads the signed-in user and starts a loader that re-reads that
 * user and passes each result to setUser. Between onStart and onStop it listens for sync-state and
 * token-invalidation broadcasts and binds to the sync service, and subclasses react through the
 * onUserUpdate and onSyncStateUpdate hooks. Sign-out runs in a retained fragment's background task
 * that clears the sync queues, API state and local data, then clears the user. A
 * token-invalidation broadcast wipes local data and restarts HomeActivity.
 */
package com.dorvoto.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.flurry.android.FlurryAgent;
import com.dorvoto.R;
import com.dorvoto.api.RestApi;
import com.dorvoto.build.BuildProps;
import app.db.dao.AppIconCache;
import app.db.dao.ContentCache;
import app.db.dao.HotSpotDao;
import app.db.dao.ProjectDao;
import app.db.dao.PropertyDao;
import app.db.dao.UserDao;
import app.db.dao.UserModDao;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteItemLoader;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncState;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import app.ui.dialog.ProgressDialogFragment;
import app.ui.dialog.SyncProgressDialogFragment;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

public abstract class BaseActivity extends AppCompatActivity {
	/**
	 * Obtained with DbHelper.get in onCreate; onDestroy calls DbHelper.releaseHelper to match it.
	 */
	private DbHelper dbHelper;
	private SyncService syncService;
	private BroadcastReceiver invalidateToken;
	private LocalBroadcastManager localBroadcastManager;
	private SyncChangeReceiver syncReceiver;
	/**
	 * Current user, null when signed out; change it only through setUser so the onUserUpdate hook
	 * and the Intercom registration stay in step with it.
	 */
	private User user;
	private ConnectivityManager cm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every handle is set here, before onStart registers receivers and binds, because onStart
		// and onStop use them.
		syncService = SyncService.getInstance(this);
		dbHelper = DbHelper.get(this);
		cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		syncReceiver = new SyncChangeReceiver();
		invalidateToken = new InvalidateTokenReceiver();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// get initial user
		user = dbHelper.getUserDao().getCurrentUser();

		// initialise user loader
		LoaderManager loaderManager = getSupportLoaderManager();
		//noinspection unchecked
		loaderManager.initLoader(-1, null, new UserRefreshCallback(this));
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Registered with LocalBroadcastManager, so only in-process broadcasts with this exact
		// action reach the receiver.
		IntentFilter tokenFilter = new IntentFilter("com.dorvoto.invalidate.token");
		localBroadcastManager.registerReceiver(invalidateToken, tokenFilter);
		// Registered through a SyncService helper but removed in onStop with the activity's own
		// unregisterReceiver, so each start is paired with one removal.
		SyncService.registerSyncReceiver(this, syncReceiver);

		// Paired with release in onStop.
		syncService.bind(this);

		// Analytics sessions run only outside debug builds; onStop tests the same flag, so every
		// started session is ended.
		if (!BuildProps.DEBUG) {
			// setup flurry
			FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
			FlurryAgent.setReportLocation(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Undoes the onStart steps.
		syncService.release(this);
		localBroadcastManager.unregisterReceiver(invalidateToken);
		unregisterReceiver(syncReceiver);

		if (!BuildProps.DEBUG) {
			FlurryAgent.onEndSession(this);
		}
	}

	protected DbHelper getDbHelper() {
		return dbHelper;
	}

	public ProjectDao getProjectDao() {
		return dbHelper.getProjectDao();
	}

	protected PropertyDao getPropertyDao() {
		return dbHelper.getPropertyDao();
	}

	protected HotSpotDao getHotSpotDao() {
		return dbHelper.getHotSpotDao();
	}

	protected UserModDao getUserModDao() {
		return dbHelper.getModDataDao();
	}

	protected AppIconCache getAppIconDao() {
		return dbHelper.getAppIconDao();
	}

	protected ContentCache getContentDao() {
		return dbHelper.getContentDao();
	}

	protected UserDao getUserDao() {
		return dbHelper.getUserDao();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the DbHelper.get in onCreate.
		DbHelper.releaseHelper();
	}

	protected void clearSyncQueues() {
		syncService.clearQueues();
	}

	public void addSyncCall(SyncCall call) {
		syncService.addContentSyncCall(call);
	}

	public void syncAll() {
		syncAll(false);
	}

	/**
	 * The flag travels on the call itself; syncAll() with no argument passes false.
	 */
	public void syncAll(boolean indicateToUser) {
		SyncCall call = SyncAllDataCall.createSync(this);
		call.setIndicateToUser(indicateToUser);
		syncService.addContentSyncCall(call);
	}

	public SyncService getSyncService() {
		return syncService;
	}

	public class SyncChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The state arrives as a serializable extra under "sync-state", and the cast assumes
			// the sender put a SyncState there.
			SyncState syncState = (SyncState) intent
					.getSerializableExtra("sync-state");
			BaseActivity.this.onSyncStateUpdate(syncState);
		}
	}

	protected void setUser(User user) {
		// Compares references, so a freshly loaded User object fires onUserUpdate even if its data
		// is unchanged, while IntercomRegister compares ids and skips re-registering the same id.
		if (this.user != user) {
			this.user = user;
			onUserUpdate(user);

			if (user != null) {
				IntercomRegister.getInstance().register(user.id);
			}
			else {
				IntercomRegister.getInstance().clear();
			}
		}
	}

	public User getCurrentUser() {
		return user;
	}

	/** expect user may be null if they are signed out */
	protected void onUserUpdate(User user) {
		// stub
	}

	/**
	 * called whenever the sync status changes
	 * @param syncState - the updated sync status
	 */
	protected void onSyncStateUpdate(SyncState syncState) {
		// stub
	}

	public void hideSoftKeypad() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		// With nothing focused, a new unattached View supplies the window token, so the hide call
		// is still made.
		if (v == null) {
			v = new View(this);
		}

		inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public boolean isConnected() {
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Also true while the network is still connecting.
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	public boolean isConnectedOverWifi() {
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// Checks only the active network's type, not whether it is connected.
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * @return the current state of sync
	 */
	public SyncState getSyncState() {
		// Static lookup, so every activity sees the same state.
		return SyncService.getSyncState();
	}

	public boolean hasUser() {
		return user != null;
	}

	/**
	 * Shown only when local user changes exist or the sync state is PENDING or SYNCING.
	 */
	protected void showFirstSyncDialog() {
		UserModDao userModDao = getUserModDao();
		SyncState syncState = getSyncState();
		// Shows the dialog when any local modification is queued or sync is pending or running;
		// with zero modifications and any other state nothing is shown.
		if (userModDao.countOf() > 0 || syncState.getState() == SyncState.PENDING
				|| syncState.getState() == SyncState.SYNCING) {
			SyncProgressDialogFragment dialogFragmentSyncing = new
					SyncProgressDialogFragment();
			dialogFragmentSyncing.setPositiveButton(R.string
					.dialog_button_ok);
			dialogFragmentSyncing.setTitle(R.string
					.dialog_signedin_syncing_title);
			dialogFragmentSyncing.setMessage(R.string
					.dialog_signedin_syncing_msg);
			// The "first-sync" tag lets dismissDialog find this dialog later.
			dialogFragmentSyncing.show(getSupportFragmentManager(),
					"first-sync");
		}
	}

	public static void dismissDialog(FragmentManager fragMan, String tag) {
		// The cast assumes that any fragment under this tag is a DialogFragment;
		// dismissAllowingStateLoss still works after the state has been saved, as when a
		// background task finishes late.
		DialogFragment dialog = (DialogFragment) fragMan.findFragmentByTag(tag);
		if (dialog != null) {
			dialog.dismissAllowingStateLoss();
		}
	}

	protected void onSignedOut() {
		// Same tag under which signOut shows its progress dialog.
		dismissDialog(getSupportFragmentManager(), "sign-out-progress");
	}

	public void signOut() {
		// The progress dialog is shown before the work starts; onSignedOut dismisses it.
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setMessage(R.string.progress_logout_message);
		fragment.show(getSupportFragmentManager(), "sign-out-progress");

		RetainedSignoutFragment retainedSignout = new RetainedSignoutFragment();
		// The activity is passed both as the Context and as the BaseActivity whose sync queues are
		// cleared.
		retainedSignout.run(this, this, getSupportFragmentManager());
	}

	private static class UserRefreshCallback implements LoaderManager
			.LoaderCallbacks<User> {
		private final BaseActivity activity;

		public UserRefreshCallback(BaseActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public Loader<User> onCreateLoader(int id, Bundle args) {
			// Queries the current user through the helper; each result goes to onLoadFinished.
			return new OrmLiteItemLoader<User>(activity, UserDao.userUri) {
				@Override
				protected User queryForItem(DbHelper helper) {
					return helper.getUserDao().getCurrentUser();
				}
			};
		}

		@Override
		public void onLoadFinished(Loader<User> loader, User data) {
			// Null data means signed out, which setUser handles by clearing the Intercom user.
			activity.setUser(data);
		}

		@Override
		public void onLoaderReset(Loader<User> loader) {
			
		}
	}

	/**
	 * On receipt it clears the sync queues, wipes and releases the database, then restarts the
	 * home screen with a flag asking it to show sign-in.
	 */
	public static class InvalidateTokenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// queue up restart
			SyncService syncService = SyncService.getInstance(context);
			syncService.clearQueues();
			DbHelper dbHelper = DbHelper.get(context);
			dbHelper.clearAll();
			DbHelper.releaseHelper();
			Intent restartIntent = new Intent(context.getApplicationContext(),
					HomeActivity.class);
			// ask the home screen to show the sign-in dialog
			restartIntent.putExtra("show-signin-dialog", true);
			// NEW_TASK lets a plain Context start the activity; CLEAR_TASK with CLEAR_TOP removes
			// the existing screens that still show the wiped data.
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent
					.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(restartIntent);
		}
	}

	public static class RetainedSignoutFragment extends Fragment {

		public RetainedSignoutFragment() {
			// Retained so the fragment, and the task that refers to it, survives a configuration
			// change while sign-out runs.
			setRetainInstance(true);
		}

		public void run(final Context context, final BaseActivity activity,
				FragmentManager fragMan) {
			FragmentTransaction tran = fragMan.beginTransaction();
			tran.add(this, "log-out");
			tran.commit();

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void,
					Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					// track how long we've taken sign in and out and pad out
					// time
					long start = System.currentTimeMillis();

					// purge queue
					activity.clearSyncQueues();

					// clear the api
					RestApi.get(context).onSignOut();

					// clear all local data
					DbHelper dbHelper = DbHelper.get(context);
					// Wipes all local tables, then releases the helper obtained just above.
					dbHelper.clearAll();
					DbHelper.releaseHelper();

					long taken = System.currentTimeMillis() - start;
					// Pads the work to at least one second so the progress dialog does not flash:
					// work that takes 300 ms sleeps 700 ms, and work that takes 1200 ms gives a
					// negative pad and no sleep.
					long pad = 1000 - taken;
					if (pad > 0) {
						SystemClock.sleep(pad);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Looks up the activity the fragment is attached to now rather than the
					// captured one, since the activity may have been recreated; when detached,
					// both steps are skipped.
					BaseActivity activity = (BaseActivity) RetainedSignoutFragment.this.getActivity();
					if (activity != null) {
						activity.setUser(null);
						activity.onSignedOut();
					}
				}

			};

			task.execute();
		}
	}


	/**
	 * Register Intercom User
	 * Helpful class to ensure we trigger something only once.
	 */
	private static class IntercomRegister {
		/**
		 * One instance for the whole process, so the registered id is remembered across
		 * activities.
		 */
		private static IntercomRegister intercomRegister = new IntercomRegister();
		private String id;

		public static IntercomRegister getInstance() {
			return intercomRegister;
		}

		/**
		 * safely check if two strings are the same
		 *
		 * @param a - string a
		 * @param b - string b
		 * @return true it a and b are the same
		 */
		public boolean equals(String a, String b) {
			// Null-safe: two nulls count as equal.
			return a == null ? b == null : a.equals(b);
		}

		/**
		 *  Pass in a user ID to register the user with Intercom
		 */
		public void register(String id) {
			try {
				// Registers only when the id changes, so register("a") twice makes one Intercom
				// call; the id is stored before that call, so a failing call is not retried for
				// the same id.
				if (!equals(this.id, id)) {
					this.id = id;

					Registration registration = Registration.create().withUserId(this.id);
					Intercom.client().registerIdentifiedUser(registration);
				}
			}
			catch (Exception ex) {
				// Intercom failures are ignored
			}
		}

		public void clear() {
			// Cleared first, so the next register call for any id, even the previous one,
			// registers again.
			this.id = null;

			try {
				Intercom.client().reset();
			}
			catch (Exception ex) {
				// Intercom failures are ignored
			}
		}
	}
}
