/*
 * A FrameLayout whose size keeps a height-to-width ratio read from the heightRatio attribute, 1.5
 * when unset. TransitionItem builds on it.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorvoto.R;

public class RatioFrameLayout extends FrameLayout {
    private float heightRatio;

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.HeightRatioLayout, 0, 0);
        heightRatio = array.getFloat(R.styleable.HeightRatioLayout_heightRatio, 1.5f);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A height spec of exactly 0 means UNSPECIFIED with no size, so height becomes width times
        // ratio (300 at 1.5 gives 450). Otherwise width becomes height divided by ratio (450 gives
        // 300).
        if (heightMeasureSpec == 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * heightRatio), MeasureSpec.EXACTLY);
        }
        else {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height / heightRatio), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Skips the relayout when the ratio is unchanged.
     */
    public void setLayoutHeightRatio(float heightRatio) {
        if (heightRatio != this.heightRatio) {
            this.heightRatio = heightRatio;
            requestLayout();
        }
    }
}
