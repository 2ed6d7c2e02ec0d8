/*
 * Centred vertical bar plus label that mirrors a SyncState. update maps each of four states to a
 * max, a progress value and a text resource, and leaves the view unchanged for any other state.
 * Whenever max is 100, progress is on a 0 to 100 scale.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.sync.SyncState;

public class SyncProgressBar extends LinearLayout {

    private ProgressBar progressBar;
    private TextView text;

    public SyncProgressBar( Context context, AttributeSet attrs ) {
        super(context, attrs);

        setGravity(Gravity.CENTER);
        setOrientation(VERTICAL);
        inflate(context, R.layout.widget_syncprogress, this);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        text = (TextView) findViewById(R.id.progress_text);
    }

    public void update( SyncState state ) {
        // States: SYNCING, SYNCED (up to date), PENDING, PAUSED_SIGNED_OUT (no sync)
        if (state.getState() == SyncState.SYNCING) {
            progressBar.setMax(100);
            // The percent goes in directly against a max of 100, so 42 shows the bar 42% full.
            progressBar.setProgress(state.getProgressPercent());
            text.setText(R.string.sync_progress_syncing);
        } else if (state.getState() == SyncState.SYNCED) {
            progressBar.setMax(100);
            progressBar.setProgress(100);
            text.setText(R.string.sync_progress_synced);
        } else if (state.getState() == SyncState.PENDING) {
            // Pending shows an empty bar either way; only the label depends on the connection, and
            // the offline case reuses the signed-out text.
            if (state.hasConnection()) {
                progressBar.setMax(100);
                progressBar.setProgress(0);
                text.setText(R.string.sync_progress_pending);
            } else {
                progressBar.setMax(100);
                progressBar.setProgress(0);
                text.setText(R.string.sync_progress_offline);
            }
        } else if (state.getState() == SyncState.PAUSED_SIGNED_OUT) {
            // With max 0, ProgressBar clamps the progress to 0, so the bar shows nothing.
            progressBar.setMax(0);
            progressBar.setProgress(100);
            text.setText(R.string.sync_progress_offline);
        }

    }

}
