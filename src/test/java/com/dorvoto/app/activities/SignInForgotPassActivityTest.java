package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.UserTokenResponse;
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
 * The reset link is asked for on the stand-in server: an account's email is confirmed, any other
 * is refused on the field.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInForgotPassActivityTest {

    private StandInServer server;
    private ActivityController<SignInForgotPassActivity> controller;
    private SignInForgotPassActivity activity;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(SignInForgotPassActivity.class).setup();
        activity = controller.get();
        server = StandInServer.start(Uri.parse(activity.getString(R.string.marvel_live_server)).getPort());
    }

    @After
    public void end() throws Exception {
        controller.destroy();
        SyncServiceTest.endSyncService();
        server.stop();
    }

    private void send(String email) {
        ((InputField) activity.findViewById(R.id.email_field)).setText(email);
        activity.findViewById(R.id.send_btn).performClick();
    }

    @Test
    public void accountEmailIsConfirmed() throws Exception {
        boolean[] created = {false};
        RestApi.get(activity).doAppCreate("ada@example.com", "secret1", "Ada", new ApiListener<UserTokenResponse, ErrorSignIn>(activity) {
            @Override
            public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse response) {
                created[0] = true;
            }
        });
        await(() -> created[0]);
        send("ada@example.com");

        await(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        AlertDialog sent = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void unknownEmailIsRefused() throws Exception {
        send("nobody@example.com");

        TextView emailError = activity.findViewById(R.id.email_field).findViewById(R.id.additional_text);
        await(() -> emailError.getText().length() > 0);
        assertEquals("No account uses this email address.", emailError.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
