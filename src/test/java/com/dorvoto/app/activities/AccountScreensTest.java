package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Sign-up and the password reset link against the stand-in server: what the server accepts goes
 * on, and its reason for refusing shows on the field.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private StandInServer server;
    private ActivityController<? extends BaseActivity> controller;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.marvel_live_server)).getPort());
    }

    @After
    public void end() throws Exception {
        controller.pause().stop().destroy();
        SyncServiceTest.endSyncService();
        server.stop();
    }

    private <T extends BaseActivity> T start(Class<T> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        return screen.cast(controller.get());
    }

    private static void type(Activity activity, int field, String text) {
        ((InputField) activity.findViewById(field)).setText(text);
    }

    private static TextView errorOf(Activity activity, int field) {
        return activity.findViewById(field).findViewById(R.id.additional_text);
    }

    private SignUpActivity signUp(String name, String email) {
        SignUpActivity activity = start(SignUpActivity.class);
        type(activity, R.id.name_field, name);
        type(activity, R.id.email_field, email);
        type(activity, R.id.password_field, "secret1");
        activity.findViewById(R.id.signup_btn).performClick();
        return activity;
    }

    private SignInForgotPassActivity askResetLink(String email) {
        SignInForgotPassActivity activity = start(SignInForgotPassActivity.class);
        type(activity, R.id.email_field, email);
        activity.findViewById(R.id.send_btn).performClick();
        return activity;
    }

    @Test
    public void newAccountIsSignedIn() throws Exception {
        SignUpActivity activity = signUp("Ada", "ada@example.com");

        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("ada@example.com", DbHelper.get(activity).getUserDao().getCurrentUser().email);
        DbHelper.releaseHelper();
    }

    @Test
    public void refusedEmailShowsTheServersReason() throws Exception {
        SignUpActivity activity = signUp("Ada", "not-an-email");

        TextView emailError = errorOf(activity, R.id.email_field);
        await(() -> emailError.getText().length() > 0);
        assertEquals("Enter a valid email address.", emailError.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void accountEmailIsConfirmed() throws Exception {
        boolean[] created = {false};
        Context app = RuntimeEnvironment.getApplication();
        RestApi.get(app).doAppCreate("ada@example.com", "secret1", "Ada", new ApiListener<UserTokenResponse, ErrorSignIn>(app) {
            @Override
            public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse response) {
                created[0] = true;
            }
        });
        await(() -> created[0]);
        SignInForgotPassActivity activity = askResetLink("ada@example.com");

        await(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
        DialogFragment sent = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) sent.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void unknownEmailIsRefused() throws Exception {
        SignInForgotPassActivity activity = askResetLink("nobody@example.com");

        TextView emailError = errorOf(activity, R.id.email_field);
        await(() -> emailError.getText().length() > 0);
        assertEquals("No account uses this email address.", emailError.getText().toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
