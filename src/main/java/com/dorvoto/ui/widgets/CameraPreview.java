package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.canvas.CameraController;

/**
 * The camera's live picture. The preview runs while both a camera is set and the surface exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private CameraController controller;
    private boolean surfaceReady;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Null detaches the camera; releasing it is left to its owner.
     */
    public void setCamera(CameraController controller) {
        this.controller = controller;
        if (controller != null && surfaceReady) {
            controller.startPreview(getHolder());
        }
    }

    public void stopPreview() {
        if (controller != null) {
            controller.stopPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (controller != null) {
            controller.startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        stopPreview();
    }
}
