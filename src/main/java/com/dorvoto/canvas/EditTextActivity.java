/*
 * Small text editor screen: the incoming "text" extra fills the field, Done sends the edited text
 * back, and both buttons finish the screen.
 */
package com.dorvoto.canvas;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Edits the "text" extra and returns the edited text under the same key. Cancel returns
 * RESULT_CANCELED.
 */
public class EditTextActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        editText = (EditText) findViewById(R.id.editText);
        editText.setText(getIntent().getStringExtra("text"));

        findViewById(R.id.editDone).setOnClickListener(this);
        findViewById(R.id.editCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.editDone) {
            Intent result = new Intent();
            // Same key as the incoming extra, so the caller reads back what it sent.
            result.putExtra("text", editText.getText().toString());
            setResult(RESULT_OK, result);
        }
        // Reached for both buttons; on Cancel no result was set, so the caller gets
        // RESULT_CANCELED.
        finish();
    }
}
