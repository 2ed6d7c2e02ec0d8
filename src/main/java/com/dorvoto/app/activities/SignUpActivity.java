/*
 * Sign-up screen built on SignInActivity's sign-in flow. A click on the sign-up button validates
 * the name, email and password together. Any errors are shown on all three fields at once;
 * otherwise the keypad is hidden and the values go to the inherited signUp. Server errors come
 * back through hideSignInProgress and land on the matching fields, and success returns RESULT_OK
 * to the caller.
 */
package com.dorvoto.app.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import app.canvas.SignupValidator;

import com.dorvoto.R;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.db.entities.User;
import com.dorvoto.ui.widgets.InputField;

/**
 * Creates an account from a name, an email and a password, and signs it in.
 */
public class SignUpActivity extends SignInActivity implements View.OnClickListener {

    private InputField nameField;
    private InputField emailField;
    private InputField passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        Toolbar toolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        nameField = findViewById(R.id.name_field);
        emailField = findViewById(R.id.email_field);
        passwordField = findViewById(R.id.password_field);

        findViewById(R.id.signup_btn).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
    }

    /**
     * Sets all three errors together, so a null clears whatever that field showed before.
     */
    private void showErrors(String nameError, String emailError, String passwordError) {
        nameField.setError(nameError);
        emailField.setError(emailError);
        passwordField.setError(passwordError);
    }

    /**
     * The server's reasons for refusing the account go to their fields.
     */
    @Override
    protected void hideSignInProgress(Throwable cause, ErrorSignIn errorSignIn) {
        // Runs the inherited handling first, then adds the per-field errors; with no error body
        // the fields keep what they already show.
        super.hideSignInProgress(cause, errorSignIn);
        if (errorSignIn != null) {
            showErrors(errorSignIn.getNameError(), errorSignIn.getEmailError(), errorSignIn.getPasswordError());
        }
    }

    @Override
    public void onSignInSucceeded(User user) {
        super.onSignInSucceeded(user);
        // RESULT_OK tells the activity that started this one that the account was made and signed
        // in.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close_button) {
            finish();

        } else if (view.getId() == R.id.signup_btn) {
            // All three are checked before any is shown, so one click shows the user every
            // problem.
            String nameError = SignupValidator.getFullNameError(nameField.getEditText());
            String emailError = SignupValidator.getEmailError(emailField.getEditText());
            String passwordError = SignupValidator.getPasswordError(passwordField.getEditText());

            if (nameError != null || emailError != null || passwordError != null) {
                showErrors(nameError, emailError, passwordError);
            } else {
                hideSoftKeypad();
                signUp(nameField.getText(), emailField.getText(), passwordField.getText());
            }
        }
    }
}
