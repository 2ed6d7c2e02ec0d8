package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RotateableImageView extends ImageView {
    private boolean laidOut;
    private Matrix drawMatrix = new Matrix();
    private float imageRotation;

    public RotateableImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    private void applyRotation(int width, int height, float rotationDegrees) {
        Drawable drawable;

        // Before the first layout the view has no size, so the matrix would center the image at
        // 0,0.
        if (!laidOut) return;
        drawable = getDrawable();
        if (drawable == null) return;
        Matrix matrix = drawMatrix;

        // These translations are necessary to compensate axis of rotation translation
        matrix.setTranslate(-drawable.getIntrinsicWidth() / 2f, -drawable.getIntrinsicHeight() / 2f);

        // Rotate around axis of rotation which is now in zero point. Thus no need to adjust rotation parameters!
        matrix.postRotate(rotationDegrees, 0, 0);
        // Set axis of rotation at the center of image slot
        matrix.postTranslate(width / 2f, height / 2f);
        setImageMatrix(matrix);
    }

    protected boolean setFrame(int frameLeft, int frameTop, int frameRight, int frameBottom) {
        final boolean changed = super.setFrame(frameLeft, frameTop, frameRight, frameBottom);

        // Applies the rotation again only when the size actually changed; this is also the first
        // point where the view has a size.
        if (changed) {
            laidOut = true;
            applyRotation(frameRight - frameLeft, frameBottom - frameTop, imageRotation);
        }

        return changed;
    }

    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable has a different intrinsic size, so the centering must be recomputed.
        applyRotation(getWidth(), getHeight(), imageRotation);
    }

    public void setImageRotation(float rotationDegrees) {
        imageRotation = rotationDegrees;
        applyRotation(getWidth(), getHeight(), rotationDegrees);
    }
}
