/*
 * Collects an email and password, checks both locally, then hands them to the inherited sign-in
 * routine. On success it returns RESULT_OK and closes, so a screen that launched it for a result
 * sees the success.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import app.canvas.SignupValidator;

import com.dorvoto.R;
import com.dorvoto.db.entities.User;
import com.dorvoto.ui.widgets.InputField;

public class SignInEmailActivity extends SignInActivity implements View.OnClickListener,
        InputField.OnLinkClickListener {

    private InputField passwordField;
    private InputField emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_email);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        emailField = findViewById(R.id.email_field);
        passwordField = findViewById(R.id.password_field);
        // The link on the password field opens the forgot-password screen through onLinkClick.
        passwordField.setOnLinkClickListener(this);
        // Pre-fills the email field when the caller passed an "email-address" extra.
        String email = getIntent().getStringExtra("email-address");
        if (email != null) {
            emailField.setText(email);
        }

        findViewById(R.id.signin_btn).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
    }

    private void showErrors(String emailError, String passwordError) {
        // Both fields are updated together, so a field whose validator returned null receives
        // null.
        emailField.setError(emailError);
        passwordField.setError(passwordError);
    }

    @Override
    public void onSignInSucceeded(User user) {
        // The base class handles the signed-in user first; then the result is set and the screen
        // closes.
        super.onSignInSucceeded(user);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_button) {
            finish();

        } else if (view.getId() == R.id.signin_btn) {
            // Both validators run before deciding, so every error shows at once rather than one
            // per attempt.
            String passwordError = SignupValidator.getPasswordError(passwordField.getEditText());
            String emailError = SignupValidator.getEmailError(emailField.getEditText());

            if (passwordError != null || emailError != null) {
                showErrors(emailError, passwordError);
            } else {
                // The keypad is hidden before the sign-in request starts.
                hideSoftKeypad();
                signIn(emailField.getText(), passwordField.getText());
            }
        }
    }

    @Override
    public void onLinkClick() {
        startActivity(new Intent(this, SignInForgotPassActivity.class));
    }
}
