/*
 * Builds one swatch for each colour in a resource array, tags it with its colour, and reports a
 * tap as an unfinished change. Colours chosen in the full picker come back through onPickerResult,
 * which takes the same path as a swatch tap. setValues starts the tool and marks the matching
 * swatch, if there is one.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dorvoto.canvas.R;

/**
 * Colour tool: a row of swatches and a button that asks for the full picker. Every pick is
 * reported at once, so the element shows it while the tool is open.
 */
public class SubToolColor extends SubTool<Integer> {

    public interface OnShowPickerListener {
        void onShowPicker(ToolMenu.Tool tool, int currentColor);
    }

    private ViewGroup swatches;
    private OnShowPickerListener pickerListener;

    public SubToolColor(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_color_tool, this);
        registerConfirmTextView((ConfirmTextView) findViewById(R.id.colorConfirm));

        swatches = (ViewGroup) findViewById(R.id.colorSwatches);
        // Four density-independent pixels converted to pixels, e.g. 8 px at density 2, used as the
        // margin on every side of each swatch.
        int gap = (int) (4 * getResources().getDisplayMetrics().density);
        TypedArray colors = getResources().obtainTypedArray(R.array.color_tool_swatches);
        for (int i = 0; i < colors.length(); i++) {
            // Declared final so the click handler can capture it; an entry with no value gives 0.
            final int color = colors.getColor(i, 0);
            View swatch = new View(context);
            // The state drawable is layered above the colour so that the activated look shows over
            // the swatch.
            swatch.setBackground(new LayerDrawable(new Drawable[] { new ColorDrawable(color), getResources().getDrawable(R.drawable.bg_swatch_states) }));
            swatch.setTag(color);
            swatch.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPickerResult(color);
                }
            });
            // A zero size with weight 1 lets the weights share the row's space equally among the
            // swatches.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins(gap, gap, gap, gap);
            swatches.addView(swatch, lp);
        }
        // The colours already live in the swatches' tags, so the TypedArray can be released here.
        colors.recycle();

        findViewById(R.id.colorPicker).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrent is the last reported colour, so the picker opens on the colour now
                // applied.
                if (pickerListener != null) pickerListener.onShowPicker(getTool(), getCurrent());
            }
        });
    }

    public void setValues(int argb) {
        setInitialValue(argb);
        markSwatch(argb);
    }

    public void setOnShowPickerListener(OnShowPickerListener listener) {
        pickerListener = listener;
    }

    /**
     * A colour that matches no swatch leaves every swatch unmarked but is still reported.
     */
    public void onPickerResult(int color) {
        markSwatch(color);
        fireToolUpdate(color, false);
    }

    private void markSwatch(int color) {
        for (int i = 0; i < swatches.getChildCount(); i++) {
            View swatch = swatches.getChildAt(i);
            // The tag is a boxed Integer, so equals compares the colour values rather than the
            // objects.
            swatch.setActivated(swatch.getTag().equals(color));
        }
    }

    @Override
    public Integer restoreInitial(Bundle state) {
        return (Integer) state.getSerializable("initial");
    }

    @Override
    public Integer restoreCurrent(Bundle state) {
        return (Integer) state.getSerializable("current");
    }

    @Override
    public void onSave(Bundle state, Integer current, Integer initial) {
        state.putSerializable("current", current);
        state.putSerializable("initial", initial);
    }
}
