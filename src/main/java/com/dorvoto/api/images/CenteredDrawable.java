package com.dorvoto.api.images;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

/**
 * Draws a drawable resource at its own size in the middle of whatever bounds it is given, so a
 * small placeholder icon does not stretch over a large image view.
 */
public class CenteredDrawable extends Drawable {
    private final Drawable drawable;

    public CenteredDrawable(Context context, int drawableRes) {
        drawable = ContextCompat.getDrawable(context, drawableRes);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        int left = bounds.centerX() - drawable.getIntrinsicWidth() / 2;
        int top = bounds.centerY() - drawable.getIntrinsicHeight() / 2;
        drawable.setBounds(left, top, left + drawable.getIntrinsicWidth(), top + drawable.getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
