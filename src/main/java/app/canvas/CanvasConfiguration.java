package app.canvas;

import android.content.Context;

import com.dorvoto.canvas.Configuration;

/**
 * The canvas editor's configuration for this app, set by DorvoTo when the process starts.
 */
public class CanvasConfiguration extends Configuration {

    public CanvasConfiguration(Context context) {
        super(context);
    }
}
