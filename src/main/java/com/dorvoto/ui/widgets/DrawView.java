/*
 * A finger-painting view that records strokes as commands in the coordinate space of a DeviceFrame
 * and shows them scaled down in an off-screen bitmap centred in the view. Touch points are mapped
 * from view to frame coordinates and passed to the DrawState, which builds a PathCommand while the
 * finger moves and commits it to drawList on release. onDraw replays the committed commands into
 * the buffer only when invalidateBuffer is set, then draws the stroke in progress and copies the
 * bitmap to the screen. createBitmap replays the same list at full frame size. onSizeChanged
 * creates the buffer and scale that drawing and touch mapping rely on.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.canvas.DeviceFrame;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {
    private Bitmap bitmap;
    private Canvas buffer;
    /**
     * Set whenever drawList changes; tells onDraw to clear the buffer and replay every committed
     * command.
     */
    private boolean invalidateBuffer;
    private int bufferX;
    private int bufferY;
    /**
     * Frame pixels per buffer pixel: touch offsets are multiplied by it to reach frame
     * coordinates, and its inverse is the buffer canvas matrix.
     */
    private float frameScale;
    private DeviceFrame frame = DeviceFrame.IPHONE5;
    private DrawState drawState = new PathState();
    private float strokeWidth = 12;
    private int fgColor = Color.BLACK;
    private int bgColor = Color.WHITE;
    private Matrix matrix = new Matrix();
    private List<DrawCommand> drawList = new ArrayList<>();
    private Paint mPaint = new Paint();

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setDeviceFrame(DeviceFrame frame) {
        this.frame = frame;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setColor(int color) {
        fgColor = color;
    }

    public int getColor() {
        return fgColor;
    }

    public void undo() {
        if (drawList.size() > 0) {
            drawList.remove(drawList.size() - 1);
            invalidateBuffer = true;
            invalidate();
        }
    }

    /**
     * Passing true recycles the on-screen bitmap and nulls the buffer, so onDraw draws nothing
     * until onSizeChanged builds a new one. The returned bitmap is frame-sized, with the committed
     * commands replayed over the background colour from a copy of the list.
     */
    public Bitmap createBitmap(boolean canNullCurrent) {
        if (canNullCurrent && bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            buffer = null;
        }

        Bitmap fullSize = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.RGB_565);
        Canvas fullCanvas = new Canvas(fullSize);
        fullCanvas.drawColor(bgColor);

        List<DrawCommand> copy = new ArrayList<>(drawList);
        for (DrawCommand command : copy) {
            command.draw(fullCanvas, mPaint);
        }

        return fullSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Rect rect = new Rect();
        frame.fitInside(0, 0, w, h, rect);

        bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.RGB_565);
        buffer = new Canvas(bitmap);
        invalidateBuffer = true;

        // Example: a frame 640 wide fitted into a rect 320 wide gives frameScale 2 and a matrix
        // scale of 0.5, so frame coordinates land at half size in the buffer.
        frameScale = (float)frame.getWidth() / rect.width();
        matrix.setScale(1.0f / frameScale, 1.0f / frameScale);

        bufferX = (w / 2) - (bitmap.getWidth() / 2);
        bufferY = (h / 2) - (bitmap.getHeight() / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (buffer != null) {
            buffer.setMatrix(matrix);

            if (invalidateBuffer && bitmap != null) {
                buffer.drawColor(bgColor);
                for (DrawCommand command : drawList) {
                    command.draw(buffer, mPaint);
                }
                invalidateBuffer = false;
            }

            if (bitmap != null) {
                // The stroke in progress is painted over the buffer on each frame but only joins
                // drawList on commit, which then forces a full replay.
                DrawCommand current = drawState.getCurrent();
                if (current != null) {
                    current.draw(buffer, mPaint);
                }

                canvas.drawBitmap(bitmap, bufferX, bufferY, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        // Example: with bufferX 40 and frameScale 2, a touch at x 140 maps to frame x 200.
        float xOnFrame = (x - bufferX) * frameScale;
        float yOnFrame = (y - bufferY) * frameScale;

        // Cancel ends the stroke like up; other actions are ignored; returning true keeps the rest
        // of the gesture coming.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drawState.onTouchStart(xOnFrame, yOnFrame);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                drawState.onTouchMove(xOnFrame, yOnFrame);
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                drawState.onTouchEnd(xOnFrame, yOnFrame);
                invalidate();
                break;
        }

        return true;
    }

    /**
     * Returns the live list, and changes made through it do not set invalidateBuffer.
     */
    public List<DrawCommand> getDrawList() {
        return drawList;
    }

    public void setDrawList(List<DrawCommand> drawList) {
        this.drawList = drawList;
        invalidateBuffer = true;
        invalidate();
    }

    private void commit(DrawCommand command) {
        drawList.add(command);
        invalidateBuffer = true;
    }

    private abstract class DrawState {
        public abstract void onTouchStart(float x, float y);
        public abstract void onTouchMove(float x, float y);
        public abstract void onTouchEnd(float x, float y);
        public abstract DrawCommand getCurrent();
    }

    private class PathState extends DrawState {
        private PathCommand current;

        @Override
        public void onTouchEnd(float x, float y) {
            // Closes the path, moves it into drawList and clears current, so onDraw stops painting
            // it as the stroke in progress.
            current.updatePath(x, y, true);
            commit(current);
            current = null;
        }

        @Override
        public void onTouchMove(float x, float y) {
            current.updatePath(x, y, false);
        }

        @Override
        public void onTouchStart(float x, float y) {
            // Width and colour are captured now, so later calls to setStrokeWidth or setColor
            // leave this stroke unchanged; the width is truncated, so 12.5 becomes 12.
            current = new PathCommand(x, y, (int) strokeWidth, fgColor);
        }

        @Override
        public DrawCommand getCurrent() {
            return current;
        }
    }

    public abstract class DrawCommand {
        protected float startX;
        protected float startY;

        public DrawCommand(float startX, float startY) {
            this.startX = startX;
            this.startY = startY;
        }

        public abstract void draw(Canvas canvas, Paint paint);
    }

    private class PathCommand extends DrawCommand {
        private final float TOUCH_TOLERANCE = 4;
        private float mX;
        private float mY;
        private Path path;
        private int strokeWidth;
        private int color;

        public PathCommand(float startX, float startY, int strokeWidth, int color) {
            super(startX, startY);

            path = new Path();
            path.moveTo(startX, startY);

            this.strokeWidth = strokeWidth;
            this.color = color;
            this.mX = startX;
            this.mY = startY;
        }

        public void updatePath(float x, float y, boolean finish) {
            if (finish) {
                // The closing segment runs to the last accepted point (mX, mY), not to the x and y
                // passed in.
                path.lineTo(mX, mY);
            } else {
                // Ignore movements smaller than the tolerance; smooth the rest with a quadratic curve
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                // Example: from (0,0), a move to (10,2) passes the tolerance, adds a curve with
                // control (0,0) ending at (5,1) and makes (10,2) current. A following move to
                // (11,3) is under 4 on both axes and is ignored.
                if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                    path.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                    mX = x;
                    mY = y;
                }
            }
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            // One Paint is shared by all commands, so each command sets the width and colour
            // before it draws.
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(color);

            canvas.drawPath(path, paint);
        }
    }
}
