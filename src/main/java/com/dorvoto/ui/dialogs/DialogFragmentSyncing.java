/*
 * Shows sync progress as a horizontal, cancelable progress dialog that follows sync-state
 * broadcasts. The constructor seeds the bar from the current state. A receiver registered on
 * attach passes each later broadcast to onSyncStateUpdate, and onDestroy unregisters it through
 * the activity.
 */
package com.dorvoto.ui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvoto.R;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncState;

public class DialogFragmentSyncing extends DialogFragmentProgress {
    private SyncChangeReceiver syncChangeReceiver = new SyncChangeReceiver();

    public DialogFragmentSyncing() {
        setIndeterminate(false);
        setSpinner(false);
        setCancelable(true);

        // No dialog exists yet, so this only stores progress and sub-message in the arguments for
        // onCreateDialog to apply.
        onSyncStateUpdate(SyncService.getSyncState());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SyncService.registerSyncReceiver(context, syncChangeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(syncChangeReceiver);
    }

    public void onSyncStateUpdate(SyncState syncState) {
        // SYNCING, SYNCED, PENDING and PAUSED_SIGNED_OUT update the bar; others leave it as it was.
        if (syncState.getState() == SyncState.SYNCING) {
            setProgress(syncState.getProgressPercent());
            setSubMessage(R.string.sync_progress_syncing);
        } else if (syncState.getState() == SyncState.SYNCED) {
            setProgress(100);
            setSubMessage(R.string.sync_progress_synced);
        } else if (syncState.getState() == SyncState.PENDING) {
            // Pending without a connection shows 0 with the offline text instead of the pending
            // text.
            if (syncState.hasConnection()) {
                setProgress(0);
                setSubMessage(R.string.sync_progress_pending);
            } else {
                setProgress(0);
                setSubMessage(R.string.sync_progress_offline);
            }
        } else if (syncState.getState() == SyncState.PAUSED_SIGNED_OUT) {
            setProgress(100);
            setSubMessage(R.string.sync_progress_offline);
        }
    }

    public class SyncChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the state from the "sync-state" serializable extra and forwards it; the cast
            // expects the extra to hold a SyncState.
            SyncState syncState = (SyncState) intent.getSerializableExtra("sync-state");
            onSyncStateUpdate(syncState);
        }
    }
}
