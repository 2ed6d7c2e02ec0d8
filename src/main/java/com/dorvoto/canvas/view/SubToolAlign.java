/*
 * Shows three buttons tagged with the left, centre and right alignments. A press marks only that
 * button and reports its alignment as an unfinished change, while confirm and cancel come from the
 * base class.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.dorvoto.canvas.R;

/**
 * Text alignment tool: left, centre and right buttons, each reported as soon as it is pressed.
 */
public class SubToolAlign extends SubTool<Paint.Align> implements View.OnClickListener {

    private View[] buttons;

    public SubToolAlign(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_align_tool, this);
        registerConfirmTextView((ConfirmTextView) findViewById(R.id.alignConfirm));

        // buttons and aligns are paired by index, so each button's tag is the alignment it
        // reports.
        buttons = new View[] { findViewById(R.id.alignLeft), findViewById(R.id.alignCenter), findViewById(R.id.alignRight) };
        Paint.Align[] aligns = { Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT };
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTag(aligns[i]);
            buttons[i].setOnClickListener(this);
        }
    }

    @Override
    public void setInitialValue(Paint.Align value) {
        super.setInitialValue(value);
        markButton(value);
    }

    /**
     * The tag set in the constructor carries the alignment, so this one handler serves all three
     * buttons.
     */
    @Override
    public void onClick(View v) {
        Paint.Align align = (Paint.Align) v.getTag();
        markButton(align);
        fireToolUpdate(align, false);
    }

    /**
     * Comparing references is enough because each enum constant has a single instance; a null
     * value leaves every button unmarked.
     */
    private void markButton(Paint.Align align) {
        for (View button : buttons) {
            button.setActivated(button.getTag() == align);
        }
    }

    @Override
    public Paint.Align restoreInitial(Bundle state) {
        return (Paint.Align) state.getSerializable("initial");
    }

    @Override
    public Paint.Align restoreCurrent(Bundle state) {
        return (Paint.Align) state.getSerializable("current");
    }

    /**
     * The keys must match the ones read back by restoreInitial and restoreCurrent.
     */
    @Override
    public void onSave(Bundle state, Paint.Align current, Paint.Align initial) {
        state.putSerializable("current", current);
        state.putSerializable("initial", initial);
    }
}
