package com.dorvoto.sync;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.db.dao.UserDao;
import app.canvas.DebugLog;

import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.sync.calls.SyncCanvasCall;
import com.dorvoto.sync.calls.SyncCanvasImageCall;
import com.dorvoto.sync.calls.SyncImagesCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide single instance owning three queues, each with its own thread; the onSyncCall hooks
 * are called on the reporting queue's thread.
 */
public class SyncService {
    private class UserObserver extends ContentObserver {
        public UserObserver() {
            // No Handler is given, so changes are delivered on a binder thread rather than the
            // main thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Routes the older callback to the Uri variant so both reach updateUser.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateUser(dbHelper.getUserDao().getCurrentUser());
        }
    }

    public class ConnectivityReceiver extends BroadcastReceiver {
        // we initially need to determine the connected state
        // before start receiving changes
        private boolean isConnected = isConnected();

        public boolean isConnected() {
            NetworkInfo currentNetworkInfo = connMan.getActiveNetworkInfo();
            return currentNetworkInfo != null && currentNetworkInfo.isConnected();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean wasConnected = isConnected;
            isConnected = isConnected();

            // there was a change in connection, attempt update
            if (isConnected != wasConnected) {
                // Going online while an activity is bound checks for a full sync, which reports
                // the state itself; every other change only reports.
                if (isConnected && isBound()) {
                    checkForContentFullSync(true, user);
                } else {
                    fireStateChange();
                }
            }
        }
    }

    public static final String SYNC_ACTION = "com.dorvoto.db.sync.SYNC_ACTION";

    /** Registers a receiver for SYNC_ACTION, which only this app sends, so it is not exported. */
    public static void registerSyncReceiver(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(SYNC_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }
    /** queue for data sync calls */
    private SyncQueue dataQueue = new SyncQueue(this);

    private static SyncService instance;
    /** attached to the connectivity manager to receive changes in device connectivity */
    private ConnectivityReceiver connRec;
    private Context context;
    /** used to query the active network */
    private ConnectivityManager connMan;
    private DbHelper dbHelper;

    /** the last broadcast sync state */
    private static SyncState syncState = SyncState.newSynced(true);

    /** counts the number of bound activities */
    private int boundActivityCount = 0;
    /** handler to post unbind delays to */
    private Handler unbindHandler = new Handler(Looper.getMainLooper());
    private ContentResolver contentResolver;
    /** observer to catch user logins/logouts */
    private UserObserver userObserver;
    private User user;
    /** the last call started on the data queue */
    private SyncCall lastDataCall = null;
    /** the unbind delay before considering unbinding. In milliseconds. */
    private static final long UNBIND_DELAY_MS = 60000;

        /** queue for file upload calls */
    private SyncQueue filesQueue = new SyncQueue(this);

    /** queue for canvas upload calls */
    private SyncQueue canvasQueue = new SyncQueue(this);

    /** convenience to operating on all queues at once */
    private SyncQueue[] queues = new SyncQueue[]{
          dataQueue
        , filesQueue
        , canvasQueue
    };

    private SyncService(Context context) {
        this.context = context;
        dbHelper = DbHelper.get(context);
    // setup connectivity observations
        connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Must follow connMan, since the receiver's field initializer queries it.
        connRec = new ConnectivityReceiver();
        context.registerReceiver(connRec, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    // setup user observation
        updateUser(dbHelper.getUserDao().getCurrentUser());
        userObserver = new UserObserver();
        contentResolver = context.getContentResolver();
        contentResolver.registerContentObserver(UserDao.userUri, false, userObserver);
    }

    private void addCanvasSyncCall(SyncCall call) {
        // Calls are dropped when nobody is signed in.
        if (user != null) {
            canvasQueue.submit(call);
            fireStateChange();
        }
    }

    private void addFileSyncCall(SyncCall call) {
        if (user != null) {
            filesQueue.submit(call);
            fireStateChange();
        }
    }

    /**
    * Checks to see if a full content sync is warranted, and if so, queues it.
    * Otherwise the current sync state is broadcast.
    *
    * @param indicateToUser should the fact that this is happening be indicated to the UI
    * @param user
    */

    private void checkForContentFullSync(boolean indicateToUser, User user) {
        if (SyncAllDataCall.syncRequired(user, context)) {
            SyncCall call = SyncAllDataCall.createSync(context);
            call.setIndicateToUser(indicateToUser);
            addContentSyncCall(call);
        } else {
            fireStateChange();
        }
    }

    public static synchronized SyncService getInstance(Activity activity) {
        if (instance == null) {
            // Keeps the application context so no Activity is held.
            instance = new SyncService(activity.getApplicationContext());
        }
        return instance;
    }

    /**
    * returns the single instance of the sync service, creating it with the
    * application context if needed
    * @param context
    */
    public static synchronized SyncService getInstance(Context context) {
        if (instance == null) {
            instance = new SyncService(context.getApplicationContext());
        }
        return instance;
    }

    /**
    * Returns the sync time that will execute the first from all sync queues
    */
    private long getNextSyncTimeForBothQueues() {
        // Stays Long.MAX_VALUE, the same as NOTHING_SCHEDULED, when every queue is idle.
        long nextSync = Long.MAX_VALUE;
        for (SyncQueue queue : queues) {
            nextSync = Math.min(queue.getScheduledSyncTime(), nextSync);
        }
        return nextSync;
    }

    public static SyncState getSyncState() {
        return syncState;
    }

    private int getTotalUnitsSynced() {
        int units = 0;
        for (SyncQueue queue : queues) {
            units += queue.getQueuedUnitsSynced();
        }
        return units;
    }

    private int getTotalUnitsToSync() {
        int units = 0;
        for (SyncQueue queue : queues) {
            units += queue.getQueuedUnitsToSync();
        }
        return units;
    }

    /**
    * Will return true if any SyncQueue has a sync call scheduled for a later time.
    */
    private boolean hasRetryPending() {
        boolean hasRetryPending = false;
        for (SyncQueue queue : queues) {
            long msTillNextSync = queue.getTimeTillNextSync();
            // Long.MAX_VALUE marks an idle queue; a positive time means a call waits for a later
            // start.
            if (msTillNextSync != Long.MAX_VALUE &&msTillNextSync > 0) {
                hasRetryPending = true;
                break;
            }
        }
        return hasRetryPending;
    }

    private boolean hasSyncingCall() {
        boolean hasWaitingSyncCalls = false;
        for (SyncQueue queue : queues) {
            long msTillNextSync = queue.getTimeTillNextSync();
            // Zero or negative means a call is due or running.
            if (msTillNextSync != Long.MAX_VALUE && msTillNextSync <= 0) {
                hasWaitingSyncCalls = true;
                break;
            }
        }
        return hasWaitingSyncCalls;
    }

    private boolean indicateToUser() {
        for (SyncQueue queue : queues) {
            if (queue.indicateToUser()) {
                return true;
            }
        }

        return false;
    }

    private boolean isBound() {
        return boundActivityCount > 0;
    }

    private void onUiRebind() {
        DebugLog.logDebug("BIND", "on rebind.... ");
        if (SyncAllDataCall.syncRequired(user, context, this)) {
            SyncCall call = SyncAllDataCall.createSync(context);
            call.setIndicateToUser(true);
            addContentSyncCall(call);
        }
    }

    /** queues upload calls for canvas contents, canvas images and image files */
    private void populateFileUploads(boolean indicateToUser) {
        // Canvas contents and canvas images go to canvasQueue; image contents and app icons go to
        // filesQueue.
        List<Content> canvasContents = new ArrayList<Content>();
        DbHelper helper = DbHelper.get(context);
        canvasContents.addAll(helper.getContentDao().getCanvasContentsToUpload());
        List<ContentBase> imageContents = new ArrayList<ContentBase>();
        imageContents.addAll(helper.getContentDao().getImageContentsToUpload());
        imageContents.addAll(helper.getAppIconDao().getIconsToUpload());
        List<CanvasImage> canvasImages = new ArrayList<CanvasImage>();
        canvasImages.addAll(helper.getCanvasImgDao().getImagesToUpload());
        DbHelper.releaseHelper();
        for (Content content : canvasContents) {
            SyncCall call = new SyncCanvasCall(context, content);
            call.setIndicateToUser(indicateToUser);
            addCanvasSyncCall(call);
        }
        for (CanvasImage image : canvasImages) {
            SyncCall call = new SyncCanvasImageCall(context, image);
            call.setIndicateToUser(indicateToUser);
            addCanvasSyncCall(call);
        }
        for (ContentBase base : imageContents) {
            SyncCall call = new SyncImagesCall(context, base);
            call.setIndicateToUser(indicateToUser);
            addFileSyncCall(call);
        }
    }

    private void updateCallDelay(SyncCall call) {
        // Backoff: no delay becomes 5000 ms, then doubles up to 180000 ms, e.g. 5000, 10000,
        // 20000, 40000, 80000, 160000, 180000.
        call.setDelay(call.getDelay() > 0 ? Math.min(180000L, call.getDelay() * 2) : 5000L);
    }

    public void addContentSyncCall(SyncCall call) {
        if (user != null) {
            dataQueue.submit(call);
            fireStateChange();
        }
    }

    public void bind(Activity activity) {
        // Only the step from 0 to 1 triggers the rebind check; release decrements a minute later,
        // so reopening an activity within that minute skips it.
        if (++boundActivityCount == 1) {
            onUiRebind();
        }
        DebugLog.logDebug("BIND", "BIND COUNT UP...... " + boundActivityCount);
    }

    public void clearQueues() {
        for (SyncQueue queue : queues) {
            // Also cancels calls that are running.
            queue.clearAll(true);
        }
        fireStateChange();
    }

    /**
    * broadcasts the sync state to any listeners of the sync state
    * needs to calculate whether it has connectivity, and if it does,
    * just report which of the queues is the first to sync.
    * If there is no connectivity, report when the first pending item
    * will sync.
    */
    public synchronized void fireStateChange() {
        long nextSyncTime = getNextSyncTimeForBothQueues();
        SyncState state;

        // Signed out wins over everything. Offline reports SYNCED unless writes wait, then
        // PENDING. Online reports PENDING if any call waits for a later time, else SYNCING if one
        // is due, else SYNCED.
        if (user == null) {
            state = SyncState.newPausedSignedOut();
        } else if (!connRec.isConnected()) {
            if (!hasWritesPending()) {
                state = SyncState.newSynced(true);
            } else {
                state = SyncState.newPending(indicateToUser(), nextSyncTime, true);
            }
        } else if (!hasRetryPending()) { // connected and nothing to retry later
            if (hasSyncingCall()) {
                // Example: 3 of 8 units gives 37, since the cast truncates 37.5.
                int progress = (int) ((float) (getTotalUnitsSynced() * 100) / getTotalUnitsToSync());
                state = SyncState.newSyncing(indicateToUser(), progress);
            } else {
                state = SyncState.newSynced(false);
            }
        } else { // connected and has something to retry later
            state = SyncState.newPending(indicateToUser(), nextSyncTime, false);
        }

        // Broadcast only on a real change, as judged by SyncState.equals.
        if (syncState == null || !syncState.equals(state)) {
            DebugLog.logDebug("SyncState", "" + state);
            syncState = state;
            Intent broadcast = new Intent(SYNC_ACTION);
            broadcast.putExtra("sync-state", syncState);
            context.sendBroadcast(broadcast);
        }
    }

    public SyncQueue getDataQueue() {
        return dataQueue;
    }

    public boolean hasWritesPending() {
        for (SyncQueue queue : queues) {
            if (queue.hasWritableItems()) {
                return true;
            }
        }

        return false;
    }

    /** @return true if the sync service has some type of connectivity, WiFi or cell */
    public boolean isConnected() {
        return connRec.isConnected();
    }

    /** called by a SyncQueue when one of its calls has failed */
    protected void onSyncCallFailed(SyncQueue queue, SyncCall call) {
        DebugLog.logDebug("SyncService", "onSyncCallFailed " + call + " " + isBound());
        if (isBound()) {
            // Only while bound: a failed write or upload-triggering call clears every queue,
            // running calls included, and queues one full sync retry instead.
            if (call.isWriteCall() || call.isTriggerFileUploads()) {
                // need to clear out all queues if we're doing a full sync
                for (SyncQueue queue2 : queues) {
                    queue2.clearAll(true);
                }

                // A failure on the files or canvas queue reuses the delay of the last data call (0
                // if none); a data queue failure uses its own. Example: 10000 becomes 20000 after
                // updateCallDelay.
                long delay = queue != dataQueue ? (lastDataCall == null ? 0 : lastDataCall.getDelay()) : call.getDelay();
                SyncCall retry = SyncAllDataCall.createSync(context);
                retry.setDelay(delay);
                retry.setIndicateToUser(true);
                updateCallDelay(retry);
                addContentSyncCall(retry);
            }
        }

        fireStateChange();
    }

    /** called by a SyncQueue when one of its calls starts running */
    protected void onSyncCallStarted(SyncQueue queue, SyncCall call) {
        if (queue == dataQueue) {
            // Remembered so failures on the other queues can base their retry delay on it.
            lastDataCall = call;
        }
        DebugLog.logDebug("SyncService", "onSyncCallStarted " + call);
        fireStateChange();
    }

    /** called by a SyncQueue when one of its calls has succeeded */
    protected void onSyncCallSuccess(SyncQueue queue, SyncCall call) {
        DebugLog.logDebug("SyncService", "onSyncCallSuccess " + call.isWriteCall() + " " + call.isTriggerFileUploads());
        // Upload calls are queued with the same user indication as the call that triggered them.
        if (call.isTriggerFileUploads()) {
            populateFileUploads(call.getIndicateToUser());
        }

        fireStateChange();
    }

    public void release(Activity activity) {
        // do delayed release
        unbindHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boundActivityCount--;
                DebugLog.logDebug("BIND", "BIND COUNT DOWN.... " + boundActivityCount);
            }
        }, UNBIND_DELAY_MS);
    }

    public void updateUser(User user) {
        this.user = user;
        // Signing out clears every queue and cancels running calls.
        if (user == null) {
            for (SyncQueue queue : queues) {
                queue.clearAll(true);
            }
        }

        fireStateChange();
    }
}
