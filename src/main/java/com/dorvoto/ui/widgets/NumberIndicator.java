/*
 * Badge TextView that, on every layout, sets white text and a blue rounded-rectangle background.
 * The corner radius is half its current height, so it renders as a pill, or as a circle when it is
 * square.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dorvoto.R;

import java.util.Arrays;

public class NumberIndicator extends TextView{

    public NumberIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        setTextColor(ContextCompat.getColor(getContext(), R.color.white));

        // Eight values give the x and y radius of each of the four corners. A 40 px tall badge
        // gets a radius of 20 on every corner.
        final int radius = getHeight() / 2;
        float[] outerRadius = new float[8];
        Arrays.fill(outerRadius, radius);

        // Null inner and inset arguments give a solid shape with no hole.
        RoundRectShape rr = new RoundRectShape(outerRadius, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);

        drawable.getPaint().setColor(ContextCompat.getColor(getContext(), R.color.app_blue));

        setBackgroundDrawable(drawable);
    }
}
