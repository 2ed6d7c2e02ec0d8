/*
 * Provides two-dimensional vector arithmetic on double coordinates, used for path segment points
 * and handles. Each arithmetic method builds a new SegmentPoint and leaves the receiver unchanged.
 * transform is the one exception: it may return the receiver itself.
 */
package com.dorvoto.canvas.util.pathbounds;

import android.graphics.Matrix;
import android.graphics.PointF;

public class SegmentPoint extends PointF {
    public double x;
    public double y;

    public SegmentPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public SegmentPoint add(SegmentPoint point) {
        return new SegmentPoint(this.x + point.x, this.y + point.y);
    }

    public double cross(SegmentPoint p) {
        return this.x * p.y - this.y * p.x;
    }

    public double dot(SegmentPoint p) {
        return this.x * p.x + this.y * p.y;
    }

    /**
     * Result is in degrees, in the range -180 to 180, signed by the cross product; for example
     * (1,0) against (0,1) gives cross 1 and dot 0, so atan2 yields 90.
     */
    public double getDirectedAngle(SegmentPoint p) {
        return Math.atan2(cross(p), dot(p)) * 180 / Math.PI;
    }

    public double getDistance(SegmentPoint p) {
        double dx = p.x - this.x;
        double dy = p.y - this.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    public SegmentPoint multiply(double number) {
        return new SegmentPoint(this.x * number, this.y * number);
    }

    public SegmentPoint multiply(SegmentPoint point) {
        return new SegmentPoint(this.x * point.x, this.y * point.y);
    }

    public SegmentPoint negateCopy() {
        return new SegmentPoint(-this.x, -this.y);
    }

    public SegmentPoint rotate(double angle) {
        // A zero angle skips sin and cos and returns an exact copy, so no rounding error is added.
        if (angle == 0) {
            return new SegmentPoint(this.x, this.y);
        }
        angle = angle * Math.PI / 180;
        double sin = Math.sin(angle);
        double cos = Math.cos(angle);
        double x = this.x;
        double y = this.y;

        return new SegmentPoint(
                x * cos - y * sin,
                x * sin + y * cos);
    }

    /**
     * Swaps the coordinates and negates the new y; for example (1,0) becomes (0,-1).
     */
    public SegmentPoint rotateMinus90() {
        return new SegmentPoint(y, -x);
    }


    public SegmentPoint subtract(SegmentPoint point) {
        return new SegmentPoint(this.x - point.x, this.y - point.y);
    }

    @Override
    public String toString() {
        return this.x + " " + this.y;
    }

    /**
     * Applies a transformation matrix
     *
     * @param m - a matrix to apply
     */
    public SegmentPoint transform(Matrix m) {
        // Coordinates are narrowed to float for mapPoints, so precision beyond float is lost. A
        // null or identity matrix returns this same instance.
        if (m != null && !m.isIdentity()) {
            float[] coords = { (float)this.x, (float)this.y };
            m.mapPoints(coords);
            return new SegmentPoint(coords[0], coords[1]);
        }

        return this;
    }
}
