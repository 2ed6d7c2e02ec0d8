/*
 * Lets a user ask for a password reset by email. A click on the send button validates the email
 * locally, and only a valid address hides the keypad, shows a progress dialog and calls the
 * forgot-password endpoint through RestApi. On success the progress dialog gives way to a
 * confirmation that cannot be cancelled, and its button finishes the activity. On failure the
 * progress dialog gives way to an error on the email field.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import app.canvas.SignupValidator;
import app.ui.dialog.AlertDialogFragment;
import app.ui.dialog.ProgressDialogFragment;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.ui.widgets.InputField;

/**
 * Asks the server to mail a password reset link to an account's email, and confirms it.
 */
public class SignInForgotPassActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Where the email is typed, and where both local and server errors appear.
     */
    private InputField emailField;

    /**
     * Closes the screen once the user has read the confirmation.
     */
    public static class SentDialogFragment extends AlertDialogFragment {
        @Override
        public void onPositiveClick() {
            // The dialog is shown as not cancelable, so this button is how the user leaves after a
            // successful request.
            getActivity().finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_forgot_pass);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        emailField = findViewById(R.id.email_field);

        findViewById(R.id.send_btn).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_button) {
            finish();

        } else if (view.getId() == R.id.send_btn) {
            String emailError = SignupValidator.getEmailError(emailField.getEditText());
            // Called even when the error is null, so a message from an earlier attempt is cleared.
            emailField.setError(emailError);
            if (emailError == null) {
                hideSoftKeypad();
                sendResetLink(emailField.getText());
            }
        }
    }

    private void sendResetLink(String email) {
        ProgressDialogFragment progress = new ProgressDialogFragment();
        progress.setMessage(R.string.progress_forgot_pass_message);
        // This tag must match the one both callbacks pass to dismissDialog, or the progress dialog
        // stays up.
        progress.show(getSupportFragmentManager(), "forgot-progress");

        RestApi.get(this).doForgotPass(email, new ApiListener<Void, ErrorSignIn>(this) {
            @Override
            public void onResponse(Context context, DbHelper dbHelper, Void response) {
                dismissDialog(getSupportFragmentManager(), "forgot-progress");
                SentDialogFragment sent = new SentDialogFragment();
                sent.setTitle(R.string.dialog_forgot_pass_sent_title);
                sent.setMessageRes(R.string.dialog_forgot_pass_sent_msg);
                sent.setCancelable(false);
                sent.show(getSupportFragmentManager(), "dialog");
            }

            @Override
            public void onErrorResponse(Throwable cause, ErrorSignIn error, int errorCode) {
                dismissDialog(getSupportFragmentManager(), "forgot-progress");
                // The error body can be null, or can lack an email reason; in either case the
                // generic failure string is shown instead.
                String reason = error != null ? error.getEmailError() : null;
                emailField.setError(reason != null ? reason : getString(R.string.forgot_pass_failed));
            }
        });
    }
}
