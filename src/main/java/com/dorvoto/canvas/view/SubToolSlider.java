/*
 * Lets the user pick a whole number between a minimum and a maximum with a SeekBar and reports it
 * as a Float tool value. The SeekBar only counts from zero, so progress is stored offset by min
 * and every shown or reported value adds min back. The minimum and the label resource are kept in
 * the view's saved state, while the values are saved under "current" and "initial".
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvoto.canvas.R;

public class SubToolSlider extends SubTool<Float> implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBar;
    private ConfirmTextView confirmTextView;
    private TextView sliderLabel;
    private int min;
    /**
     * -1 means no label resource, so the label shows the bare number.
     */
    private int labelResId = -1;

    public SubToolSlider(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_slider_tool, this);

        seekBar = (SeekBar) findViewById(R.id.slider);
        seekBar.setOnSeekBarChangeListener(this);

        sliderLabel = (TextView) findViewById(R.id.sliderLabel);

        confirmTextView = (ConfirmTextView) findViewById(R.id.sliderConfirmTextView);
        registerConfirmTextView(confirmTextView);
    }

    public void setValues(int min, int max, float value, int labelResId) {

        Resources res = getResources();

        setInitialValue(value);

        this.min = min;
        this.labelResId = labelResId;

        seekBar.setMax(max - min);
        // With min 1, max 20 and value 5.7, the bar gets max 19 and progress 4 (5 after
        // truncation, minus 1), and the label shows 5.
        seekBar.setProgress((int) value - min);

        sliderLabel.setText(labelResId != -1 ? res.getString(labelResId, seekBar.getProgress() + min) : String.valueOf(seekBar.getProgress() + min));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        Resources res = getResources();
        sliderLabel.setText(labelResId != -1 ? res.getString(labelResId, progress + min) : String.valueOf(progress + min));

        // Only user drags report an update, so the setProgress call in setValues changes the label
        // without firing one.
        if (fromUser) {
            fireToolUpdate((float) (progress + min), false);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public Float restoreInitial(Bundle state) {
        return (Float) state.getSerializable("initial");
    }

    @Override
    public Float restoreCurrent(Bundle state) {
        return (Float) state.getSerializable("current");
    }

    @Override
    public void onSave(Bundle state, Float current, Float initial) {
        state.putSerializable("current", current);
        state.putSerializable("initial", initial);
    }

    @Override
    protected Parcelable onSaveInstanceState() {

        Bundle saveState = new Bundle();
        // The parent's state is nested under "super", and onRestoreInstanceState must unwrap it
        // before passing it up.
        saveState.putParcelable("super", super.onSaveInstanceState());

        saveState.putInt("label-resid", labelResId);
        saveState.putInt("slider-min", min);

        return saveState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {

        Bundle restoreState = (Bundle) state;

        labelResId = restoreState.getInt("label-resid", -1);
        min = restoreState.getInt("slider-min", 0);

        super.onRestoreInstanceState(restoreState.getParcelable("super"));
    }
}
