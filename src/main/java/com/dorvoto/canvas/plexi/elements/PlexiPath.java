/*
 * Builds and caches an Android Path from arrays of points. Each point holds x and y, optionally
 * followed by in-handle offsets at indices 2 and 3 and out-handle offsets at indices 4 and 5.
 * Subclasses call initPathData, then addPathData once per contour, then commitPathData, which
 * records the bounds and invalidates the drawn path. updateDrawnPath copies the cached path and
 * applies the current draw matrix.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.util.Bounds;

public abstract class PlexiPath extends PlexiBasePath implements CanvasPath {
    private Path realPathOriginal = new Path();
    private Bounds realPathBounds = new Bounds();

    /**
     * Handle offsets are relative to their anchor, and a missing handle collapses onto the anchor.
     * Only when both handles coincide with their anchors is a straight line emitted. For example,
     * p0 {0,0} and p1 {10,0,-5,0} give cx1 5, so this calls cubicTo(0,0,5,0,10,0).
     */
    private static void lineOrCurveTo(Path storedPath, float[] p0, float[] p1) {
        float x0 = p0[0];
        float y0 = p0[1];
        float x1 = p1[0];
        float y1 = p1[1];
        float cx1 = p1.length < 4 ? p1[0] : p1[0] + p1[2];
        float cy1 = p1.length < 4 ? p1[1] : p1[1] + p1[3];
        float cx0 = p0.length < 6 ? p0[0] : p0[0] + p0[4];
        float cy0 = p0.length < 6 ? p0[1] : p0[1] + p0[5];

        if (cx1 == x1 && cy1 == y1 && cx0 == x0 && cy0 == y0)
            storedPath.lineTo(x1, y1);
        else
            storedPath.cubicTo(cx0, cy0, cx1, cy1, x1, y1);
    }

    public PlexiPath(Context context, CanvasNode node) {
        super(context, node, false);
    }

    protected void addPathData(float[][] segs, boolean closed, Matrix matrix) {
        Path storingPath = new Path();
        for (int i = 0; i < segs.length; i++) {
            if (i == 0) storingPath.moveTo(segs[0][0], segs[0][1]);
            else lineOrCurveTo(storingPath, segs[i - 1], segs[i]);
        }
        // The closing segment from the last point back to the first is drawn with that point's
        // handles before close(). A single point yields only a moveTo.
        if (closed && segs.length > 1) {
            lineOrCurveTo(storingPath, segs[segs.length - 1], segs[0]);
            storingPath.close();
        }
        // Each contour is transformed by matrix before it is appended to the accumulated path.
        realPathOriginal.addPath(storingPath, matrix);
    }

    protected void commitPathData() {
        RectF bounds = new RectF();
        realPathOriginal.computeBounds(bounds, true);
        realPathBounds.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        invalidateDrawPath();
    }

    protected void initPathData() {
        // Clears the accumulated contours so the path can be rebuilt from scratch.
        realPathOriginal.rewind();
    }

    @Override
    protected void updateDrawnPath(boolean fill, Path drawingPath) {
        drawingPath.set(realPathOriginal);
        drawingPath.transform(getDrawMatrix());
    }
}
