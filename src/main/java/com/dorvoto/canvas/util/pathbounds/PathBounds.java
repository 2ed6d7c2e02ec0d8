package com.dorvoto.canvas.util.pathbounds;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dorvoto.canvas.util.Bounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounds of the contours of a path element that follow its curves: the extremes of each cubic
 * curve rather than its handles, and the stroke with its joins and caps as they are drawn in canvas
 * space.
 */
public class PathBounds {
    private final List<Segment[]> contours = new ArrayList<>();
    private final List<Boolean> closed = new ArrayList<>();
    /* left, top, right, bottom; reused between calls */
    private final double[] box = new double[4];
    private final Matrix frame = new Matrix();

    public PathBounds() {
    }

    /**
     * A closed rectangle.
     */
    public PathBounds(float left, float top, float right, float bottom) {
        addContour(new float[][]{{left, top}, {right, top}, {right, bottom}, {left, bottom}}, true, null);
    }

    /**
     * Adds a contour of segments {x, y, inX, inY, outX, outY} (handles relative to the point),
     * placed in the element by matrix.
     */
    public void addContour(float[][] segs, boolean closed, Matrix matrix) {
        Segment[] segments = new Segment[segs.length];
        double[] coords = new double[6];
        for (int i = 0; i < segs.length; i++) {
            segments[i] = new Segment(segs[i]);
            if (matrix != null && !matrix.isIdentity()) {
                segments[i].transformCoordinates(matrix, coords, true);
            }
        }
        this.contours.add(segments);
        this.closed.add(closed);
    }

    /**
     * outOriented is the box of the untransformed contours mapped by drawMatrix, outDefault its
     * minimum bounding rect, and outStroked the rect with the same rotation that holds what the
     * stroke paint draws of the contours transformed by drawMatrix.
     */
    public void calculateBounds(Paint stroke, Matrix drawMatrix, Bounds outOriented, Bounds outDefault, Bounds outStroked) {
        addCurves(null, 0, box);
        outOriented.set((float) box[0], (float) box[1], (float) box[2], (float) box[3]);
        outOriented.mapPoints(drawMatrix);
        outDefault.set(outOriented);
        outDefault.toMinimumBoundingRect();

        float radius = stroke.getStrokeWidth() / 2;
        if (radius <= 0) {
            outStroked.set(outDefault);
            return;
        }

        // Measured in canvas space turned back by the rotation of the default bounds, then turned
        // forward again, so both rects share one orientation.
        float rotation = outDefault.rotation();
        frame.set(drawMatrix);
        frame.postRotate(-rotation);
        addCurves(frame, radius, box);
        addStroke(frame, radius, stroke, box);
        outStroked.set((float) box[0], (float) box[1], (float) box[2], (float) box[3]);
        frame.setRotate(rotation);
        outStroked.mapPoints(frame);
    }

    /**
     * Absolute {x, y, inX, inY, outX, outY} of each segment, mapped by m when it is not null.
     */
    private static double[][] absolute(Segment[] segments, Matrix m) {
        double[][] pts = new double[segments.length][];
        for (int i = 0; i < segments.length; i++) {
            pts[i] = segments[i].transformCoordinates(m, new double[6], false);
        }
        return pts;
    }

    private static void add(double[] box, int coord, double value, double padding) {
        box[coord] = Math.min(box[coord], value - padding);
        box[coord + 2] = Math.max(box[coord + 2], value + padding);
    }

    private static void addSquare(double[] box, double x, double y, double r) {
        add(box, 0, x, r);
        add(box, 1, y, r);
    }

    /**
     * Sets box to the bounds of all curves; padding is added where a curve turns inside its span,
     * where the stroke stands out by exactly that much. The points themselves are added bare and
     * left to the joins and caps.
     */
    private void addCurves(Matrix m, double padding, double[] box) {
        box[0] = box[1] = Double.MAX_VALUE;
        box[2] = box[3] = -Double.MAX_VALUE;
        for (int c = 0; c < contours.size(); c++) {
            double[][] pts = absolute(contours.get(c), m);
            if (pts.length == 0) {
                continue;
            }
            add(box, 0, pts[0][0], 0);
            add(box, 1, pts[0][1], 0);
            int count = closed.get(c) ? pts.length : pts.length - 1;
            for (int i = 0; i < count; i++) {
                double[] a = pts[i];
                double[] b = pts[(i + 1) % pts.length];
                addCurve(box, 0, a[0], a[4], b[2], b[0], padding);
                addCurve(box, 1, a[1], a[5], b[3], b[1], padding);
            }
        }
        if (box[0] > box[2]) {
            box[0] = box[1] = box[2] = box[3] = 0;
        }
    }

    /**
     * Adds the end point and the extremes inside (0, 1) of one coordinate of a cubic curve, found
     * where its derivative A t^2 + B t + C is 0.
     */
    private static void addCurve(double[] box, int coord, double v0, double v1, double v2, double v3, double padding) {
        add(box, coord, v3, 0);
        double p = v1 - v0;
        double q = v2 - v1;
        double r = v3 - v2;
        double a = p - 2 * q + r;
        double b = 2 * (q - p);
        double[] roots = new double[2];
        int count = 0;
        if (Math.abs(a) < 1e-12) {
            if (Math.abs(b) > 1e-12) {
                roots[count++] = -p / b;
            }
        } else {
            double disc = b * b - 4 * a * p;
            if (disc >= 0) {
                double s = Math.sqrt(disc);
                roots[count++] = (-b + s) / (2 * a);
                roots[count++] = (-b - s) / (2 * a);
            }
        }
        for (int i = 0; i < count; i++) {
            double t = roots[i];
            if (t > 1e-9 && t < 1 - 1e-9) {
                double u = 1 - t;
                add(box, coord, u * u * u * v0 + 3 * u * u * t * v1 + 3 * u * t * t * v2 + t * t * t * v3, padding);
            }
        }
    }

    /**
     * Unit direction of the first handle or point that differs from the start, or null.
     */
    private static double[] direction(double x0, double y0, double[] candidates) {
        for (int i = 0; i < candidates.length; i += 2) {
            double dx = candidates[i] - x0;
            double dy = candidates[i + 1] - y0;
            double length = Math.hypot(dx, dy);
            if (length > 1e-9) {
                return new double[]{dx / length, dy / length};
            }
        }
        return null;
    }

    /**
     * Adds the joins of each contour and the caps of an open one.
     */
    private void addStroke(Matrix m, double r, Paint stroke, double[] box) {
        Paint.Join join = stroke.getStrokeJoin();
        Paint.Cap cap = stroke.getStrokeCap();
        float miterLimit = stroke.getStrokeMiter();
        for (int c = 0; c < contours.size(); c++) {
            double[][] pts = absolute(contours.get(c), m);
            int n = pts.length;
            boolean isClosed = closed.get(c) && n > 1;
            for (int i = 0; i < n; i++) {
                double[] pt = pts[i];
                double[] prev = pts[(i - 1 + n) % n];
                double[] next = pts[(i + 1) % n];
                // tangent at the end of the curve coming in, and at the start of the one going out
                double[] in = isClosed || i > 0
                        ? negate(direction(pt[0], pt[1], new double[]{pt[2], pt[3], prev[4], prev[5], prev[0], prev[1]}))
                        : null;
                double[] out = isClosed || i < n - 1
                        ? direction(pt[0], pt[1], new double[]{pt[4], pt[5], next[2], next[3], next[0], next[1]})
                        : null;
                if (!isClosed && (i == 0 || i == n - 1)) {
                    addCap(box, pt, i == 0 ? negate(out) : in, cap, r);
                } else {
                    addJoin(box, pt, in, out, join, miterLimit, r);
                }
            }
        }
    }

    private static double[] negate(double[] d) {
        return d == null ? null : new double[]{-d[0], -d[1]};
    }

    /**
     * dir points away from the path at its end.
     */
    private static void addCap(double[] box, double[] pt, double[] dir, Paint.Cap cap, double r) {
        if (dir == null || cap == Paint.Cap.ROUND) {
            addSquare(box, pt[0], pt[1], r);
            return;
        }
        double x = pt[0];
        double y = pt[1];
        if (cap == Paint.Cap.SQUARE) {
            x += dir[0] * r;
            y += dir[1] * r;
        }
        addSquare(box, x - dir[1] * r, y + dir[0] * r, 0);
        addSquare(box, x + dir[1] * r, y - dir[0] * r, 0);
    }

    private static void addJoin(double[] box, double[] pt, double[] in, double[] out,
                                Paint.Join join, float miterLimit, double r) {
        if (in == null || out == null || join == Paint.Join.ROUND) {
            addSquare(box, pt[0], pt[1], r);
            return;
        }
        // the ends of the stroke across each curve, on both sides
        addSquare(box, pt[0] - in[1] * r, pt[1] + in[0] * r, 0);
        addSquare(box, pt[0] + in[1] * r, pt[1] - in[0] * r, 0);
        addSquare(box, pt[0] - out[1] * r, pt[1] + out[0] * r, 0);
        addSquare(box, pt[0] + out[1] * r, pt[1] - out[0] * r, 0);

        double cross = in[0] * out[1] - in[1] * out[0];
        if (join != Paint.Join.MITER || Math.abs(cross) < 1e-9) {
            return;
        }
        // Outer normals point away from the turn; the miter tip lies along their sum, and is drawn
        // while its distance from the point stays within miterLimit times r.
        double sign = cross > 0 ? -1 : 1;
        double ux = sign * (-in[1] - out[1]);
        double uy = sign * (in[0] + out[0]);
        double length = Math.hypot(ux, uy);
        if (length > 1e-9 && 2 / length <= miterLimit) {
            double scale = 2 * r / (length * length);
            addSquare(box, pt[0] + ux * scale, pt[1] + uy * scale, 0);
        }
    }
}
