package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

/**
 * Dims everything but a window of the device frame's shape, fitted and centred inside this view.
 * The window is what a photo or image is cropped to.
 */
public class CropFrameView extends View {

    private DeviceFrame frame;
    private Orientation orientation;
    private final Rect window = new Rect();
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int inset;

    public CropFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        inset = (int) (24 * density);
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(0xffffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
    }

    public void setFrame(DeviceFrame frame, Orientation orientation) {
        this.frame = frame;
        this.orientation = orientation;
        updateWindow();
        invalidate();
    }

    private void updateWindow() {
        if (frame == null) {
            window.setEmpty();
        } else {
            frame.fitInside(getPaddingLeft() + inset, getPaddingTop() + inset,
                    getWidth() - getPaddingLeft() - getPaddingRight() - 2 * inset,
                    getHeight() - getPaddingTop() - getPaddingBottom() - 2 * inset,
                    window, orientation);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (window.isEmpty()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, window.top, shadePaint);
        canvas.drawRect(0, window.bottom, w, h, shadePaint);
        canvas.drawRect(0, window.top, window.left, window.bottom, shadePaint);
        canvas.drawRect(window.right, window.top, w, window.bottom, shadePaint);
        canvas.drawRect(window, borderPaint);
    }

    /**
     * The window's corners, top-left, top-right, bottom-right, bottom-left, as x,y pairs in the
     * coordinates of the target view.
     */
    public float[] getPointsFor(View target) {
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        target.getLocationInWindow(theirs);
        float dx = mine[0] - theirs[0];
        float dy = mine[1] - theirs[1];
        return new float[]{
                window.left + dx, window.top + dy,
                window.right + dx, window.top + dy,
                window.right + dx, window.bottom + dy,
                window.left + dx, window.bottom + dy};
    }

    /**
     * The window's corners in the camera's own preview pixels. The corners are first taken in the
     * preview view and scaled to the preview as shown, then turned back by the display orientation
     * (the clockwise degrees the camera image is rotated to be shown), since the camera's pictures
     * are not rotated.
     */
    public float[] getCropPoints(View preview, int displayOrientation, float scaleX, float scaleY) {
        float[] points = getPointsFor(preview);
        float shownWidth = preview.getWidth() * scaleX;
        float shownHeight = preview.getHeight() * scaleY;
        for (int i = 0; i < points.length; i += 2) {
            float x = points[i] * scaleX;
            float y = points[i + 1] * scaleY;
            switch (displayOrientation) {
                case 90:
                    points[i] = y;
                    points[i + 1] = shownWidth - x;
                    break;
                case 180:
                    points[i] = shownWidth - x;
                    points[i + 1] = shownHeight - y;
                    break;
                case 270:
                    points[i] = shownHeight - y;
                    points[i + 1] = x;
                    break;
                default:
                    points[i] = x;
                    points[i + 1] = y;
                    break;
            }
        }
        return points;
    }
}
