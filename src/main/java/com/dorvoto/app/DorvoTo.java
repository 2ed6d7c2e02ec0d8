/*
 * At application start, wraps this application in a CanvasConfiguration and registers it as
 * CanvasActivity's shared configuration.
 */
package com.dorvoto.app;

import android.app.Application;

import app.canvas.CanvasConfiguration;

import com.dorvoto.canvas.CanvasActivity;

public class DorvoTo extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        getBaseContext();
        CanvasActivity.setConfiguration(new CanvasConfiguration(this));
    }
}
