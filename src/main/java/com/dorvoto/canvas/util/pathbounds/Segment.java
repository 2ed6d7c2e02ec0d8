package com.dorvoto.canvas.util.pathbounds;

import android.graphics.Matrix;

/**
 * A Segment represents a single given or calculated segment of a path which e.g.
 * form curves representing a path through a given set of points
 */
public class Segment {
    /**
     * The handles are offsets from point, not absolute positions; transformCoordinates adds them
     * to point.
     */
    private final SegmentPoint point;
    private final SegmentPoint handleIn;
    private final SegmentPoint handleOut;

    /**
     * Creates a Segment object.
     *
     * @param segmentArray A Segment is constructed from an array which represents it's coordinates
     */
    public Segment(float[] segmentArray) {
        // A 4-value array carries the point and handleIn only. Any length other than 4 or 6 keeps
        // just the first two values, and fewer than two values throws
        // ArrayIndexOutOfBoundsException.
        if (segmentArray.length == 4) {
            point = new SegmentPoint(segmentArray[0], segmentArray[1]);
            handleIn = new SegmentPoint(segmentArray[2], segmentArray[3]);
            handleOut = new SegmentPoint(0, 0);
        } else if (segmentArray.length == 6) {
            point = new SegmentPoint(segmentArray[0], segmentArray[1]);
            handleIn = new SegmentPoint(segmentArray[2], segmentArray[3]);
            handleOut = new SegmentPoint(segmentArray[4], segmentArray[5]);
        } else {
            point = new SegmentPoint(segmentArray[0], segmentArray[1]);
            handleIn = new SegmentPoint(0, 0);
            handleOut = new SegmentPoint(0, 0);
        }
    }

    /**
     * Returns {@code true} if the two handles of the segment
     * do not have rotation.
     *
     * @return true if handles are collinear, otherwise false
     */
    public static boolean isHandlesCollinear(SegmentPoint handleIn, SegmentPoint handleOut) {
        // Compares |cross| with |in|*|out|*1e-8, so handles pointing the same or opposite ways
        // both count as collinear. A zero handle makes both sides 0 and returns true.
        return Math.abs(handleIn.x * handleOut.y - handleIn.y * handleOut.x)
                <= Math.sqrt((handleIn.x * handleIn.x + handleIn.y * handleIn.y) * (handleOut.x * handleOut.x + handleOut.y * handleOut.y))
                * 1e-8;
    }

    /**
     * Checks if Point is (0, 0)
     *
     * @param point the point of the segment
     * @return false if point is not (0, 0) otherwise true
     */
    private static boolean isPointZero(SegmentPoint point) {
        return point.x == 0 && point.y == 0;
    }

    public SegmentPoint getHandleIn() {
        return this.handleIn;
    }

    public SegmentPoint getHandleOut() {
        return this.handleOut;
    }

    public SegmentPoint getPoint() {
        return this.point;
    }

    /**
     * @return true if ether the handleIn or the handleOut is not (0, 0) otherwise false
     */
    public boolean hasHandles() {
        return !isPointZero(handleIn) || !isPointZero(handleOut);
    }

    public boolean isSmooth() {
        // Both handles must be non-zero, because a zero handle would pass the collinearity test on
        // its own.
        return !isPointZero(handleIn) &&
                !isPointZero(handleOut) &&
                isHandlesCollinear(handleIn, handleOut);
    }

    /**
     * Transform all coordinates of the Segment (point, handleIn, handleOut)
     * with a Matrix.
     *
     * @param m        The transformation matrix
     * @param coords   The array which holds the transformed coordinates (output array)
     * @param isRelative {@code true} if the Segment points are represented relative
     * @return The array which holds the transformed coordinates.
     */
    public double[] transformCoordinates(Matrix m, double[] coords, boolean isRelative) {
        SegmentPoint pt = this.point;
        // In relative mode a zero handle is left out, so the handles that remain are packed after
        // the point.
        SegmentPoint hIn = isRelative && isPointZero(this.handleIn) ? null : this.handleIn;
        SegmentPoint hOut = isRelative && isPointZero(this.handleOut) ? null : this.handleOut;

        double x = pt.x;
        double y = pt.y;
        int i = 0;

        // Layout is x, y, then the absolute handleIn, then the absolute handleOut. The array needs
        // room for 6 values when both handles are written.
        coords[i++] = x;
        coords[i++] = y;

        if (hIn != null) {
            coords[i++] = x + hIn.x;
            coords[i++] = y + hIn.y;
        }
        if (hOut != null) {
            coords[i++] = x + hOut.x;
            coords[i++] = y + hOut.y;
        }

        if (m != null) {
            // The mapping goes through float, so values lose double precision. Unwritten trailing
            // entries are mapped too.
            float[] fcoords = new float[coords.length];
            for (int c=0;c<coords.length;c++)
                fcoords[c] = (float)coords[c];
            m.mapPoints(fcoords);
            for (int c=0;c<coords.length;c++)
                coords[c] = fcoords[c];

            double tx = coords[0];
            double ty = coords[1];
            if (isRelative) {
                // Relative mode writes the mapped result back into this segment's own point and
                // handles.
                pt.x = tx;
                pt.y = ty;
                int j = 2;
                if (hIn != null) {
                    hIn.x = coords[j] - tx;
                    hIn.y = coords[j + 1] - ty;
                }
                if (hOut != null) {
                    // handleOut follows handleIn only when handleIn was written; otherwise it sits
                    // right after the point.
                    j += hIn != null ? 2 : 0;
                    hOut.x = coords[j] - tx;
                    hOut.y = coords[j + 1] - ty;
                }
            } else {
                if (hIn == null) {
                    coords[i++] = tx;
                    coords[i++] = ty;
                }
                if (hOut == null) {
                    coords[i++] = tx;
                    coords[i++] = ty;
                }
            }
        }

        return coords;
    }
}
