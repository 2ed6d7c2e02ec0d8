/*
 * Lets the user choose between creating an account and signing in by email. The chosen screen is
 * launched for a result, and success is passed back to this screen's caller.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.R;

public class SignInChoiceActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Separate checks on distinct ids, so at most one branch matches per click.
        if (view.getId() == R.id.close_button) {
            setResult(RESULT_CANCELED);
            finish();
        }

        if (view.getId() == R.id.signup_create_account) {
            Intent intent = new Intent(this, SignUpActivity.class);
            // Both child screens share this request code, and onActivityResult does not check it.
            startActivityForResult(intent, 5009);
        }

        if (view.getId() == R.id.signin_email) {
            Intent intent = new Intent(this, SignInEmailActivity.class);
            startActivityForResult(intent, 5009);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_choice);
        findViewById(R.id.signup_create_account).setOnClickListener(this);
        findViewById(R.id.signin_email).setOnClickListener(this);
        findViewById(R.id.close_button).setOnClickListener(this);
        TextView headerView = (TextView) findViewById(R.id.signin_title);
        TextView textView = (TextView) findViewById(R.id.signin_text);
        // The "sign_in_from" extra picks the explanatory text: 1 for share, 2 for comment, 4 for
        // expired. Any other value, including a missing extra, which defaults to 3, gives the
        // default text. The title stays the same in every case.
        int signinType = getIntent().getIntExtra("sign_in_from", 3);
        headerView.setText(R.string.sign_up_choice_title);
        int textResr = 0;
        switch (signinType) {
            case 1:
                textResr = R.string.sign_up_choice_text_share;
                break;

            case 2:
                textResr = R.string.sign_up_choice_text_comment;
                break;

            case 4:
                textResr = R.string.sign_up_choice_expired;
                break;
            case 3:
            default:
                textResr = R.string.sign_up_choice_text_default;
                break;
        }

        textView.setText(textResr);
    }

}
