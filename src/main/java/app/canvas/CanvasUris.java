package app.canvas;

import android.content.Context;
import android.net.Uri;

import com.dorvoto.R;
import com.dorvoto.db.entities.Content;

/**
 * Where the canvas editor loads a screen's canvas document from.
 */
public class CanvasUris {

	/**
	 * The local document when the screen has one, else the document stored on the canvas server
	 * under the screen's canvas id.
	 */
	public static Uri getCanvasUri(Context context, Content content) {
		if (content.esCanvasFileUri != null) {
			return Uri.parse(content.esCanvasFileUri);
		}
		return Uri.parse(context.getString(R.string.easel_live_server) + "/v1/canvas/" + content.esCanvasId + "/");
	}
}
