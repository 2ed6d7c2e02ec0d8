/*
 * Resolves the image to load for content items and projects: either a local file URI or a remote
 * address with a fixed crop, width and quality query suffix appended. Screen metrics are measured
 * once into the shared static DisplayInfo, and every public entry point except the two Gravatar
 * helpers calls ensureDisplayInfo first. A remote address counts as an image when a MIME type
 * looked up from its path (as stripScheme extracts it) starts with "image". It counts as uploaded
 * when the content's pending-upload flag is clear; otherwise the local file URI is the fallback.
 */
package app.canvas;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.GravatarData;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.AppPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class ImageUrls {

	/**
	 * Created lazily by ensureDisplayInfo and rebuilt whenever the image-size preference no longer
	 * matches the one it was built with.
	 */
	private static DisplayInfo screenInfo;

	static {
		Pattern.compile(".*secure.gravatar.com/avatar/([0-9a-fA-F]+).*");
	}

	private static class DisplayInfo {
		private int maxWidth;
		private int maxHeight;
		private boolean tablet;
		private int minDimension;
		private int thumbWidth;
		private int thumbHeight;
		private Point thumbSize;
		private int maxPixels;

		/**
		 * Example for a 1080x1920 phone with the preference off: minDimension 1080, thumb 360x720,
		 * maxWidth min(4096, 1620) = 1620, maxHeight 4096, maxPixels 9,000,000.
		 */
		public DisplayInfo(Context context) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			Point screenSize = new Point();
			// getSize exists only from this API level, so older devices read width and height
			// separately.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				d.getSize(screenSize);
			} else {
				screenSize.x = d.getWidth();
				screenSize.y = d.getHeight();
			}
			minDimension = Math.min(screenSize.x, screenSize.y);
			tablet = AppPreferences.optimizeImageSizes(context);

			// The preference lowers both the edge cap and the pixel cap.
			int bounds = tablet ? 2048 : 4096;

			thumbWidth = Math.min((int) (minDimension / 3f), 1600);
			thumbHeight = Math.min((int) (minDimension / 3f * 2), 1600);
			thumbSize = new Point(thumbWidth, thumbHeight);
			maxWidth = Math.min(bounds, (int)(screenSize.x * 1.5));
			maxHeight = bounds;
			maxPixels = tablet ? 2000 * 2000 : 3000 * 3000;
		}

		public Point getThumbSize() {
			return thumbSize;
		}

		/**
		 * Compares the cached flag with the current preference so a settings change triggers
		 * remeasurement.
		 */
		public boolean isStale(Context context) {
			return tablet != AppPreferences.optimizeImageSizes(context);
		}
	}

	public static Rect fitBounds(Context context, int imageWidth, int imageHeight) {
		ensureDisplayInfo(context);
		return computeBounds(imageWidth, imageHeight, screenInfo.maxWidth, screenInfo.maxHeight, screenInfo.maxPixels);
	}

	/**
	 * The height comes from fitWidth with every argument pair swapped, so each axis is fitted
	 * independently while keeping the image's aspect ratio.
	 */
	private static Rect computeBounds(int imageWidth, int imageHeight, int maxWidth, int maxHeight, int maxPixels) {
		int w = fitWidth(maxWidth, maxHeight, imageWidth, imageHeight);
		int h = fitWidth(maxHeight, maxWidth, imageHeight, imageWidth);

		// Shrink dimensions proportionally if too much data
		if (maxPixels != -1 && w * h > maxPixels) {
			// Taking the square root of the area ratio shrinks both sides equally: 2000x2500
			// against 4,000,000 gives scale 0.8, sqrt about 0.894, so 1788x2236.
			float scale = maxPixels / (float) (w * h);
			double sqrt = Math.sqrt(scale);
			w = (int) (w * sqrt);
			h = (int) (h * sqrt);
		}
		return new Rect(0, 0, w, h);
	}

	private static String buildCropUrl(final String url, int width, int height, int boundsWidth, int boundsHeight) {
		String imageUrl = url;
		// The url is returned unchanged unless a size is unknown (-1) or reaches the bounds. For
		// tall bounds, the portrait-shaped suffix is used instead of the first.
		if (height == -1 || width == -1 || width >= boundsWidth || height >= boundsHeight) {
			String suffix = "&crop=320,offset-x0,offset-y0&dpr=1&fake=.png&quality=99&width=320";
			imageUrl = appendSuffix(imageUrl, suffix);
			// Appended to the untouched url, so it replaces the first suffix rather than adding to
			// it.
			if (boundsWidth < boundsHeight) {
				suffix = "&crop=320:568.8888888888889,offset-x0,offset-y0&dpr=1&fake=.png&quality=95&width=320";
				imageUrl = appendSuffix(url, suffix);
			}
		}

		return imageUrl;
	}

	private static String appendSuffix(String url, String toAppend) {
		return url + toAppend;
	}

	public static String getGravatarUrl(User profile) {
		// Email is lowercased and trimmed before hashing, so case or surrounding spaces do not
		// change the hash.
		String hash = md5(profile.email.toLowerCase().trim());
		return "http://127.0.0.1:8765/avatar/" + hash + "?s=200&r=pg&d=404";
	}

	public static String getGravatarUrl(GravatarData gravatar) {
		return gravatar == null ? null : gravatar.url;
	}

	public synchronized static String getImageUrl(Context context, ContentBase content) {
		ensureDisplayInfo(context);
		// Not an uploaded image means the local file URI wins; with neither, the result is null.
		boolean isUrl = isImageUrl(content.url) && isUploaded(content);
		if (!isUrl && content.imageFileUri != null) {
			return content.imageFileUri;
		} else if (isUrl) {
			String imageUrl = content.url;
			// For a 3000x4000 image and the phone above, the bounds are 1620x2160; 3000 >= 1620
			// triggers cropping, and because 1620 < 2160 the portrait suffix is chosen.
			Rect bounds = ImageUrls.fitBounds(context, content.width, content.height);
			int boundW = bounds.width();
			int boundH = bounds.height();
			return buildCropUrl(imageUrl, content.width, content.height, boundW, boundH);
		}
		return null;
	}

	public static Point getScreenSize(Context context) {
		ensureDisplayInfo(context);
		// Returns the cached thumbnail size: a third of the shorter screen side wide and two
		// thirds tall, each capped at 1600.
		return screenInfo.getThumbSize();
	}

	public synchronized static String getProjectImageUrl(Context context, Project project) {
		// Without a remote project image, the local file URI is returned, which may itself be
		// null.
		return project.projectImage == null ? project.projectImageFileUri : buildProjectImageUrl(context, project.getProps(),
																		project.projectImage);
	}

	public synchronized static String getProjectImageUrl(Context context, ExploreData data) {
		return buildProjectImageUrl(context, data.getProps(), data.initialImageUrl);
	}

	private synchronized static String buildProjectImageUrl(Context context, CachedProps pf, String baseUrl) {
		ensureDisplayInfo(context);
		if (baseUrl == null) {
			return null;
		}
		Orientation o = pf.getOrientation();
		// The portrait-shaped suffix is used only for non-landscape projects whose device frame
		// exists and is fixed.
		boolean lowResThumb = o != Orientation.LANDSCAPE && pf.getDeviceFrame() != null && pf.getDeviceFrame().isFixedFrame();
		String suffix = lowResThumb ? "&crop=320:568.8888888888889,offset-x0,offset-y0&dpr=1&fake=.png&quality=95&width=320"
				: "&crop=320,offset-x0,offset-y0&dpr=1&fake=.png&quality=99&width=320";
		return appendSuffix(baseUrl, suffix);
	}

	/**
	 * A bound of -1 means unbounded on that axis and falls back to the image size; example: bounds
	 * 1000x500 with a 400x400 image give 1000 > 500, so w becomes 500.
	 */
	private static int fitWidth(int boundW, int boundH, int imageW, int imageH) {
		int w = boundW == -1 ? imageW : boundW;
		int h = boundH == -1 ? imageH : boundH;
		double aspect = imageH / (double) imageW;
		if (w * aspect > h) {
			w = (int) (h / aspect);
		}
		return w;
	}

	public synchronized static String getThumbUrl(Context context, ContentBase content) {
		ensureDisplayInfo(context);
		boolean isUrl = isImageUrl(content.url) && isUploaded(content);
		if (!isUrl && content.thumbFileUri != null) {
			return content.thumbFileUri;
		} else if (isUrl) {
			String imageUrl = content.url;
			// Landscape images (strictly wider than tall) get 1200x260 bounds; square and portrait
			// get 260x1200, so an 800x1000 image is cropped with the portrait suffix.
			int boundH = content.width > content.height ? 260 : 1200;
			int boundW = content.width > content.height ? 1200 : 260;
			return buildCropUrl(imageUrl, content.width, content.height, boundW, boundH);
		}
		return null;
	}

	public static boolean isUploaded(ContentBase content) {
		// The upload flag being set means the image has not finished uploading.
		return isImageUrl(content.url) && (content.uploadState & ContentBase.UPLOAD_IMAGE) != ContentBase.UPLOAD_IMAGE;
	}

	private static void ensureDisplayInfo(Context context) {
		// Rebuilds on first use or after the preference changes; the new instance replaces the old
		// one for all callers.
		if (screenInfo == null || screenInfo.isStale(context)) {
			screenInfo = new DisplayInfo(context);
		}
	}

	public static boolean isImageUrl(String url) {
		// Any failure, including a null url or a path the lookup rejects, is treated as not an
		// image.
		try {
			return MimeTypes.getMimeType(stripScheme(url)).startsWith("image");
		} catch (Throwable t) {
			return false;
		}
	}

	private static String md5(String string) {
		// Returns an empty string when MD5 is unavailable; otherwise 16 digest bytes become 32
		// lowercase hex digits.
		byte[] hash = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes());
			hash = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		StringBuilder hex = new StringBuilder();
		for (byte aHash : hash) {
			// keep two hex digits per byte
			if ((0xFF & aHash) < 0x10) {
				hex.append('0');
			}
			hex.append(Integer.toHexString(0xFF & aHash));
		}
		return hex.toString();
	}

	private static String stripScheme(String link) {
		int i = link.indexOf(58); // Find first colon
		if (i > -1) {
			if (i + 1 == link.length()) {
				return null; // return for trailing colon
			}
			// A colon not followed by '/' is treated as a non-hierarchical link and yields no
			// path.
			if (link.charAt(i + 1) != '/') {
				return null;
			}
		}

		// skip the authority part after "//"
		int j, k;
		int length = link.length();
		if (length > i + 2 && link.charAt(i + 1) == '/' && link.charAt(i + 2) == '/') {
			j = i + 3;
			authority:
			while (j < length) {
				switch (link.charAt(j)) {
				case '#':
					// A fragment or query inside the authority means there is no path, so the
					// empty string is returned.
					return "";
				case '/':
					break authority;
				case '?':
					return "";
				}
				j++;
			}
		} else {
			// Without "//" the path starts right after the colon, or at index 0 when there is no
			// colon.
			j = i + 1;
		}

		k = j;
		path:
		while (k < length) {
			switch (link.charAt(k)) {
			case '#':
			case '?':
				break path;
			}
			k++;
		}

		// path without scheme, authority, query and fragment
		return link.substring(j, k);
	}
}
