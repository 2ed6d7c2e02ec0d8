package com.dorvoto.canvas.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that paints on request. Requests made before a paint has run are merged into one
 * paint on the main thread, which happens only while the surface exists.
 */
public abstract class DrawView extends SurfaceView implements SurfaceHolder.Callback {

    protected SurfaceHolder holder;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean hasSurface;
    private boolean paintPending;

    private final Runnable paintRunner = new Runnable() {
        @Override
        public void run() {
            paintPending = false;
            if (hasSurface) {
                doPaint();
            }
        }
    };

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
    }

    /**
     * Draws into the surface through holder.
     */
    public abstract void doPaint();

    public void requestPaint() {
        if (!paintPending) {
            paintPending = true;
            handler.post(paintRunner);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        requestPaint();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        requestPaint();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }
}
