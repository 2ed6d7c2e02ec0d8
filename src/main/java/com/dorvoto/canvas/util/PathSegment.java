/*
 * Contour of straight lines that can travel in a Parcel. It starts with the point given to the
 * constructor and grows through lineTo. writeToParcel and the private Parcel constructor must
 * write and read the same sequence in the same order: the count, then the x and y pairs, then the
 * closed flag.
 */
package com.dorvoto.canvas.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One contour of straight lines, as drawn by finger: its points, each {x, y}, and whether it is
 * closed.
 */
public class PathSegment implements Parcelable {
    /**
     * Each entry is a two-float array, x then y.
     */
    private final List<float[]> points = new ArrayList<>();
    private boolean closed;

    public PathSegment(float x, float y) {
        lineTo(x, y);
    }

    private PathSegment(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            lineTo(in.readFloat(), in.readFloat());
        }
        // The flag travels as an int, written as 1 or 0.
        closed = in.readInt() != 0;
    }

    public void lineTo(float x, float y) {
        points.add(new float[]{x, y});
    }

    public void close() {
        closed = true;
    }

    /**
     * Returns the list itself, so a caller's changes alter this contour.
     */
    public List<float[]> getContourPoints() {
        return points;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(points.size());
        for (float[] point : points) {
            dest.writeFloat(point[0]);
            dest.writeFloat(point[1]);
        }
        dest.writeInt(closed ? 1 : 0);
    }

    public static final Creator<PathSegment> CREATOR = new Creator<PathSegment>() {
        @Override
        public PathSegment createFromParcel(Parcel in) {
            return new PathSegment(in);
        }

        @Override
        public PathSegment[] newArray(int size) {
            return new PathSegment[size];
        }
    };
}
