package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.util.CanvasConfig;
import com.dorvoto.canvas.util.Pool;

public class CanvasControls {

    /**
     * tl is Top-Left...etc....bl is Bottom Left down through the cardinal
     * compass points.
     *
     */
    private static final int SCALE_TL = 0,
            SCALE_TR = 2,
            SCALE_BR = 4,
            SCALE_BL = 6,
            SCALE_TC = 8,
            SCALE_RC = 10,
            SCALE_BC = 12,
            SCALE_LC = 14,
            ROTATE = 16,
            CENTER = 18,
    // corners must be 4 x 2 length
    CORNER_LENGTH = 8,
            // anchors must be 10 + corners length
            ANCHOR_LENGTH = 18,
            // inner corners: the element's own rectangle without the stroke
            INNER_TL = 20,
            INNER_TR = 22,
            INNER_BR = 24,
            INNER_BL = 26;

    private final Matrix startDrawMatrix = new Matrix();
    private final Matrix startParentMatrixInv = new Matrix();
    private final float dimenControlRadius;
    private final float dimenControlSlop;
    private final float dimenRotateDistance;
    /**
     * Point arrays hold x,y pairs: outer corners at 0–7, edge centres at 8–15, the rotate handle
     * at 16, the centre at 18 and inner corners at 20–27, 28 values in all.
     */
    private final float[] startControlPoints = new float[INNER_BL + 2];
    private final float[] ctrlPts = new float[INNER_BL + 2];
    private CanvasConfig config;
    private DragAction current;
    private CanvasElement element;
    private boolean isDirty;
    private boolean movePending;
    private double startAngle;
    private double startHeight;
    private double startWidth;
    private CanvasControlsListener listener;
    private Matrix viewMatrix = new Matrix();
    private RectF dirtyRect = new RectF();
    private boolean rotationEnabled = true;
    private RectF temp = new RectF();

    public CanvasControls(Context context, CanvasConfig config) {
        // Sizes are in dp. At density 2 the handle radius is 10 px, the touch slop 40 px and the
        // rotate distance 80 px.
        float density = context.getResources().getDisplayMetrics().density;
        this.dimenControlRadius = 5 * density;
        this.dimenControlSlop = 20 * density;
        this.dimenRotateDistance = 40 * density;
        this.config = config;
    }


    /**
     * transform the element with a matrix that morphs the startPoints to the given endPoints
     *
     * @param startPoints
     * @param endPoints
     */
    private void applyPointsToElement(float[] startPoints, float[] endPoints) {
        Matrix inverseViewMatrix = Pool.matrix(viewMatrix);
        inverseViewMatrix.invert(inverseViewMatrix);

        Matrix finalMatrix = Pool.matrix(startDrawMatrix);
        finalMatrix.postConcat(viewMatrix);

        Matrix mat = Pool.matrix();
        // Only three inner corners are matched, starting at INNER_TL (value 20): top left, top
        // right and bottom right. Three point pairs fix an affine mapping, and the bottom left
        // corner follows from them.
        mat.setPolyToPoly(startPoints, 20, endPoints, 20, 3);

        float[] scraps = Pool.floatArray9();
        mat.getValues(scraps);

        boolean is2dTransform = scraps[Matrix.MPERSP_0] != 0
                || scraps[Matrix.MPERSP_1] != 0
                || scraps[Matrix.MPERSP_2] != 1;

        // This branch rebuilds the change in five steps: move the start centre to the origin, undo
        // the start angle, scale, apply the new angle, move to the new centre. For example, a
        // start width of 100 and a new width of 150 give scaleWidth 1.5. A start width or height
        // of zero divides to infinity or NaN rather than throwing.
        if (is2dTransform) {
            /*
             * must get the same values from here, Rotation in this method us always in degrees
             */

            double newAngle = calculateRotation(endPoints);
            double newWidth = calculateWidth(newAngle, endPoints);
            double newHeight = calculateHeight(newAngle, endPoints);

            double scaleWidth = newWidth / startWidth;
            double scaleHeight = newHeight / startHeight;

            mat.reset();
            mat.postTranslate(-startPoints[CENTER], -startPoints[CENTER + 1]);
            mat.postRotate((float) -startAngle);
            mat.postScale((float) scaleWidth, (float) scaleHeight);

            mat.postRotate((float) newAngle);
            mat.postTranslate(endPoints[CENTER], endPoints[CENTER + 1]);
        }
        // The order matters. The chain runs from element space to screen through the start draw
        // matrix and the view matrix, applies the screen-space change, leaves the view, then moves
        // into the parent's space. The element matrix is always rebuilt from the start draw matrix
        // captured in init, not stacked onto the previous move.
        finalMatrix.postConcat(mat);

        finalMatrix.postConcat(inverseViewMatrix);
        finalMatrix.postConcat(startParentMatrixInv);
        element.setMatrix(finalMatrix);
        Pool.recycle(scraps);
        Pool.recycle(mat);
        Pool.recycle(finalMatrix);
        Pool.recycle(inverseViewMatrix);
    }

    /**
     * Returns the height of a rectangle formed by the inner corner points.
     * <p/>
     * Points must be ordered to make a rectangles.
     * <p/>
     * Rotates the points back to 0 and calculates the distance between two points.
     * <p/>
     * This only works when Rectangular points are transformed to different locations but retain the air of parallel lines.
     * <p/>
     * The rotation used is calculated with {@code #calculateRotation(float[])}
     *
     * @param rotation the rotation of the returned points
     * @param points   a rectangular shape of points
     * @return the vertical distance between the top left and bottom left inner points
     */
    public static double calculateHeight(double rotation, float[] points) {
        // The inner corners are turned back about the centre. The result is bottom left y minus
        // top left y, which goes negative when the box is flipped. Corners at (0,0), (100,0),
        // (100,50), (0,50) with rotation 0 give 50.
        Matrix mapper = Pool.matrix();
        mapper.setRotate(-(float) rotation, points[CENTER], points[CENTER + 1]);
        float[] resMap = Pool.floatArray8();
        System.arraycopy(points, INNER_TL, resMap, 0, 8);
        mapper.mapPoints(resMap);
        Pool.recycle(resMap);
        Pool.recycle(mapper);
        return resMap[7] - resMap[1];
    }

    /**
     * Returns the rotation in degrees from zero of a rectangle formed by the points.<br/>
     * <p/>
     * Calculation is relative to a vertical vector of 0 degrees.<br/>
     * <p/>
     * Calculation is based on the top left and bottom left corner points.
     *
     * @param points rectangular points
     * @return the rotation angle of the line between the bottom left and top left corners in degrees
     */
    private static double calculateRotation(float[] points) {
        // This uses the outer top left and bottom left corners. TL (0,0) and BL (0,50) give
        // atan2(50, 0) = 90°, so -90 + 90 = 0. Turned 90° clockwise on screen, BL sits at (-50,0),
        // giving atan2(0, 50) = 0 and a result of 90, the same sign Matrix.setRotate uses.
        return -Math.toDegrees((float) Math
                .atan2(
                        points[SCALE_BL + 1] - points[SCALE_TL + 1],
                        points[SCALE_TL + 0] - points[SCALE_BL + 0]
                )) + 90;
    }

    /**
     * Returns the width of a rectangle formed by the four inner corner points.
     * <p/>
     * Points must be ordered to make a rectangles.
     * <p/>
     * Rotates the points back to 0 and calculates the distance between two points.
     * <p/>
     * This only works when Rectangular points are transformed to different locations but retain the air of parallel lines.
     * <p/>
     * The rotation used is calculated with {@code #calculateRotation(float[])}
     *
     * @param rotation the rotation of the returned points
     * @param points   a rectangular shape of points
     * @return the distance between the first and second point assuming it is the top / left
     */
    public static double calculateWidth(double rotation, float[] points) {
        // The result is top right x minus top left x after turning back, so the same corners give
        // 100.
        Matrix mapper = Pool.matrix();
        mapper.setRotate(-(float) rotation, points[CENTER], points[CENTER + 1]);
        float[] resMap = Pool.floatArray8();
        System.arraycopy(points, INNER_TL, resMap, 0, 8);
        mapper.mapPoints(resMap);
        Pool.recycle(mapper);
        Pool.recycle(resMap);
        return resMap[2] - resMap[0];
    }

    /**
     * Returns the true if the point is inside the shape defined by points.<br/>
     * <p/>
     * Points are {@code float[]{ x, y, x, y ...}}<br/>
     * if the point count is 0 or negative this method will return false.<br/>
     *
     * @param polyPoints the collection of points that define a closed shape - must have length of at least 8 ( 4 x 2 )
     * @param pointCount the number of values to test in the point array
     * @param x          x of the point under test
     * @param y          y of the point under test
     * @return true if the point lies inside the polygon
     */
    private static boolean contains(float[] polyPoints, int pointCount, float x, float y) {
        // This is an even-odd crossing test. Each edge from the previous vertex u to vertex i that
        // straddles y and crosses to the right of x flips the parity. pointCount counts array
        // values, so 8 means four vertices. Zero or negative counts skip the loop and return
        // false, and an odd count drops its last value. The straddle check keeps the denominator
        // non-zero.
        int i, iMin, iEnd;
        float sum = 0;
        i = 0;
        iMin = pointCount / 2;
        iEnd = iMin - 1;
        // u starts at the last vertex so that the closing edge back to the first vertex is tested.
        for (int u = iEnd; i < iMin; u = i++) {
            int idx = i * 2;
            int pdx = u * 2;
            if ((polyPoints[idx + 1] > y) != (polyPoints[pdx + 1] > y)) {
                if (x < (polyPoints[pdx] - polyPoints[idx])
                        * (y - polyPoints[idx + 1])
                        / (polyPoints[pdx + 1] - polyPoints[idx + 1])
                        + polyPoints[idx]) {
                    sum++;
                }
            }
        }
        return sum % 2 == 1;
    }

    /**
     * return the absolute value of d, negated if flip = true
     *
     * @param d    float value to be sign flipped
     * @param flip true flips the sign
     * @return the value with the requested sign
     */
    private static final float setSign(float d, boolean flip) {
        return flip ? -Math.abs(d) : Math.abs(d);
    }

    /**
     * Derives the edge centre, centre and rotate handle points from the four corners.
     *
     * @param allPoints the control points, with the corners as xy pairs clockwise from the top left
     */
    private void updateCtrlPoints(float[] allPoints) {

        // Marking dirty before and after the edit makes the dirty rect cover both the old and the
        // new handle positions.
        setDirty();

        allPoints[SCALE_TC + 0] = allPoints[SCALE_TL + 0] + (allPoints[SCALE_TR + 0] - allPoints[SCALE_TL + 0]) / 2;
        allPoints[SCALE_TC + 1] = allPoints[SCALE_TL + 1] + (allPoints[SCALE_TR + 1] - allPoints[SCALE_TL + 1]) / 2;

        allPoints[SCALE_RC + 0] = allPoints[SCALE_TR + 0] + (allPoints[SCALE_BR + 0] - allPoints[SCALE_TR + 0]) / 2;
        allPoints[SCALE_RC + 1] = allPoints[SCALE_TR + 1] + (allPoints[SCALE_BR + 1] - allPoints[SCALE_TR + 1]) / 2;

        allPoints[SCALE_BC + 0] = allPoints[SCALE_BR + 0] + (allPoints[SCALE_BL + 0] - allPoints[SCALE_BR + 0]) / 2;
        allPoints[SCALE_BC + 1] = allPoints[SCALE_BR + 1] + (allPoints[SCALE_BL + 1] - allPoints[SCALE_BR + 1]) / 2;

        allPoints[SCALE_LC + 0] = allPoints[SCALE_BL + 0] + (allPoints[SCALE_TL + 0] - allPoints[SCALE_BL + 0]) / 2;
        allPoints[SCALE_LC + 1] = allPoints[SCALE_BL + 1] + (allPoints[SCALE_TL + 1] - allPoints[SCALE_BL + 1]) / 2;

        allPoints[CENTER + 0] = 0;
        allPoints[CENTER + 1] = 0;

        // The centre is the mean of the four outer corners. i advances twice per pass, once for x
        // and once for y.
        for (int i = 0; i < CORNER_LENGTH; i++) {
            allPoints[CENTER + 0] += allPoints[i];
            allPoints[CENTER + 1] += allPoints[++i];
        }
        allPoints[CENTER + 0] /= 4;
        allPoints[CENTER + 1] /= 4;

        // extend the line from the bottom centre control through the top centre control by the rotate distance

        float length = (float) Math.hypot(allPoints[SCALE_BC] - allPoints[SCALE_TC], allPoints[SCALE_BC + 1] - allPoints[SCALE_TC + 1]);
        // ROTATE = TC + ratio * (BC - TC) with a negative ratio, which places the handle
        // dimenRotateDistance beyond the top centre, away from the bottom centre. TC (50,0), BC
        // (50,100) and a distance of 40 give a ratio of -0.4 and a handle at (50,-40). A zero
        // height makes length 0 and the handle coordinates non-finite.
        float ratio = (-dimenRotateDistance) / length;
        float invRatio = 1 - ratio;

        float xFinal = allPoints[SCALE_BC] * (ratio);
        float xStart = allPoints[SCALE_TC] * invRatio;

        allPoints[ROTATE] = xFinal + xStart;

        float yFinal = allPoints[SCALE_BC + 1] * (ratio);
        float yStart = allPoints[SCALE_TC + 1] * invRatio;

        allPoints[ROTATE + 1] = yFinal + yStart;

        setDirty();
    }


    public void draw(Canvas canvas) {
        if (element != null) {
            Paint paint = movePending
                    ? config.getPaintControlsActive()
                    : config.getPaintControlsDefault();


            // corner, edge centre and rotate handles
            for (int i = 0; i < ANCHOR_LENGTH; i += 2) {
                float cx = ctrlPts[i];
                float cy = ctrlPts[i + 1];
                // The rotate handle is hidden when rotation is disabled. The loop stops before
                // CENTER, so the centre is never drawn.
                if (rotationEnabled || i != ROTATE) {
                    canvas.drawCircle(cx, cy, dimenControlRadius, paint);
                }
            }


            canvas.drawLine(ctrlPts[0], ctrlPts[1], ctrlPts[2], ctrlPts[3], paint);
            canvas.drawLine(ctrlPts[2], ctrlPts[3], ctrlPts[4], ctrlPts[5], paint);
            canvas.drawLine(ctrlPts[4], ctrlPts[5], ctrlPts[6], ctrlPts[7], paint);
            canvas.drawLine(ctrlPts[6], ctrlPts[7], ctrlPts[0], ctrlPts[1], paint);

            if (rotationEnabled) {
                // This draws the stalk from the top centre handle to the rotate handle.
                canvas.drawLine(ctrlPts[8], ctrlPts[9], ctrlPts[16], ctrlPts[17], paint);
            }
        }
    }

    public RectF getDirtyRect() {
        return dirtyRect;
    }

    boolean handleCancel(float x, float y) {
        // The listener is told the transform ended whenever an element is set, even if no drag
        // started.
        if (element != null) {
            listener.onTransformEnd(element);
        }
        current = null;
        movePending = false;
        return false;
    }

    boolean handleMove(float x, float y) {
        if (current != null) {
            setDirty();
            current.onMove(x, y);
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Passing null drops any drag but leaves ctrlPts as they were. Both rects are mapped into view
     * coordinates. The parent draw matrix is read here, so the element needs a parent.
     */
    public void init(CanvasElement newElement) {
        element = newElement;
        if (element == null) {
            current = null;
            return;
        }
        setDirty();
        float[] scraps = Pool.floatArray8();
        element.getOoMinimalRectDefault().points(scraps);
        viewMatrix.mapPoints(scraps);
        System.arraycopy(scraps, 0, ctrlPts, INNER_TL, 8);

        // set corner points to be outside of the stroke
        element.getOoMinimalRectStroked().points(scraps);
        viewMatrix.mapPoints(scraps);
        System.arraycopy(scraps, 0, ctrlPts, SCALE_TL, 8);

        updateCtrlPoints(ctrlPts);
        Pool.recycle(scraps);

        // This is a snapshot of the starting state that every later element matrix is computed
        // against. onViewMatrixUpdate re-runs init to retake it.
        startDrawMatrix.set(element.getDrawMatrix());
        startParentMatrixInv.set(element.getParent().getDrawMatrix());
        startParentMatrixInv.invert(startParentMatrixInv);
        System.arraycopy(ctrlPts, 0, startControlPoints, 0, ctrlPts.length);

        startAngle = calculateRotation(ctrlPts);
        startWidth = calculateWidth(startAngle, ctrlPts);
        startHeight = calculateHeight(startAngle, ctrlPts );

    }

    boolean isAnchorHit(float x, float y) {
        if (element == null) {
            return false;
        }
        for (int i = 0; i < ANCHOR_LENGTH; i += 2) {
            float cx = ctrlPts[i];
            float cy = ctrlPts[i + 1];
            if (rotationEnabled || i != ROTATE) {
                if (Math.hypot(cx - x, cy - y) < dimenControlSlop) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean isDragging() {
        return current != null;
    }

    boolean isTranslateHit(float x, float y) {
        if (element == null) {
            return false;
        }
        return contains(ctrlPts, CORNER_LENGTH, x, y);
    }

    public void onViewMatrixUpdate(Matrix viewMatrix) {
        this.viewMatrix.set(viewMatrix);
        init(element);
    }

    public void rotate(float rotation) {
        Matrix mat = Pool.matrix();
        mat.setRotate(rotation, ctrlPts[CENTER + 0], ctrlPts[CENTER + 1]);
        // Turning about the current centre leaves the centre where it is.
        mat.mapPoints(ctrlPts);
        Pool.recycle(mat);
        applyPointsToElement(startControlPoints, ctrlPts);
    }

    public void setCanvasControlsListener(CanvasControlsListener l) {
        this.listener = l;
    }

    public void setClean() {
        isDirty = false;
    }

    public void setDirty() {
        // The rect covers the corners, edge centres and rotate handle but not the centre, grown by
        // twice the handle radius on each side. While dirty, the area only grows until setClean.
        temp.set(ctrlPts[ROTATE], ctrlPts[ROTATE + 1], ctrlPts[ROTATE], ctrlPts[ROTATE + 1]);
        for (int i = 0; i < ANCHOR_LENGTH; i += 2) {
            float cx = ctrlPts[i];
            float cy = ctrlPts[i + 1];
            temp.union(cx, cy);
        }
        temp.inset(-dimenControlRadius * 2, -dimenControlRadius * 2);
        if (isDirty) {
            dirtyRect.union(temp);
        } else {
            dirtyRect.set(temp);
        }
        isDirty = true;
    }

    public void setMovePending(boolean movePending) {
        this.movePending = movePending;
    }


    public void setRotationEnabled(boolean rotationEnabled) {
        this.rotationEnabled = rotationEnabled;
    }

    boolean startAnchorHit(float x, float y) {
        if (element == null) {
            return false;
        }
        // Touch targets use dimenControlSlop, which is wider than the drawn radius. Where handles
        // overlap, the first in index order wins, so corners beat edge centres, and those beat the
        // rotate handle. The listener must be set before a drag can start.
        for (int i = 0; i < ANCHOR_LENGTH; i += 2) {
            float cx = ctrlPts[i];
            float cy = ctrlPts[i + 1];
            if (rotationEnabled || i != ROTATE) {
                if (Math.hypot(cx - x, cy - y) < dimenControlSlop) {
                    if (i == ROTATE) {
                        current = new RotateDragAction(element, ctrlPts[CENTER + 0], ctrlPts[CENTER + 1], x, y);
                    } else {
                        current = new ScaleDragAction(i, element, ctrlPts[CENTER + 0], ctrlPts[CENTER + 1], x, y);
                    }
                    listener.onTransfromStart(element);
                    return true;
                }
            }
        }
        return false;
    }

    boolean startTranslate(float x, float y) {
        if (element == null) {
            return false;
        }
        // A translate cannot start while another drag is active.
        if (current == null && contains(ctrlPts, CORNER_LENGTH, x, y)) {
            current = new TranslateDragAction(element, x, y);
            listener.onTransfromStart(element);
            return true;
        }
        return false;
    }

    public void translate(float dx, float dy) {
        // Every stored point moves, including the centre and the inner corners, so no
        // recomputation is needed.
        for (int i = 0; i < ctrlPts.length; i += 2) {
            ctrlPts[i] += dx;
            ctrlPts[i + 1] += dy;
        }
        applyPointsToElement(startControlPoints, ctrlPts);
    }

    public interface CanvasControlsListener {

        void onTransformEnd(CanvasElement element);

        void onTransfromStart(CanvasElement element);
    }

    class ScaleDragAction extends DragAction {

        private double controlAngle;
        private float cx;
        private float cy;
        private float[] xy = new float[2];
        private int type;
        float lastMapX, lastMapY;

        public ScaleDragAction(int type, CanvasElement element, float cx, float cy, float x, float y) {
            super(x, y);
            this.type = type;
            this.controlAngle = calculateRotation(ctrlPts);
            this.cx = cx;
            this.cy = cy;
            Matrix mat = Pool.matrix();
            mat.setRotate(-(float) controlAngle, cx, cy);
            xy[0] = x;
            xy[1] = y;
            mat.mapPoints(xy);
            lastMapX = xy[0];
            lastMapY = xy[1];
            Pool.recycle(mat);
        }

        @Override
        void onMove(float x, float y, float lastX, float lastY) {

            // The box is edited in its unrotated frame. The control points and the pointer are
            // turned back by the angle captured at drag start, about the start centre, so dx and
            // dy run along the box's own axes. Everything is turned forward again before the
            // element is updated.
            Matrix mat = Pool.matrix();
            mat.setRotate(-(float) controlAngle, cx, cy);
            mat.mapPoints(ctrlPts);
            xy[0] = x;
            xy[1] = y;
            mat.mapPoints(xy);
            float dx = xy[0] - lastMapX;
            float dy = xy[1] - lastMapY;
            lastMapX = xy[0];
            lastMapY = xy[1];

            // offsets from the straightened invisible bounding box based on the element shape

            float heightTopOffset = ctrlPts[INNER_TL + 1] - ctrlPts[SCALE_TL + 1];
            float heightBottomOffset = ctrlPts[SCALE_BL + 1] - ctrlPts[INNER_BL + 1];
            float widthLeftOffset = ctrlPts[INNER_TL + 0] - ctrlPts[SCALE_TL + 0];
            float widthRightOffset = ctrlPts[SCALE_BR + 0] - ctrlPts[INNER_BR + 0];

            // type is the anchor index the drag started on. Only the inner edges under that handle
            // move by the delta. The outer corners are rebuilt from the inner ones below, and the
            // edge centres follow in updateCtrlPoints.
            switch (this.type) {
                case SCALE_TL:
                    ctrlPts[INNER_BL + 0] = ctrlPts[SCALE_BL + 0] + widthLeftOffset + dx;
                    ctrlPts[INNER_TL + 0] = ctrlPts[SCALE_TL + 0] + widthLeftOffset + dx;
                    ctrlPts[INNER_TL + 1] = ctrlPts[SCALE_TL + 1] + heightTopOffset + dy;
                    ctrlPts[INNER_TR + 1] = ctrlPts[SCALE_TR + 1] + heightTopOffset + dy;
                    break;

                case SCALE_TR:
                    ctrlPts[INNER_BR + 0] = ctrlPts[SCALE_BR + 0] - widthRightOffset + dx;
                    ctrlPts[INNER_TR + 0] = ctrlPts[SCALE_TR + 0] - widthRightOffset + dx;
                    ctrlPts[INNER_TR + 1] = ctrlPts[SCALE_TR + 1] + heightTopOffset + dy;
                    ctrlPts[INNER_TL + 1] = ctrlPts[SCALE_TL + 1] + heightTopOffset + dy;
                    break;

                case SCALE_BR:
                    ctrlPts[INNER_BR + 0] = ctrlPts[SCALE_BR + 0] - widthRightOffset + dx;
                    ctrlPts[INNER_TR + 0] = ctrlPts[SCALE_TR + 0] - widthRightOffset + dx;
                    ctrlPts[INNER_BR + 1] = ctrlPts[SCALE_BR + 1] - heightBottomOffset + dy;
                    ctrlPts[INNER_BL + 1] = ctrlPts[SCALE_BL + 1] - heightBottomOffset + dy;
                    break;

                case SCALE_BL:
                    ctrlPts[INNER_TL + 0] = ctrlPts[SCALE_TL + 0] + widthLeftOffset + dx;
                    ctrlPts[INNER_BL + 0] = ctrlPts[SCALE_BL + 0] + widthLeftOffset + dx;
                    ctrlPts[INNER_BL + 1] = ctrlPts[SCALE_BL + 1] - heightBottomOffset + dy;
                    ctrlPts[INNER_BR + 1] = ctrlPts[SCALE_BR + 1] - heightBottomOffset + dy;
                    break;

                case SCALE_TC:
                    ctrlPts[INNER_TL + 1] = ctrlPts[SCALE_TL + 1] + heightTopOffset + dy;
                    ctrlPts[INNER_TR + 1] = ctrlPts[SCALE_TR + 1] + heightTopOffset + dy;
                    break;

                case SCALE_RC:
                    ctrlPts[INNER_TR + 0] = ctrlPts[SCALE_TR + 0] - widthRightOffset + dx;
                    ctrlPts[INNER_BR + 0] = ctrlPts[SCALE_BR + 0] - widthRightOffset + dx;
                    break;

                case SCALE_BC:
                    ctrlPts[INNER_BR + 1] = ctrlPts[SCALE_BR + 1] - heightBottomOffset + dy;
                    ctrlPts[INNER_BL + 1] = ctrlPts[SCALE_BL + 1] - heightBottomOffset + dy;
                    break;

                case SCALE_LC:
                    ctrlPts[INNER_TL + 0] = ctrlPts[SCALE_TL + 0] + widthLeftOffset + dx;
                    ctrlPts[INNER_BL + 0] = ctrlPts[SCALE_BL + 0] + widthLeftOffset + dx;

                    break;
            }


            // offsets are negated when the inner box has been flipped over
            float nHeightTopOffset = setSign(heightTopOffset, ctrlPts[INNER_TR + 1] > ctrlPts[INNER_BR + 1]);
            float nHeightBottomOffset = setSign(heightBottomOffset, ctrlPts[INNER_TR + 1] > ctrlPts[INNER_BR + 1]);
            float nWidthLeftOffset = setSign(widthLeftOffset, ctrlPts[INNER_TL + 0] > ctrlPts[INNER_TR + 0]);
            float nWidthRightOffset = setSign(widthRightOffset, ctrlPts[INNER_TL + 0] > ctrlPts[INNER_TR + 0]);

            // TL
            ctrlPts[0] = ctrlPts[INNER_TL + 0] - nWidthLeftOffset;
            ctrlPts[1] = ctrlPts[INNER_TL + 1] - nHeightTopOffset;
            // TR
            ctrlPts[3] = ctrlPts[INNER_TR + 1] - nHeightTopOffset;
            ctrlPts[2] = ctrlPts[INNER_TR + 0] + nWidthRightOffset;

            // BL
            ctrlPts[6] = ctrlPts[INNER_BL + 0] - nWidthLeftOffset;
            ctrlPts[7] = ctrlPts[INNER_BL + 1] + nHeightBottomOffset;
            // BR
            ctrlPts[4] = ctrlPts[INNER_BR + 0] + nWidthRightOffset;
            ctrlPts[5] = ctrlPts[INNER_BR + 1] + nHeightBottomOffset;


            updateCtrlPoints(ctrlPts);

            mat.setRotate((float) controlAngle, cx, cy);
            mat.mapPoints(ctrlPts);
            Pool.recycle(mat);

            applyPointsToElement(startControlPoints, ctrlPts);
        }

    }

    class RotateDragAction extends DragAction {
        private float cx, cy, lastRads;

        public RotateDragAction(CanvasElement element, float cx, float cy, float x, float y) {
            super(x, y);
            this.cx = cx;
            this.cy = cy;
            // The pointer angle is measured about the centre captured at drag start, and only the
            // change is applied on each move. Crossing the atan2 branch cut gives a 360° jump,
            // which lands the points where a small turn would. Moving from straight above to
            // straight right gives -270°, the same as 90° clockwise.
            lastRads = (float) Math.atan2(cx - x, y - cy);
        }

        @Override
        void onMove(float x, float y, float lastX, float lastY) {
            float rads = (float) Math.atan2(cx - x, y - cy);
            rotate((float) Math.toDegrees(rads - lastRads));
            lastRads = rads;
        }
    }

    class TranslateDragAction extends DragAction {

        public TranslateDragAction(CanvasElement element, float x, float y) {
            super(x, y);
        }

        @Override
        void onMove(float x, float y, float lastX, float lastY) {
            translate(x - lastX, y - lastY);
        }
    }

    private abstract class DragAction {

        private float lastX;
        private float lastY;

        public DragAction(float x, float y) {
            this.lastX = x;
            this.lastY = y;
        }

        /**
         * The last point is stored only after the subclass has used it as the previous position.
         */
        void onMove(float x, float y) {
            setDirty();
            onMove(x, y, lastX, lastY);
            lastX = x;
            lastY = y;
            setDirty();
        }

        abstract void onMove(float x, float y, float lastX, float lastY);
    }


}
