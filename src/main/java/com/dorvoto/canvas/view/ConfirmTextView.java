/*
 * Inflates a title and two buttons into this row and forwards the button clicks to one listener,
 * while the title text is set from a string resource.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.canvas.R;

/**
 * Title bar of a sub tool, between a cancel and a confirm button.
 */
public class ConfirmTextView extends LinearLayout {

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }

    private TextView title;
    private OnConfirmListener listener;

    /**
     * Both click handlers read listener at click time, not when they are attached, so a listener
     * set after construction still gets the clicks; with no listener set, a click does nothing.
     */
    public ConfirmTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_confirm_text_view, this);
        title = (TextView) findViewById(R.id.confirmTitle);
        findViewById(R.id.confirmCancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancel();
            }
        });
        findViewById(R.id.confirmOk).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onConfirm();
            }
        });
    }

    /**
     * resId must name a string resource.
     */
    public void setTitle(int resId) {
        title.setText(resId);
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}
