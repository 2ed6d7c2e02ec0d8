package app.canvas;

import android.graphics.Rect;

import com.dorvoto.R;

/**
 * Device a project's screens are framed in. frameName is the value of the "ui-prj-frame"
 * property; width and height are the device's screen in pixels, portrait.
 */
public enum DeviceFrame {
	NEXUS5("nexus5", R.string.device_nexus5, 1080, 1920),
	HTC_ONE("htcone", R.string.device_htc_one, 1080, 1920),
	IPHONE4S("iphone4s", R.string.device_iphone4s, 640, 960),
	IPHONE5("iphone5", R.string.device_iphone5, 640, 1136),
	IPHONE5C("iphone5c", R.string.device_iphone5c, 640, 1136),
	IPHONE6("iphone6", R.string.device_iphone6, 750, 1334),
	IPHONE_6_PLUS("iphone6plus", R.string.device_iphone6_plus, 1242, 2208),
	IPAD("ipad", R.string.device_ipad, 1536, 2048),
	GALAXY_5("galaxys5", R.string.device_galaxy_s5, 1080, 1920),
	LUMNIA_920("lumia920", R.string.device_lumia920, 768, 1280),
	WATCH42("watch42", R.string.device_watch42, 312, 390),
	WATCH38("watch38", R.string.device_watch38, 272, 340),
	WEBFRAME("web", R.string.device_web, 1024, 768),
	DESKTOP("desktop", R.string.device_desktop, 1440, 900);

	private String frameName;
	private int friendlyNameResId;
	private int width;
	private int height;

	DeviceFrame(String frameName, int friendlyNameResId, int width, int height) {
		this.frameName = frameName;
		this.friendlyNameResId = friendlyNameResId;
		this.width = width;
		this.height = height;
	}

	/**
	 * Null when no frame has that name.
	 */
	public static DeviceFrame findByName(String name) {
		for (DeviceFrame frame : values()) {
			if (frame.frameName.equals(name)) {
				return frame;
			}
		}
		return null;
	}

	public String frameName() {
		return frameName;
	}

	public int getFriendlyNameResId() {
		return friendlyNameResId;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * A device frame of fixed size, as opposed to the web and desktop frames.
	 */
	public boolean isFixedFrame() {
		return this != WEBFRAME && this != DESKTOP;
	}

	public void fitInside(int x, int y, int w, int h, Rect out) {
		fitInside(x, y, w, h, out, Orientation.PORTRAIT);
	}

	/**
	 * The largest rect of the frame's shape (width and height swapped for LANDSCAPE) inside the
	 * box, centred in it.
	 */
	public void fitInside(int x, int y, int w, int h, Rect out, Orientation orientation) {
		fit(x, y, w, h, out, orientation, false);
	}

	/**
	 * The smallest rect of the frame's shape that covers the box, centred on it.
	 */
	public void fitOutside(int x, int y, int w, int h, Rect out, Orientation orientation) {
		fit(x, y, w, h, out, orientation, true);
	}

	private void fit(int x, int y, int w, int h, Rect out, Orientation orientation, boolean outside) {
		boolean landscape = orientation == Orientation.LANDSCAPE;
		float frameW = landscape ? height : width;
		float frameH = landscape ? width : height;
		float scaleW = w / frameW;
		float scaleH = h / frameH;
		float scale = outside ? Math.max(scaleW, scaleH) : Math.min(scaleW, scaleH);
		int outW = Math.round(frameW * scale);
		int outH = Math.round(frameH * scale);
		int left = x + (w - outW) / 2;
		int top = y + (h - outH) / 2;
		out.set(left, top, left + outW, top + outH);
	}
}
