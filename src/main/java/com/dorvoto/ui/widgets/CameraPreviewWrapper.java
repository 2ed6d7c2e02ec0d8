/*
 * Lays out every child at the camera's optimal preview size, scaled up until it covers this view
 * and centred, so any overflow falls equally past opposite edges and the picture keeps its shape;
 * until a controller is set, the plain FrameLayout layout is used.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.canvas.CameraController;

/**
 * Gives its child the shape of the camera's preview, scaled to cover this view and centred, so
 * the picture fills the screen without being stretched.
 */
public class CameraPreviewWrapper extends FrameLayout {

    private CameraController controller;

    public CameraPreviewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraController(CameraController controller) {
        this.controller = controller;
        // The child's shape depends on the controller's preview size, so a new layout pass is
        // requested; without it the children would keep their old layout until something else
        // triggers one.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (controller == null) {
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        int w = right - left;
        int h = bottom - top;
        Camera.Size size = controller.getOptimalPreviewSize();
        // Using max rather than min makes the child cover the view instead of fitting inside it.
        // For a 1080x1920 view and a 480x640 size, the scale is max(2.25, 3.0) = 3.0, giving a
        // 1440x1920 child at left -180, top 0.
        float scale = Math.max(w / (float) size.width, h / (float) size.height);
        int childW = Math.round(size.width * scale);
        int childH = Math.round(size.height * scale);
        int childLeft = (w - childW) / 2;
        int childTop = (h - childH) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is measured exactly to the scaled size before being laid out, so its
            // measured size matches the bounds it is given.
            child.measure(MeasureSpec.makeMeasureSpec(childW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childH, MeasureSpec.EXACTLY));
            child.layout(childLeft, childTop, childLeft + childW, childTop + childH);
        }
    }
}
