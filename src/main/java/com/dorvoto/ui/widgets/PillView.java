/*
 * TextView with a pill-shaped background that changes colour while pressed. The constructor builds
 * two solid GradientDrawables and a StateListDrawable that chooses between them. onLayout sets the
 * corner radius of both to half the measured height.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.TextView;

import com.dorvoto.R;

public class PillView extends TextView {

    private GradientDrawable defaultBackground;
    private GradientDrawable pressedBackground;

    public PillView(Context context, AttributeSet attrs) {
        super(context, attrs);

        defaultBackground = createBackground(R.color.pill_background_default);
        pressedBackground = createBackground(R.color.pill_background_pressed);

        StateListDrawable stateListDrawable = new StateListDrawable();
        // StateListDrawable uses the first entry that matches, so the pressed entry must come
        // before the wildcard entry that matches every state.
        stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
        stateListDrawable.addState(StateSet.WILD_CARD, defaultBackground);

        // setBackground is available only from API 16; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(stateListDrawable);
        } else {
            setBackgroundDrawable(stateListDrawable);
        }
    }

    private GradientDrawable createBackground(int colorResId) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(getContext(), colorResId));

        return drawable;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Height is only known after layout. A 48 px pill gets a radius of 24, so its ends are
        // full half-circles.
        pressedBackground.setCornerRadius(getHeight() / 2);
        defaultBackground.setCornerRadius(getHeight() / 2);
    }
}
