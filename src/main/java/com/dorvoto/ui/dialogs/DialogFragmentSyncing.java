package com.dorvoto.ui.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.dorvoto.R;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncState;

/**
 * Determinate horizontal progress dialog that follows sync state broadcasts; unlike its parent it
 * can be cancelled.
 */
public class DialogFragmentSyncing extends DialogFragmentProgress {
    private SyncChangeReceiver syncChangeReceiver = new SyncChangeReceiver();

    public DialogFragmentSyncing() {
        setIndeterminate(false);
        setSpinner(false);
        setCancelable(true);

        // No dialog exists yet, so this only seeds the arguments with the current state.
        onSyncStateUpdate(SyncService.getSyncState());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on each attach and released in onDestroy; the two must stay paired.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(syncChangeReceiver, new IntentFilter("com.dorvoto.db.sync.SYNC_ACTION"),
                    Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(syncChangeReceiver, new IntentFilter("com.dorvoto.db.sync.SYNC_ACTION"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(syncChangeReceiver);
    }

    public void onSyncStateUpdate(SyncState syncState) {
        // Codes 1, 3, 2 and 6 update the bar; any other code leaves it as it was.
        if (syncState.getState() == 1) {
            setProgress(syncState.getProgressPercent());
            setSubMessage(R.string.sync_progress_syncing);
        } else if (syncState.getState() == 3) {
            setProgress(100);
            setSubMessage(R.string.sync_progress_synced);
        } else if (syncState.getState() == 2) {
            if (syncState.hasConnection()) {
                setProgress(0);
                setSubMessage(R.string.sync_progress_pending);
            } else {
                setProgress(0);
                setSubMessage(R.string.sync_progress_offline);
            }
        } else if (syncState.getState() == 6) {
            setProgress(100);
            setSubMessage(R.string.sync_progress_offline);
        }
    }

    public class SyncChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra must hold a SyncState; a missing one fails in onSyncStateUpdate.
            SyncState syncState = (SyncState) intent.getSerializableExtra("sync-state");
            onSyncStateUpdate(syncState);
        }
    }
}
