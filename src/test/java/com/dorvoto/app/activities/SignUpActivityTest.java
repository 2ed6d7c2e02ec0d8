package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.ui.widgets.InputField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Sign-up against the stand-in server: the account is made and signed in, or the server's reason
 * for refusing it shows on its field.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    private StandInServer server;
    private ActivityController<SignUpActivity> controller;
    private SignUpActivity activity;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        activity = controller.get();
        server = StandInServer.start(Uri.parse(activity.getString(R.string.marvel_live_server)).getPort());
    }

    @After
    public void end() throws Exception {
        controller.destroy();
        SyncServiceTest.endSyncService();
        server.stop();
    }

    private void signUp(String name, String email, String password) {
        ((InputField) activity.findViewById(R.id.name_field)).setText(name);
        ((InputField) activity.findViewById(R.id.email_field)).setText(email);
        ((InputField) activity.findViewById(R.id.password_field)).setText(password);
        activity.findViewById(R.id.signup_btn).performClick();
    }

    @Test
    public void newAccountIsSignedIn() throws Exception {
        signUp("Ada", "ada@example.com", "secret1");

        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ada@example.com", DbHelper.get(activity).getUserDao().getCurrentUser().email);
        DbHelper.releaseHelper();
    }

    @Test
    public void refusedEmailShowsTheServersReason() throws Exception {
        signUp("Ada", "not-an-email", "secret1");

        TextView emailError = activity.findViewById(R.id.email_field).findViewById(R.id.additional_text);
        await(() -> emailError.getText().length() > 0);
        assertEquals("Enter a valid email address.", emailError.getText().toString());
        assertFalse(activity.isFinishing());
    }
}
