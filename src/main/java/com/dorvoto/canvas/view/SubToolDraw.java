/*
 * Hosts a touch drawing area whose freehand strokes become the tool's value, a list of PathSegment
 * objects. Each stroke is kept twice: as a PathSegment of points, and appended to one Android Path
 * that onDraw paints. init seeds both the parent's initial value and the zone's own segment list,
 * and lifting or cancelling a touch reports the full list through fireToolUpdate. The lists are
 * saved and restored in a Bundle under "current" and "initial", and the zone must be linked back
 * to the tool before it restores state or receives touches.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.util.PathSegment;

import java.util.ArrayList;
import java.util.List;

public class SubToolDraw extends SubTool<ArrayList<PathSegment>> {

    private DrawZone drawZone;
    private Paint.Join defaultPaintJoin = Paint.Join.ROUND;
    private Paint.Cap defaultPaintCap = Paint.Cap.ROUND;
    private float defaultStrokeWidth;

    public SubToolDraw(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_path_tool, this);
        registerConfirmTextView((ConfirmTextView) findViewById(R.id.drawConfirm));

        // Stroke width is 6 density-independent pixels turned into real pixels, so on a screen
        // with density 2.0 it is 12 pixels.
        defaultStrokeWidth = 6f * context.getResources().getDisplayMetrics().density;

        drawZone = (DrawZone) findViewById(R.id.drawZone);
        // Linking copies the default join, cap and width into the zone's paint, so it must follow
        // the findViewById that finds the zone.
        drawZone.setSubToolDraw(this);
    }

    public Paint.Cap getDefaultCap() {
        return defaultPaintCap;
    }

    public Paint.Join getDefaultJoin() {
        return defaultPaintJoin;
    }

    public float getDefaultStrokeWidth() {
        return defaultStrokeWidth;
    }

    /**
     * Records the segments as the tool's initial value, then builds the visible path from them
     * with the given stroke width.
     */
    public void init(float strokeWidth, int primaryColor, ArrayList<PathSegment> segments) {
        setInitialValue(segments);

        drawZone.init(strokeWidth, primaryColor, segments);
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<PathSegment> restoreCurrent(Bundle state) {
        // The key must match the one written in onSave, or restore returns null.
        return state.getParcelableArrayList("current");
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<PathSegment> restoreInitial(Bundle state) {
        return state.getParcelableArrayList("initial");
    }

    @Override
    public void onSave(Bundle state, ArrayList<PathSegment> current, ArrayList<PathSegment> initial) {
        state.putParcelableArrayList("current", current);
        state.putParcelableArrayList("initial", initial);
    }

    public static class DrawZone extends View {

        private Paint mPaint;
        private Path path;
        private ArrayList<PathSegment> segments = new ArrayList<>();
        private PathSegment current = null;
        private SubToolDraw subToolDraw;

        public DrawZone(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);

            mPaint = new Paint();
            mPaint.setAntiAlias(true);
            mPaint.setDither(true);
            mPaint.setStyle(Paint.Style.STROKE);
        }

        /**
         * Each segment's first point starts a new subpath with moveTo and its later points join
         * with lineTo, so two segments of three points give two moveTo and four lineTo calls. A
         * null list leaves an empty path.
         */
        public void buildRealPath(ArrayList<PathSegment> segments) {
            path = new Path();

            if (segments != null) {
                for (PathSegment segment : segments) {
                    List<float[]> contourPoints = segment.getContourPoints();
                    for (int i = 0; i < contourPoints.size(); i++) {
                        float[] p = contourPoints.get(i);
                        if (i == 0) {
                            path.moveTo(p[0], p[1]);
                        } else {
                            path.lineTo(p[0], p[1]);
                        }
                    }
                }
            }
        }

        public void init(float strokeWidth, int primaryColor, ArrayList<PathSegment> initialPath) {

            //in case of multiple initialization
            segments.clear();
            if (initialPath != null) {
                // Copies the entries into the zone's own list, so later strokes are appended there
                // rather than to the caller's list.
                segments.addAll(initialPath);
            }

            buildRealPath(segments);

            // This width replaces the default width that setSubToolDraw put on the paint.
            mPaint.setStrokeWidth(strokeWidth);
            mPaint.setColor(Color.BLACK);

            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            if (path != null) {
                canvas.drawPath(path, mPaint);
            }
            canvas.restore();
        }

        @Override
        protected void onRestoreInstanceState(Parcelable state) {
            super.onRestoreInstanceState(state);

            // Rebuilds the list and the path from the parent tool's current value, which relies on
            // subToolDraw having been set.
            segments = new ArrayList<>();
            if (subToolDraw.getCurrent() != null) {
                segments.addAll(subToolDraw.getCurrent());
            }
            buildRealPath(subToolDraw.getCurrent());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new stroke opens a subpath in the drawn path and a new segment in the list
                    // at the same point, keeping the two in step.
                    path.moveTo(event.getX(), event.getY());

                    current = new PathSegment(event.getX(), event.getY());
                    segments.add(current);
                    break;
                case MotionEvent.ACTION_MOVE:
                    path.lineTo(event.getX(), event.getY());
                    current.lineTo(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                    // Reports the whole segment list, not only the stroke just finished.
                    subToolDraw.fireToolUpdate(segments, false);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    subToolDraw.fireToolUpdate(segments, false);
                    break;
                default:
                    // Other actions are consumed without a redraw.
                    return true;
            }
            invalidate();
            return true;
        }

        public void setSubToolDraw(SubToolDraw subToolDraw) {
            this.subToolDraw = subToolDraw;

            mPaint.setStrokeJoin(subToolDraw.getDefaultJoin());
            mPaint.setStrokeCap(subToolDraw.getDefaultCap());
            mPaint.setStrokeWidth(subToolDraw.getDefaultStrokeWidth());
        }
    }
}
