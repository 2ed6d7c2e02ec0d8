/*
 * Shows a single alert saying synced items are gone, over a blank content view, and finishes the
 * activity when its positive button is pressed.
 */
package com.dorvoto.app.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import app.ui.dialog.AlertDialogFragment;

import com.dorvoto.R;

public class DialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = new View(this);
        setContentView(view);

        // After recreation the fragment manager restores the existing dialog, so a new one is
        // shown only on first creation.
        if (savedInstanceState == null) {
            SyncedItemsGoneDialog d = new SyncedItemsGoneDialog();
            d.show(getSupportFragmentManager(), "dialog");
        }
    }

    public static final class SyncedItemsGoneDialog extends AlertDialogFragment {
        public SyncedItemsGoneDialog() {
            setTitle(R.string.dialog_synced_items_gone_title);
            setMessageRes(R.string.dialog_synced_items_gone_msg);
        }

        @Override
        public void onPositiveClick() {
            super.onPositiveClick();

            getActivity().finish();
        }
    }
}
