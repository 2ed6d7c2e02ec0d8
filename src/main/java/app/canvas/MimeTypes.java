package app.canvas;

import java.io.File;
import java.net.URLConnection;

/**
 * MIME type from a file name's extension; null when the extension is unknown.
 */
public class MimeTypes {

	public static String getMimeType(String path) {
		return URLConnection.guessContentTypeFromName(path);
	}

	public static String getMimeType(File file) {
		return getMimeType(file.getName());
	}
}
