package app.canvas;

import android.util.Log;

public class DebugLog {

	public static void logDebug(String tag, String message) {
		Log.d(tag, message);
	}
}
