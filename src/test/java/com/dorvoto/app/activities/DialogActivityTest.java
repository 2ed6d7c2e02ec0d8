/*
 * Checks that DialogActivity, built with no extras, shows an alert titled and worded with the
 * synced-items-gone strings. The activity stays open while the alert shows and is finishing only
 * after the positive button is pressed.
 */
package com.dorvoto.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.dorvoto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void syncedItemsGoneNoticeFinishesOnOk() {
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // Idled so that any dialog work queued during setup has run before the latest alert is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_synced_items_gone_title), shadowOf(notice).getTitle().toString());
        assertEquals(activity.getString(R.string.dialog_synced_items_gone_msg), shadowOf(notice).getMessage().toString());
        assertFalse(activity.isFinishing());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
