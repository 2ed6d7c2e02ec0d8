/*
 * Compound text field: an EditText inside a TextInputLayout, an optional link button on the right,
 * and one line below for either a sub-hint or an error. The input type, hint, sub-hint and button
 * text are read from XML attributes once, in the constructor. setError switches a custom
 * input_error drawable state on or off so that styled backgrounds can react. After layout the
 * EditText's right padding is set to the button's width so text does not run under the button.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.R;

public class InputField extends LinearLayout {

    /**
     * Merged into the drawable state only while hasError is true.
     */
    private static final int[] ERROR_STATE_SET = new int[]{R.attr.input_error};

    private EditText editText;
    private TextInputLayout inputLayout;
    private TextView linkButton;
    private TextView additionalText;
    private boolean hasError;
    private OnLinkClickListener linkClickListener;

    public InputField(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.InputField, 0, 0);
        // R.styleable.InputField indices: 0 is hint, 1 is inputType, 2 is subHint and 3 is buttonText.
        int inputType = typedArray.getInt(R.styleable.InputField_android_inputType, InputType.TYPE_CLASS_TEXT);
        String hint = typedArray.getString(R.styleable.InputField_android_hint);
        String subHint = typedArray.getString(R.styleable.InputField_subHint);
        String buttonText = typedArray.getString(R.styleable.InputField_buttonText);
        typedArray.recycle();

        inflate(context, R.layout.widget_input_field, this);
        setOrientation(VERTICAL);

        editText = (EditText) findViewById(R.id.edit_text);
        editText.setInputType(inputType);

        inputLayout = (TextInputLayout) findViewById(R.id.input_layout);
        inputLayout.setHint(hint);

        // Turned off so password input types show no visibility toggle icon.
        inputLayout.setPasswordVisibilityToggleEnabled(false);

        // The button is shown and wired only when buttonText is given. Otherwise linkButton stays
        // null, and onLayout treats that as width 0.
        if (buttonText != null) {
            linkButton = (TextView) findViewById(R.id.button_link);
            linkButton.setText(buttonText);
            linkButton.setVisibility(VISIBLE);

            linkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (linkClickListener != null) {
                        linkClickListener.onLinkClick();
                    }
                }
            });
        }

        additionalText = (TextView) findViewById(R.id.additional_text);
        // setError writes to this same TextView, so a later error replaces the sub-hint text.
        setSubHint(subHint);
        // Builds the first state set while hasError is still false.
        refreshDrawableState();
    }

    public EditText getEditText() {
        return editText;
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room for input_error.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (hasError) {
            mergeDrawableStates(drawableState, ERROR_STATE_SET);
        }
        return drawableState;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        final int buttonWidth = linkButton != null ? linkButton.getWidth() : 0;

        // The padding only changes after a layout change in which it differs from the button
        // width. It is posted to the main looper so the change, which requests another layout,
        // happens after this pass. The left padding is forced to 0.
        if (changed && editText.getPaddingRight() != buttonWidth) {
            final int paddingRight = buttonWidth;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    editText.setPadding(0, editText.getPaddingTop(), paddingRight, editText.getPaddingBottom());
                }
            });
        }
    }

    public void setError(String error) {
        additionalText.setText(error);

        // Null or empty text clears the error state; any other text sets it.
        hasError = error != null && error.length() > 0;
        refreshDrawableState();
    }

    public void setOnLinkClickListener(OnLinkClickListener l) {
        linkClickListener = l;
    }

    public void setSubHint(String line) {
        additionalText.setText(line);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public interface OnLinkClickListener {
        void onLinkClick();
    }
}
