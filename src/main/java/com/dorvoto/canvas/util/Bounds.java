/*
 * Holds a possibly rotated four-corner shape as eight floats and answers geometry queries about
 * it. Two caches are computed lazily, each behind its own flag: axis-aligned extents with the
 * centre, and edge lengths with the rotation. set with coordinates, mapPoints and
 * toMinimumBoundingRect clear both flags, while set(Bounds) copies them. Points are hit-tested by
 * even-odd ray casting, and rectangles by Cohen-Sutherland clipping of each edge.
 * toMinimumBoundingRect turns the shape into its own frame, squares it up with an optional margin
 * and turns it back.
 */
package com.dorvoto.canvas.util;

import android.graphics.Matrix;

import java.util.Arrays;

/**
 * A rectangle defined by corner points. The rotation of the rectangle
 * describes the clockwise angle in degrees between {@code (x3, y3)} and
 * {@code (x0, y0)}.
 */
public final class Bounds {

    /**
     * Lengths from corner 0 to corner 3, corner 0 to corner 1, and the diagonal corner 0 to corner
     * 2; all filled by initEdges.
     */
    private float verEdgeSize;
    private float horEdgeSize;
    private float crossSize;

    private float rotation;

    private float left;
    private float top;
    private float right;
    private float bottom;

    private float centerX;
    private float centerY;

    private boolean hasInitBounds;
    private boolean hasInitEdges;

    /**
     * Corners as x,y pairs in the order drawn in set: top-left, top-right, bottom-right,
     * bottom-left.
     */
    private final float[] points = new float[8];

    ////////////////////////////////////////////////////////////
    // CONSTANTS
    ////////////////////////////////////////////////////////////

    // Outcodes, relative to a rectangle
    private final static int OUT_LEFT = 1;
    private final static int OUT_TOP = 1 << 1;
    private final static int OUT_RIGHT = 1 << 2;
    private final static int OUT_BOTTOM = 1 << 3;

    ////////////////////////////////////////////////////////////
    // STATIC FUNCTIONS
    ////////////////////////////////////////////////////////////

    /**
     * Aproximate equality with 0.001 tolerance.
     */
    private static boolean approxEqual(final float a, final float b) {
        final float c = a - b;
        // The tolerance is absolute, so it is as strict for large sizes as for small ones.
        return (c > 0.0f ? c : -c) < 0.001;
    }

    // Cohen-Sutherland line clipping
    public final static boolean intersectsLine(double x1, double y1, double x2, double y2, final double rx1, final double ry1, final double rw, final double rh) {

        // Either end lying inside the rectangle means the segment touches it; the end point is
        // tested first.
        final int out1 = outcode(x2, y2, rx1, ry1, rw, rh);

        if (out1 == 0) {
            return true;
        }

        final int out0 = outcode(x1, y1, rx1, ry1, rw, rh);

        if (out0 == 0) {
            return true;
        }

        // If both ends are outside the same side, the segment cannot reach the rectangle.
        if ((out0 & out1) != 0) {
            return false;
        }

        // Otherwise the start is moved to where the line crosses the side it lies beyond, and the
        // shorter segment is tested again. For (-5,5) to (15,5) against (0,0,10,10), the start
        // moves to (0,5), whose outcode is 0, so the result is true.
        if ((out0 & (OUT_LEFT | OUT_RIGHT)) != 0) {
            final double x = (out0 & OUT_RIGHT) != 0 ? rx1 + rw : rx1;
            y1 += (x - x1) * (y2 - y1) / (x2 - x1);
            x1 = x;
        } else {
            final double y = (out0 & OUT_BOTTOM) != 0 ? ry1 + rh : ry1;
            x1 += (y - y1) * (x2 - x1) / (y2 - y1);
            y1 = y;
        }

        return intersectsLine(x1, y1, x2, y2, rx1, ry1, rw, rh);

    }

    private final static int outcode(final double px, final double py, final double rx1, final double ry1, final double rw, final double rh) {
        int out = 0;
        // A zero or negative width or height puts every point outside on both sides. Two such
        // outcodes then share a bit, so an empty rectangle never intersects.
        if (rw <= 0.0) {
            out |= OUT_LEFT | OUT_RIGHT;
        } else if (px < rx1) {
            out |= OUT_LEFT;
        } else if (px > rx1 + rw) {
            out |= OUT_RIGHT;
        }
        if (rh <= 0.0) {
            out |= OUT_TOP | OUT_BOTTOM;
        } else if (py < ry1) {
            out |= OUT_TOP;
        } else if (py > ry1 + rh) {
            out |= OUT_BOTTOM;
        }
        return out;
    }

    private static boolean polygonContains(final float[] points, final float x, final float y) {
        boolean inside = false;

        // Ray casting over the edges of the four corner polygon
        for (int i = 0, j = 3; i < 4; j = i++) {
            final float xi = points[i * 2];
            final float yi = points[i * 2 + 1];
            final float xj = points[j * 2];
            final float yj = points[j * 2 + 1];

            // An edge counts only when it straddles the horizontal line through y, which also
            // keeps yj - yi from being zero. The crossing's x is interpolated and counted when it
            // lies right of the point, and an odd count means inside.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }

        return inside;
    }

    ////////////////////////////////////////////////////////////
    // FUNCTIONS
    ////////////////////////////////////////////////////////////

    private final void initDimens() {
        if (hasInitBounds) {
            return;
        }

        hasInitBounds = true;

        // The extents start from corner 0. The loop reads x at even indices and y at odd ones,
        // because the extra i++ in its body steps to the y slot. Corners (0,0),(10,0),(10,5),(0,5)
        // give left 0, right 10, top 0, bottom 5 and centre (5, 2.5).
        left = points[0];
        right = points[0];
        top = points[1];
        bottom = points[1];

        for (int i = 2; i < 8; ++i) {
            left = points[i] <= left ? points[i] : left;
            right = points[i] >= right ? points[i] : right;
            i++;
            top = points[i] <= top ? points[i] : top;
            bottom = points[i] >= bottom ? points[i] : bottom;
        }

        centerX = left + (right - left) / 2;
        centerY = top + (bottom - top) / 2;
    }

    private final void initEdges() {

        if (hasInitEdges) {
            return;
        }

        hasInitEdges = true;

        final float dx01 = points[0] - points[2];
        final float dy01 = points[1] - points[3];
        final float dx03 = points[0] - points[6];
        final float dy03 = points[1] - points[7];
        final float dx02 = points[0] - points[4];
        final float dy02 = points[1] - points[5];

        // Angle of the vector from corner 3 to corner 0, shifted so an upright edge reads 0. For
        // set(0,0,10,5), dx03 is 0 and dy03 is -5, so atan2 gives -90 and (-90 + 450) % 360 is 0.
        // The added 450 keeps the sum positive, so the result lies in [0, 360).
        rotation = ((float) Math.toDegrees(Math.atan2(dy03, dx03)) + (360 + 90)) % 360;

        crossSize = (float) Math.sqrt(dx02 * dx02 + dy02 * dy02);
        verEdgeSize = (float) Math.sqrt(dx03 * dx03 + dy03 * dy03);
        horEdgeSize = (float) Math.sqrt(dx01 * dx01 + dy01 * dy01);

    }

    public final float bottom() {
        if (!hasInitBounds) {
            initDimens();
        }
        return bottom;
    }

    public final float centerX() {
        if (!hasInitBounds) {
            initDimens();
        }
        return centerX;
    }

    public final float centerY() {
        if (!hasInitBounds) {
            initDimens();
        }
        return centerY;
    }

    public final boolean contains(float x, float y) {
        return polygonContains(points, x, y);
    }

    @Override
    public final boolean equals(final Object other) {
        if ((other == null) || !(other instanceof Bounds)) {
            return false;
        }
        final Bounds b = (Bounds) other;
        // Only corner coordinates are compared; the cached values are ignored.
        return Arrays.equals(b.points, points);
    }

    public final float height() {
        return bottom() - top();
    }

    public final float horizontalEdgeSize() {
        if (!hasInitEdges) {
            initEdges();
        }
        return horEdgeSize;
    }

    /**
     * @return Whether rectangle intersects rectangle
     */
    public boolean intersects(float left, float top, float right, float bottom) {
        // The rectangle is passed as origin plus width and height. Any edge reaching it gives
        // true, which covers this shape lying inside it. The final corner test catches the
        // rectangle lying wholly inside this shape.
        if (intersectsLine(points[0], points[1], points[2], points[3], left, top, right - left, bottom - top)) {
            return true;
        }
        if (intersectsLine(points[2], points[3], points[4], points[5], left, top, right - left, bottom - top)) {
            return true;
        }
        if (intersectsLine(points[4], points[5], points[6], points[7], left, top, right - left, bottom - top)) {
            return true;
        }
        if (intersectsLine(points[6], points[7], points[0], points[1], left, top, right - left, bottom - top)) {
            return true;
        }
        if (contains(left, top)) {
            return true;
        }
        return false;
    }

    public final float left() {
        if (!hasInitBounds) {
            initDimens();
        }
        return left;
    }

    public final void mapPoints(final Matrix m) {
        // Transforms the corners in place, so both caches are stale afterwards.
        m.mapPoints(points);
        hasInitBounds = false;
        hasInitEdges = false;
    }

    public final float[] points(final float[] dst) {
        // dst must hold at least 8 floats; it is returned so the call can be chained.
        System.arraycopy(points, 0, dst, 0, 8);
        return dst;
    }

    public final float right() {
        if (!hasInitBounds) {
            initDimens();
        }
        return right;
    }

    /**
     * @return The rotation in degrees.
     */
    public final float rotation() {

        if (!hasInitEdges) {
            initEdges();
        }

        return rotation;

    }

    /**
     * @return Whether the shape of this bounds is the same as the other bounds
     */
    public final boolean sameShape(final Bounds other) {

        // initEdges returns at once when its cache is valid, so calling it without the flag check
        // costs little.
        initEdges();
        other.initEdges();

        // Compares two edge lengths and the diagonal, so position and rotation do not matter.
        return approxEqual(verEdgeSize, other.verEdgeSize) && approxEqual(horEdgeSize, other.horEdgeSize) && approxEqual(crossSize, other.crossSize);

    }

    /**
     * Builds an axis-aligned rectangle with its corners clockwise from top-left.
     */
    public final void set(float l, float t, float r, float b) {

        set(l, t, r, t, r, b, l, b);

    }

    public final void set(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {

        // Points array format:
        //
        // 0,1 ------- 2,3
        // | |
        // | |
        // 6,7 ------- 4,5

        points[0] = x0;
        points[1] = y0;
        points[2] = x1;
        points[3] = y1;
        points[4] = x2;
        points[5] = y2;
        points[6] = x3;
        points[7] = y3;

        hasInitBounds = false;
        hasInitEdges = false;

    }

    public final void set(final Bounds bounds) {
        // Copies the caches and their flags as well, so the copy needs no recomputation.
        System.arraycopy(bounds.points, 0, points, 0, 8);
        left = bounds.left;
        top = bounds.top;
        right = bounds.right;
        bottom = bounds.bottom;
        centerX = bounds.centerX;
        centerY = bounds.centerY;

        verEdgeSize = bounds.verEdgeSize;
        horEdgeSize = bounds.horEdgeSize;

        hasInitBounds = bounds.hasInitBounds;
        hasInitEdges = bounds.hasInitEdges;

        rotation = bounds.rotation;
        crossSize = bounds.crossSize;
    }

    /**
     * Turn this bounds into a minimum bounding rectangle
     */
    public final void toMinimumBoundingRect() {
        toMinimumBoundingRect(0);
    }

    /**
     * Turn this bounds into a minimum bounding rectangle with a margin/padding
     */
    public final void toMinimumBoundingRect(final float margin) {

        // Fixes centerX and centerY before the corners move. The flag stays set through both
        // loops, so both rotations pivot on this same centre.
        initDimens();
        final float angle = (float) Math.toRadians(rotation());
        final float cos = (float) Math.cos(angle);
        final float sin = (float) Math.sin(angle);

        // Points array format:
        //
        // 0,1 ------- 2,3
        // | |
        // | |
        // 6,7 ------- 4,5

        for (int i = 0; i < 8; i += 2) {

            // Rotates each corner by minus the rotation about the centre, which gives the shape in
            // its own upright frame. The margin then pushes x left for corners 0 and 3 (indices 0
            // and 6) and y up for corners 0 and 1 (indices below 4).
            final float x0 = points[i] - centerX;
            final float y0 = points[i + 1] - centerY;

            final float m1, m2;

            m1 = i % 6 == 0 ? -margin : margin;
            m2 = i < 4 ? -margin : margin;

            points[i] = centerX + (x0 * cos + y0 * sin) + m1;
            points[i + 1] = centerY + (x0 * -sin + y0 * cos) + m2;

        }

        // Axis-aligned extent in the unrotated frame
        points[0] = Math.min(points[0], points[6]);
        // Each outer side is taken from the two corners on that side and copied to the shared
        // corners, so the four form a true rectangle. With margin 2 and upright corners
        // (0,0),(10,0),(10,5),(0,5), the result is (-2,-2),(12,-2),(12,7),(-2,7).
        points[1] = Math.min(points[1], points[3]);
        points[2] = Math.max(points[2], points[4]);
        points[5] = Math.max(points[7], points[5]);
        points[3] = points[1];
        points[4] = points[2];
        points[6] = points[0];
        points[7] = points[5];

        for (int i = 0; i < 8; i += 2) {

            final float x0 = points[i] - centerX;
            final float y0 = points[i + 1] - centerY;

            // Rotates back by plus the rotation about the same centre.
            points[i] = centerX + (x0 * cos + y0 * -sin);
            points[i + 1] = centerY + (x0 * sin + y0 * cos);

        }

        hasInitBounds = false;
        hasInitEdges = false;

    }

    public final float top() {
        if (!hasInitBounds) {
            initDimens();
        }
        return top;
    }

    public final float verticalEdgeSize() {
        if (!hasInitEdges) {
            initEdges();
        }
        return verEdgeSize;
    }

    public final float width() {
        if (!hasInitBounds) {
            initDimens();
        }
        // This is the axis-aligned width, not an edge length: for a square turned 45 degrees it
        // exceeds horizontalEdgeSize.
        return right - left;
    }

}
