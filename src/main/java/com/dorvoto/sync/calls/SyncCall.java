package com.dorvoto.sync.calls;

import android.content.Context;

import com.dorvoto.api.RestApi;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Class from which all sync calls extend. Their {@link #run} method does the actual call
 * through {@link #runSync}.
 */
public abstract class SyncCall implements Runnable {

	public interface SyncCallListener {
		/**
		 * Gives success or fail
		 * @param success
		 */
		void onFinished(boolean success);
	}

	/**An ID for this sync call that is used to prevent duplicate entity sync calls*/
	private String id;
	
	/**The progress of this sync call. */
	private long unitsSynced;

	/**Maximum progress this call might reach when completed.*/
	private long unitsToSync;
	
	
	/**
	 * mergeDefaults moves listeners between calls, so only the call that survives coalescing
	 * notifies them.
	 */
	private Set<SyncCallListener> listeners = new HashSet<SyncCallListener>();
	/**
	 * -1 means "start now". mergeDefaults keeps the smaller start time, so -1 always wins.
	 */
	private long startTime = -1;

	private long delay = - 1;

	private boolean canceled;

	private boolean completed;
	private boolean failed;
	
	/**If this call has taken over a call that was cancelled*/
	private boolean hasCoalesceCancelledRunner = false;
	
	/** whether or not to indicate this call to the user. */
	private boolean indicateToUser = false;
	
	/**
	 * Defaults to true. Calls that only pull data must clear it.
	 */
	private boolean isWriteCall = true;
	
	/**Retain a reference to the sync service for various features.*/
	private SyncService syncService;

	private boolean triggerFileUploads;

	private Context context;

	public SyncCall(Context context, String id) {
		this.id = id;
		this.context = context.getApplicationContext();
		// 100 units by default, so setProgress(percent) yields exactly percent units.
		setUnitsToSync(100);
		setProgress(0);
	}

	/**
	 * Merges the settings and listeners of one call into the other.
	 * @param cancelledRunner - if this call is taking over a call that was canceled
	 */
	protected static void mergeDefaults(SyncCall from, SyncCall into, boolean cancelledRunner) {
		into.setIndicateToUser(from.getIndicateToUser() || into.getIndicateToUser());
		into.setStartTime(Math.min(into.getStartTime(), from.getStartTime()));
		into.setTriggerFileUploads(from.isTriggerFileUploads() || into.isTriggerFileUploads());
		into.setIsWriteCall(from.isWriteCall() || into.isWriteCall()); 
		// Once set, this flag stays set until onRestart clears it.
		into.hasCoalesceCancelledRunner = into.hasCoalesceCancelledRunner || cancelledRunner; 

		//move listeners to the one that will be completed
		into.listeners.addAll(from.listeners);
		from.listeners.clear();
	}


	public void addSyncCallListener(SyncCallListener listener) {
		listeners.add(listener);
	}

	/**
	 * Coalesce a SyncCall into a call already in the que for a common execution.
	 * @param queCall
	 * @return The new queCall to be run that includes the new requirements. If 
	 * the two cannot be coalesced then null will be returned. 
	 */
	public abstract SyncCall coalesceQueued(SyncCall queCall);

	public boolean failed() {
		return failed;
	}

	/**
	 * The amount of time to delay this call from running.
	 */
	public long getDelay() {
		return delay;
	}

	/**
	 * An ID that is used to coalesce duplicate calls.
	 */
	public String getId() {
		return id;
	}

	/**
	 * whether or not to indicate this call to the user.
	 */
	public boolean getIndicateToUser() {
		return indicateToUser;
	}

	public Set<SyncCallListener> getListeners() {
		return listeners;
	}

	/**
	 * @return The time after which this call should be started
	 * or -1 if it can be started immediately.
	 */
	public long getStartTime() {
		return startTime;
	}

	public SyncService getSyncService() {
		return syncService;
	}

	/**
	 * @return How much progress this call has made.
	 */
	public long getUnitsSynced() {
		return unitsSynced;
	}

	/**
	 * The resolution is decided by the individual call.
	 * @return The size of this task for percent completion measurement.
	 */
	public long getUnitsToSync() {
		return unitsToSync;
	}

	public boolean hasCoalesceCancelledRunner() {
		return hasCoalesceCancelledRunner;
	}

	/**
	 * @return Whether this call has been cancelled.
	 */
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * @return Whether this call has been completed or whether it is pending further runs.
	 */
	public boolean isCompleted() {
		return completed;
	}

	public boolean isTriggerFileUploads() {
		return triggerFileUploads;
	}

	/**Should be set for persistent data sent up from the model that is not only pulled*/
	public boolean isWriteCall() {
		return isWriteCall;
	}

	public void onCancel() {
		canceled = true;
	}

	/**
	 * Resets the state of a call so that it can run again.
	 */
	public void onRestart() {
		canceled = false;
		completed = false;
		failed = false;
		hasCoalesceCancelledRunner = false;
	}

	/**
	 * Should not be overridden.
	 * Subclasses override the {@link #runSync(DbHelper, RestApi)}
	 * method to do the individual work of this sync call.
	 */
	@Override
	public final void run() {
		//execute the real run method and catch if the connection fails.
		try {
			// The helper is released in finally, pairing every get with a releaseHelper even when
			// runSync throws.
			DbHelper dbHelper = DbHelper.get(context);
			setProgress(0);
			runSync(dbHelper, RestApi.get(context));
			// Not reached if runSync throws, so a failed call keeps its last progress.
			setProgress(100);
		}
		catch (Exception e) {
			failed = true;

			//don't report errors of cancelled calls or while offline
			if (canceled || !syncService.isConnected()) {
				return;
			}
			else {
				e.printStackTrace();
				Map<String,String> errorContent = new HashMap<String,String>();
				errorContent.put("Class", this.getClass().toString());
				errorContent.put("Error", e.getMessage());
				errorContent.put("Error Class", e.getClass().toString());
			}
		}
		finally {
			// Set on success and on failure alike. failed tells the two apart.
			completed = true;
			DbHelper.releaseHelper();
		}
	}

	public abstract void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, URISyntaxException, ExecutionException;

	public void setDelay(long delay) {
		this.delay = delay;
		// setDelay and setStartTime each update both fields, so the two always describe the same
		// moment.
		this.startTime = System.currentTimeMillis() + delay;
	}

	/**
	 * whether or not to indicate this call to the user.
	 */
	public void setIndicateToUser(boolean indicateToUser) {
		this.indicateToUser = indicateToUser;
	}

	/**Should be set for persistent data sent up from the model that is not only pulled*/
	public void setIsWriteCall(boolean isWriteCall) {
		this.isWriteCall = isWriteCall;
		
	}

	/**Set the progress percent between 0-100 this call is complete*/
	protected void setProgress(long percent) {
		// Integer division happens first: with 150 units, 150/100 = 1, so 100% reports 100 units,
		// not 150.
		this.unitsSynced = unitsToSync/100*percent;
		if (syncService != null)
			syncService.fireStateChange();
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
		// A start time in the past gives a negative delay. A start time of -1 gives a hugely
		// negative one.
		this.delay = startTime - System.currentTimeMillis();
	}

	public void setSyncService(SyncService service) {
		this.syncService = service;
	}

	public void setTriggerFileUploads(boolean triggerFileUploads) {
		this.triggerFileUploads = triggerFileUploads;
	}

	public void setUnitsToSync(long unitsToSync) {
		this.unitsToSync = unitsToSync;
	}

	@Override
	public String toString() {
		return id;
	}
}
