package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.util.Pool;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

/**
 * Leaf element drawn from one path, which the subclass rebuilds into drawPath each time the bounds
 * are updated.
 */
public abstract class PlexiBasePath extends PlexiCanvasElement.PlexiLeaf {

    private PathBounds pathBounds;

    private boolean forceUpdateBounds;

    private Matrix lastPathUpdateDrawMatrix;

    private Paint layerPaint;

    private boolean requiresPathUpdateOnTransform;

    /**
     * The path that is actually used for drawing the shape. It is
     * rebuilt by the subclass through {@link #updateDrawnPath(boolean, Path)}.
     */
    private Path drawPath;

    public PlexiBasePath(Context ctx, CanvasNode node, boolean requiresPathUpdateOnTransform) {
        super(ctx, node);
        // True so the first updateBounds runs the full calculation. That calculation needs a
        // PathBounds set through setPathBoundsCalculator beforehand.
        this.forceUpdateBounds = true;
        this.lastPathUpdateDrawMatrix = new Matrix();
        this.drawPath = new Path();
        this.layerPaint = new Paint();
        this.requiresPathUpdateOnTransform = requiresPathUpdateOnTransform;
    }

    private static boolean approxEqual(double d1, double d2) {
        return Math.abs(d1 - d2) < 1e-09;
    }

    protected void invalidateDrawPath() {
        this.invalidateDrawPath(true);
    }

    protected void invalidateDrawPath(boolean forceUpdate) {
        this.updateDrawnPath(forceUpdate, this.drawPath);
    }

    public boolean isFillable() {
        return true;
    }

    /**
     * Tested counts as a translation of original when both map the diagonal from (0,0) to (1,1) to
     * the same length and direction, within 1e-9. The identity gives about 1.414 and a scale of 2 gives about
     * 2.828, so that pair is not a translation.
     */
    public boolean isTranslation(Matrix original, Matrix tested) {
        float[] pts = new float[] { 0, 0, 1, 1 };
        float[] result = new float[4];

        original.mapPoints(result, pts);
        double distanceOriginal = Math.hypot(result[0] - result[2], result[1] - result[3]);

        tested.mapPoints(result, pts);
        double distanceTested = Math.hypot(result[0] - result[2], result[1] - result[3]);

        if (!approxEqual(distanceOriginal, distanceTested)) {
            return false;
        }

        original.mapPoints(result, pts);
        double slopeXOriginal = Math.atan2(result[3] - result[1], result[2] - result[0]);

        tested.mapPoints(result, pts);
        double slopeXTested = Math.atan2(result[3] - result[1], result[2] - result[0]);

        return approxEqual(slopeXOriginal, slopeXTested);
    }

    /**
     * @see PlexiCanvasElement#onDraw(Canvas)
     */
    @Override
    public void onDraw(Canvas canvas) {
        Paint fill = this.getFillPaint();

        // Below full opacity, fill and stroke are drawn into one layer limited to the stroked
        // bounds and faded together on restore. Where the stroke overlaps the fill, the alpha is
        // then applied once, not twice.
        if (this.getOpacity() < 255) {
            this.layerPaint.setAlpha(this.getOpacity());
            canvas.saveLayer(
                    this.ooMinRectStroked.left(),
                    this.ooMinRectStroked.top(),
                    this.ooMinRectStroked.right(),
                    this.ooMinRectStroked.bottom(),
                    this.layerPaint,
                    Canvas.ALL_SAVE_FLAG
            );
        }

        // Fill the path
        this.onDrawFill(fill, this.drawPath, canvas);

        // Draw the stroke
        this.onDrawStroke(this.getStrokePaint(), this.drawPath, canvas);

        // Must match the saveLayer condition above so save and restore stay balanced.
        if (this.getOpacity() < 255) {
            canvas.restore();
        }
    }

    protected void onDrawFill(Paint paint, Path path, Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    protected void onDrawStroke(Paint paint, Path path, Canvas canvas) {
        if (this.getStrokeWidth() > 0) {
            canvas.drawPath(path, paint);
        }
    }

    public void setPathBoundsCalculator(PathBounds calculator) {
        this.pathBounds = calculator;
    }

    @Override
    public void setStrokeWidth(float width) {
        // The old stroked area is marked dirty before the width changes. The flag is set before
        // the super call because super.setStrokeWidth runs updateBounds, which must fully
        // recalculate for the new width.
        this.setDirty();
        this.forceUpdateBounds = true;
        super.setStrokeWidth(width);
    }

    /**
     * @see PlexiCanvasElement#updateBounds()
     */
    @Override
    protected void updateBounds() {

        boolean translationOnly = this.isTranslation(this.lastPathUpdateDrawMatrix, this.getDrawMatrix());

        // A pure move only shifts the cached bounds, by the inverse of the last matrix followed by
        // the current one. Any other change, or a pending forced update, recomputes the bounds
        // from the path.
        if (!this.forceUpdateBounds && translationOnly) {
            //by recording the last draw matrix we are able to calculate a more accurate translation
            Matrix view = Pool.invert(this.lastPathUpdateDrawMatrix);
            view.postConcat(this.getDrawMatrix());
            this.ooMinBounds.mapPoints(view);
            this.ooMinRectStroked.mapPoints(view);
            this.ooMinRectDefault.mapPoints(view);
            Pool.recycle(view);
        }
        else {
            //if it isn't only a translation, the rotation may have affected the other bounds also
            this.forceUpdateBounds = false;

            this.pathBounds.calculateBounds(
                    this.getStrokePaint(),
                    this.getDrawMatrix(),
                    this.ooMinBounds,
                    this.ooMinRectDefault,
                    this.ooMinRectStroked
            );
        }

        // The subclass receives fullUpdate false for a pure move.
        this.invalidateDrawPath(!translationOnly);

        // Stored after the update so the next call measures its change from this draw matrix.
        this.lastPathUpdateDrawMatrix.set(this.getDrawMatrix());
    }

    abstract protected void updateDrawnPath(boolean fullUpdate, Path pathOut);
}
