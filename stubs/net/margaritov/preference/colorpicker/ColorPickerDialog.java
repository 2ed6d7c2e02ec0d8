// Stand-in for the colour picker dialog of android-ColorPickerPreference (not served by the
// registry), written from its callers: a hue bar, a brightness bar, a preview and an OK button
// that hands the picked colour to onColorChanged.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private final View preview;
    private final SeekBar hueBar;
    private final SeekBar valueBar;
    private final float saturation;
    private OnColorChangedListener listener;
    private int color;

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
        float[] hsv = new float[3];
        Color.colorToHSV(initialColor, hsv);
        // Saturation stays at the initial colour's value, or 1 if that is 0, and only hue and
        // brightness bars exist. The library's dialog picks saturation and value together on a
        // square, so a saturation can be chosen there but not in this stub.
        saturation = hsv[1] == 0 ? 1 : hsv[1];

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        preview.setBackgroundColor(initialColor);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        hueBar = new SeekBar(context);
        hueBar.setMax(360);
        hueBar.setProgress((int) hsv[0]);
        root.addView(hueBar);
        valueBar = new SeekBar(context);
        valueBar.setMax(100);
        valueBar.setProgress((int) (hsv[2] * 100));
        root.addView(valueBar);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(color);
                }
                dismiss();
            }
        });
        root.addView(ok);
        hueBar.setOnSeekBarChangeListener(this);
        valueBar.setOnSeekBarChangeListener(this);
        setContentView(root);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        color = Color.HSVToColor(new float[]{hueBar.getProgress(), saturation, valueBar.getProgress() / 100f});
        preview.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
