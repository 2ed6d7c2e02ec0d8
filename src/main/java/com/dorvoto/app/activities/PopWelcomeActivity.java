/*
 * Shows a welcome screen whose terms text has tappable links. Continuing records acceptance in
 * preferences, opens HomeActivity with a first-time sign-in flag and the session's saved email,
 * and closes this screen.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.toolbox.AppPreferences;
import app.prefs.SessionPrefs;

import com.dorvoto.R;

public class PopWelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pop_welcome);
        TextView termsText = findViewById(R.id.terms_text);
        // LinkMovementMethod makes links inside the terms text respond to taps.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    AppPreferences.setPopMigrationAccepted(PopWelcomeActivity.this, true);

                    String emailAddress = SessionPrefs.getEmail(PopWelcomeActivity.this);
                    Intent intent = new Intent(PopWelcomeActivity.this, HomeActivity.class);
                    intent.putExtra("show-firsttime-signin", true);
                    intent.putExtra("email-address", emailAddress);
                    startActivity(intent);
                    // Finishing removes the welcome screen from the back stack, so back does not
                    // return to it.
                    finish();
                }
        });
    }
}
