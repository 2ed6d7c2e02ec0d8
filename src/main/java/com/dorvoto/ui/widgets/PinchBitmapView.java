/*
 * Shows a bitmap in an ImageView that can be panned, pinch-zoomed and optionally rotated, with all
 * sizes and points measured in a "full" size that can differ from the bitmap's pixel size. A base
 * matrix maps coordinates centred on the picture to view coordinates, and applyMatrix turns it
 * into the ImageView matrix by adding the re-centring and the pixel-to-full scale. Layout and
 * setBitmap fit the picture into the padded view. Touch moves rebuild the base matrix from two
 * tracked points, and lifting the fingers reports the zoom direction and may animate back to the
 * fit. While the view is dragging, its parent is asked not to intercept touches.
 */
package com.dorvoto.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.dorvoto.R;

import java.util.Objects;

/**
 * Nothing is drawn or handled until setBitmap supplies a bitmap; before that, onTouchEvent returns
 * false so the parent gets the whole gesture.
 */
public class PinchBitmapView extends ImageView {

    /**
     * Holds x0, y0, x1, y1 of the two tracked points for the current move event; startPoints holds
     * the same layout at the anchor of the gesture.
     */
    private float[] currentPoints = new float[4];
    private boolean dragWhenZoomOnly;
    private float[] startPoints = new float[4];
    private int centerX;
    private int centerY;
    /**
     * The transform applied since the anchor was last set; each move removes it from baseMatrix
     * and applies a new one.
     */
    private Matrix pointMatrix = new Matrix();
    /**
     * Maps picture-centred full-size coordinates to view pixels, so (0,0) lands where the
     * picture's centre is drawn.
     */
    private Matrix baseMatrix = new Matrix();
    private Matrix inverseMatrix = new Matrix();
    /**
     * -1 means no anchor yet, which forces the next move to capture startPoints.
     */
    private int pointerCount = -1;
    /**
     * -1 makes the first onLayout always call fitToView, since no real width equals it.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    private boolean canScaleDown = true;
    private InnerDragListener innerDragListener;
    private boolean gestureActive;
    private Rect bitmapRect;
    private Bitmap bitmap;
    private String modifiedId;
    /**
     * Logical size used for fitting and point conversion; the bitmap may have fewer pixels and is
     * stretched to this size.
     */
    private int fullWidth;
    private int fullHeight;
    private String bitmapId;
    private float horizontalPadding;
    private float verticalPadding;
    private float fitScale;
    private boolean innerDraggingEnabled = false;
    private boolean rotationEnabled;
    /**
     * Scratch array shared by currentScale, onSaveInstanceState and the touch-up path, so its
     * contents are only valid right after a getValues call.
     */
    private float[] matrixValues = new float[9];

    public PinchBitmapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.PinchBitmapView, 0, 0);
        // Dimensions are truncated to whole pixels before being stored as floats.
        horizontalPadding = (int) a.getDimension(R.styleable.PinchBitmapView_horizontalPadding, 0);
        verticalPadding = (int) a.getDimension(R.styleable.PinchBitmapView_verticalPadding, 0);
        a.recycle();

        // MATRIX scale type is needed so ImageView draws with the matrix passed to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Takes the smaller ratio so the whole picture fits, for example a 1000x600 area and a
     * 2000x1000 picture give min(0.5, 0.6) = 0.5.
     */
    private static float computeFitScale(int screenWidth, int screenHeight, int containerWidth, int containerHeight) {
        return Math.min((float) screenWidth / (float) containerWidth, (float) screenHeight / (float) containerHeight);
    }

    /**
     * Reports -1 when zoomed out past the fit, 1 when zoomed in, and 0 only when the scale equals
     * fitScale exactly.
     */
    private void notifyScrollDirection() {
        if (innerDragListener != null) {
            int direction;

            float scaleX = currentScale();
            float diff = scaleX - fitScale;

            if (diff < 0) {
                direction = -1;
            } else if (diff > 0) {
                direction = 1;
            } else {
                innerDragListener.onDirectionChanged(0);
                return;
            }
            innerDragListener.onDirectionChanged(direction);
        }
    }

    private void fitToView(int viewWidth, int viewHeight, boolean animate) {
        // Returning before the sizes are stored keeps viewWidth at its old value, so a later
        // onLayout tries the fit again.
        if (viewWidth == 0 || viewHeight == 0) return;
        if (bitmap == null) return;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        baseMatrix.reset();
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        // Translating to the centre and then scaling about that centre maps the picture centre to
        // the view centre with fitScale applied.
        baseMatrix.postTranslate(centerX, centerY);

        int availableWidth = (int) (viewWidth - horizontalPadding * 2);
        int availableHeight = (int) (viewHeight - verticalPadding * 2);

        fitScale = computeFitScale(availableWidth, availableHeight, getFullWidth(), getFullHeight());

        baseMatrix.postScale(fitScale, fitScale, centerX, centerY);

        applyMatrix(baseMatrix);

        invalidate();
    }

    /**
     * Uses the first and last pointer. A single finger is widened to two points 2 px apart, so
     * setPolyToPoly gets distinct points and both move together, giving a pure translation.
     */
    private static float[] extractPointers(MotionEvent event, float[] points, int pointerCount, boolean aspectLocked) {
        points[0] = event.getX(0);
        points[1] = event.getY(0);
        points[2] = event.getX(pointerCount - 1);
        points[3] = event.getY(pointerCount - 1);
        if (pointerCount == 1) {
            points[0] -= 1;
            points[2] += 1;
        }
        if (!aspectLocked) {
            // Lay both points on a horizontal line through their midpoint so no rotation is applied
            float dx = points[2] - points[0];
            float dy = points[3] - points[1];
            // Half the distance between the fingers; for example points (0,0) and (6,8) give dist
            // 5 and centre (3,4), so they become (-2,4) and (8,4).
            float dist = (float) Math.sqrt(dx * dx + dy * dy) / 2;
            float centerX = points[0] + (dx) / 2;
            float centerY = points[1] + (dy) / 2;
            points[0] = centerX - dist;
            points[2] = centerX + dist;
            points[1] = centerY;
            points[3] = centerY;
        }
        return points;
    }

    /**
     * Rebuilds the same draw matrix fitToView would produce and animates to it instead of jumping.
     */
    protected void snapToFit() {
        Matrix newMatrix = new Matrix();

        newMatrix.preTranslate(-getFullWidth() / 2, -getFullHeight() / 2);
        newMatrix.postTranslate(centerX, centerY);
        newMatrix.postScale(fitScale, fitScale, centerX, centerY);

        animateDrawMatrix(newMatrix);
    }

    /**
     * Interpolates each of the nine matrix values linearly from the current draw matrix to
     * endMatrix over 200 ms, with deceleration.
     */
    public void animateDrawMatrix(final Matrix endMatrix) {
        final float vals1[] = new float[9];
        final float vals2[] = new float[9];
        final float vals3[] = new float[9];
        getDrawMatrix().getValues(vals1);
        endMatrix.getValues(vals2);

        final Matrix tempMatrix = new Matrix();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                for (int i = 0; i < 9; i++) {
                    vals3[i] = vals1[i] + (vals2[i] - vals1[i]) * value;
                }
                tempMatrix.setValues(vals3);
                setDrawMatrix(tempMatrix);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Setting the exact end matrix avoids leaving the view at the last interpolated
                // frame.
                setDrawMatrix(endMatrix);
                setInnerDraggingEnabled(false);
                notifyScrollDirection();
            }
        });

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(200L);
        animator.start();
    }

    protected boolean isDragWhenZoomOnly() {
        return dragWhenZoomOnly;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns a new matrix that maps full-size picture coordinates to view pixels; changing it
     * does not affect the view.
     */
    public Matrix getDrawMatrix() {
        Matrix baseMatrix = new Matrix(this.baseMatrix);
        baseMatrix.preTranslate(-getFullWidth() / 2f, -getFullHeight() / 2f);
        return baseMatrix;
    }

    public int getFullHeight() {
        return fullHeight;
    }

    public int getFullWidth() {
        return fullWidth;
    }

    public boolean isInnerDraggingEnabled() {
        return innerDraggingEnabled;
    }

    public boolean isZoomedIn() {
        return currentScale() > fitScale;
    }

    /**
     * The length of the first column, so a turned picture keeps its zoom.
     */
    private float currentScale() {
        baseMatrix.getValues(matrixValues);
        return (float) Math.hypot(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MSKEW_Y]);
    }

    /**
     * Converts full-size x,y pairs to view pixels in place, so the array length must be even. For
     * example, a 500 px wide bitmap with fullWidth 2000 scales (1000,400) to (250,100) before the
     * image matrix maps it. Without a bitmap the points stay unchanged.
     */
    public void bitmapToViewPoints(float[] points) {
        if (bitmap == null) {
            return;
        }
        float scale = (float) bitmap.getWidth() / (float) fullWidth;

        for (int i = 0; i < points.length; i += 2) {
            points[i + 0] *= scale;
            points[i + 1] *= scale;
        }
        getImageMatrix().mapPoints(points);
    }

    /**
     * Reverse of bitmapToViewPoints: it unmaps view pixels through the inverted image matrix, then
     * divides by the pixel ratio to give full-size coordinates. The width ratio is used for both
     * axes.
     */
    public void viewToBitmapPoints(float[] src) {
        if (bitmap == null) {
            return;
        }
        getImageMatrix().invert(inverseMatrix);
        inverseMatrix.mapPoints(src);
        float scale = (float) bitmap.getWidth() / (float) fullWidth;
        for (int i = 0; i < src.length; i += 2) {
            src[i + 0] /= scale;
            src[i + 1] /= scale;
        }
    }

    /**
     * Composes base, then the shift by half the full size, then a per-axis scale from bitmap
     * pixels to full size; for example a 500x250 bitmap with a 2000x1000 full size is scaled by 4
     * on each axis.
     */
    protected void applyMatrix(Matrix base) {
        if (bitmap == null) {
            return;
        }
        Matrix drawMatrix = new Matrix(base);
        drawMatrix.preTranslate(-getFullWidth() / 2f, -getFullHeight() / 2f);
        drawMatrix.preScale((float) getFullWidth() / (float) bitmap.getWidth(), (float) getFullHeight() / (float) bitmap.getHeight());
        super.setImageMatrix(drawMatrix);
        invalidate();
    }

    public void setBitmap(Bitmap newBitmap, int demandingWidth, int demandingHeight, String id) {
        fullWidth = demandingWidth;
        fullHeight = demandingHeight;
        // The same id keeps the current zoom and pan and only recomputes the pixel scale; a new id
        // refits the picture.
        boolean matchingIds = Objects.equals(bitmapId, id);
        bitmapId = id;
        bitmap = newBitmap;

        if (matchingIds) {
            applyMatrix(baseMatrix);
        } else {
            // Before layout getWidth() is 0, so fitToView returns early and onLayout performs the
            // fit later.
            fitToView(getWidth(), getHeight(), false);
        }
        setImageBitmap(newBitmap);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Refits only when the size differs from the last successful fit, so ordinary relayouts
        // keep the user's zoom.
        if (getWidth() != viewWidth || getHeight() != viewHeight) {
            fitToView(getWidth(), getHeight(), true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState, with the same keys.
        Bundle bundle = (Bundle) state;
        Parcelable superState = bundle.getParcelable("super");
        super.onRestoreInstanceState(superState);
        centerX = bundle.getInt("centerX");
        centerY = bundle.getInt("centerY");
        float[] floats2 = bundle.getFloatArray("vals");
        bitmapRect = bundle.getParcelable("bitmapRect");
        modifiedId = bundle.getString("modifiedId");
        // Only baseMatrix and the centre are restored; the fit scale and sizes come from the next
        // fit and setBitmap.
        baseMatrix.setValues(floats2);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        baseMatrix.getValues(matrixValues);
        bundle.putFloatArray("vals", matrixValues);

        bundle.putInt("centerX", centerX);
        bundle.putInt("centerY", centerY);
        bundle.putParcelable("bitmapRect", bitmapRect);
        bundle.putString("modifiedId", modifiedId);

        return bundle;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;

        int action = event.getActionMasked();
        switch (action) {
            // A second finger always enables dragging so a pinch works even at the fit scale.
            case MotionEvent.ACTION_POINTER_DOWN:
                setInnerDraggingEnabled(true);
                break;
            case MotionEvent.ACTION_DOWN:
                // With dragWhenZoomOnly set, a one-finger touch at or below the fit scale leaves
                // dragging off, so the parent can take the gesture.
                setInnerDraggingEnabled(!dragWhenZoomOnly || isZoomedIn());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isInnerDraggingEnabled()) return true;
                switch (event.getPointerCount()) {
                    // The only branch, taken for any pointer count.
                    default:
                        if (!gestureActive && innerDragListener != null) {
                            innerDragListener.onDragStarted();
                        }
                        gestureActive = true;
                        // When fingers are added or lifted the anchor resets to the current state,
                        // so the picture does not jump to a new finger layout.
                        if (event.getPointerCount() != pointerCount) {
                            pointerCount = event.getPointerCount();
                            extractPointers(event, startPoints, pointerCount, rotationEnabled);
                            pointMatrix.reset();
                        }
                        // Undoing the previous pointMatrix and applying the new one keeps
                        // baseMatrix relative to the anchor, not accumulating every move.
                        pointMatrix.invert(inverseMatrix);
                        baseMatrix.postConcat(inverseMatrix);
                        extractPointers(event, currentPoints, pointerCount, rotationEnabled);
                        pointMatrix.setPolyToPoly(startPoints, 0, currentPoints, 0, 2);
                        baseMatrix.postConcat(pointMatrix);
                        modifiedId = bitmapId;
                        applyMatrix(baseMatrix);
                        invalidate();
                        break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A touch that started no drag is a tap.
                if (action == MotionEvent.ACTION_UP && !gestureActive) performClick();
                // Resetting here lets the next gesture call onDragStarted again.
                gestureActive = false;
                baseMatrix.getValues(matrixValues);
                notifyScrollDirection();
                setInnerDraggingEnabled(!dragWhenZoomOnly || isZoomedIn());

                // Reads the raw X scale captured above, and snaps back to the fit when it is below
                // fitScale and scaling down is not allowed.
                if (!canScaleDown && matrixValues[0] < fitScale) {
                    snapToFit();
                }
                // Clears the anchor so the next gesture captures fresh start points.
                pointerCount = -1;
                invalidate();
                return true;
            default:
                invalidate();
                return true;
        }
        return true;
    }

    public void setCanScaleDown(boolean b) {
        canScaleDown = b;
    }

    public void setDragWhenZoomOnly(boolean dragWhenZoomOnly) {
        this.dragWhenZoomOnly = dragWhenZoomOnly;
    }

    /**
     * Inverse of getDrawMatrix: the half-size shift is undone, so the result can become
     * baseMatrix.
     */
    public void setDrawMatrix(Matrix matrix) {
        Matrix matrix1 = new Matrix(matrix);
        matrix1.preTranslate(getFullWidth() / 2f, getFullHeight() / 2f);
        baseMatrix = new Matrix(matrix1);
        applyMatrix(baseMatrix);
    }

    public void setInnerDraggingEnabled(boolean innerDraggingEnabled) {
        // A snap-back can end after the view has left its parent.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(innerDraggingEnabled);
        if (this.innerDraggingEnabled != innerDraggingEnabled) {
            this.innerDraggingEnabled = innerDraggingEnabled;
            if (innerDragListener != null) {
                innerDragListener.onInnerDraggingChanged(innerDraggingEnabled);
            }
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        super.setOnClickListener(l);
    }

    public void setOnInnerDragListener(InnerDragListener listener) {
        this.innerDragListener = listener;
    }

    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    /**
     * onDirectionChanged receives -1, 0 or 1 as computed by notifyScrollDirection.
     */
    public interface InnerDragListener {
        void onDirectionChanged(int direction);
        void onInnerDraggingChanged(boolean innerDraggingEnabled);
        void onDragStarted();
    }
}
