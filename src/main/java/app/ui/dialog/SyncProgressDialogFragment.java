/*
 * Turns the progress dialog into a mirror of sync status. The constructor makes it a cancelable
 * horizontal bar and shows the current state from SyncService. A broadcast receiver, registered on
 * attach and unregistered on destroy, feeds later states through showSyncState. That method maps
 * each known state to a progress value and a sub-message resource.
 */
package app.ui.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorvoto.R;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncState;

//-------------------------------------------------------------------------------------------------
public class SyncProgressDialogFragment extends ProgressDialogFragment
{
    //---------------------------------------------------------------------------------------------
    public class SyncStateReceiver extends BroadcastReceiver
    {
        /**
         * Applies each sync broadcast that carries a state to the dialog, reading the state from
         * the "sync-state" extra.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Object syncState = intent.getSerializableExtra("sync-state");
            if (syncState instanceof SyncState)
                showSyncState((SyncState) syncState);
        }
    }

    //---------------------------------------------------------------------------------------------
    private SyncStateReceiver syncReceiver;

    //---------------------------------------------------------------------------------------------
    public SyncProgressDialogFragment()
    {
        // Created once per fragment so the same instance is registered and later unregistered.
        syncReceiver = new SyncStateReceiver();

        setIndeterminate(false);
        setSpinner(false);
        setCancelable(true);

        // Runs before the fragment is attached, so no dialog exists yet and the setters only store
        // values in the arguments.
        showSyncState(SyncService.getSyncState());
    }

    //---------------------------------------------------------------------------------------------
    public void showSyncState(SyncState syncState)
    {
        int messageId = 0;

        // Example: SYNCING at 40 percent sets progress 40 and the syncing sub-message.
        if (syncState.getState() == SyncState.SYNCING)
        {
            setProgress(syncState.getProgressPercent());
            messageId = R.string.sync_progress_syncing;
        }

        else if (syncState.getState() == SyncState.SYNCED)
        {
            setProgress(100);
            messageId = R.string.sync_progress_synced;
        }

        else if (syncState.getState() == SyncState.PENDING)
        {
            messageId = R.string.sync_progress_pending;
            boolean online = syncState.hasConnection();

            // A pending sync resets the bar to 0; without a connection the offline message
            // replaces the pending one.
            setProgress(0);
            if (!online)
                messageId = R.string.sync_progress_offline;
        }

        else if (syncState.getState() == SyncState.PAUSED_SIGNED_OUT)
        {
            messageId = R.string.sync_progress_offline;
            setProgress(100);
        }

        // Other states leave the dialog unchanged
        else
            return;

        // Reached only from the four handled branches, each of which has chosen a message
        // resource.
        setSubMessage(messageId);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        SyncService.registerSyncReceiver(context, syncReceiver);
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registration in onAttach, here undone through the host activity.
        getActivity().unregisterReceiver(syncReceiver);
    }
}
