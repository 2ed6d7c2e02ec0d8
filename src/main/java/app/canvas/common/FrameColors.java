package app.canvas.common;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * The background colour of a screenshot, shown around it in its device frame: the colour met most
 * often along the image's edges. Colours are kept by key once found.
 */
public class FrameColors {

	public interface Callback {
		void onColorLoaded(Swatch swatch, Bitmap bitmap, boolean fromCache);
	}

	public static class Swatch {
		private final int color;

		Swatch(int color) {
			this.color = color;
		}

		public int color() {
			return color;
		}
	}

	private static final Map<String, Swatch> cache = new HashMap<>();

	/**
	 * Null until a colour was loaded for the key.
	 */
	public static synchronized Swatch get(String key) {
		return cache.get(key);
	}

	/**
	 * Answers at once: from the cache when the key is known, else from the bitmap's edges, which
	 * is then kept under the key. A null bitmap gives nothing to read, so no answer.
	 */
	public static void load(String imageUrl, Bitmap bitmap, String key, Callback callback) {
		Swatch swatch = get(key);
		if (swatch != null) {
			callback.onColorLoaded(swatch, bitmap, true);
		} else if (bitmap != null) {
			swatch = new Swatch(edgeColor(bitmap));
			synchronized (FrameColors.class) {
				cache.put(key, swatch);
			}
			callback.onColorLoaded(swatch, bitmap, false);
		}
	}

	/**
	 * The most frequent colour of the border pixels, counted with the low 4 bits of each channel
	 * dropped so that near shades count as one; the answer is the average of that group.
	 */
	static int edgeColor(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[2 * w + 2 * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, 1);
		bitmap.getPixels(pixels, w, w, 0, h - 1, w, 1);
		bitmap.getPixels(pixels, 2 * w, 1, 0, 0, 1, h);
		bitmap.getPixels(pixels, 2 * w + h, 1, w - 1, 0, 1, h);

		Map<Integer, long[]> groups = new HashMap<>();
		long[] best = null;
		for (int p : pixels) {
			int group = p & 0xf0f0f0f0;
			long[] sums = groups.get(group);
			if (sums == null) {
				sums = new long[5];
				groups.put(group, sums);
			}
			sums[0]++;
			sums[1] += (p >>> 24);
			sums[2] += (p >> 16) & 0xff;
			sums[3] += (p >> 8) & 0xff;
			sums[4] += p & 0xff;
			if (best == null || sums[0] > best[0]) {
				best = sums;
			}
		}
		long n = best[0];
		return (int) (best[1] / n) << 24 | (int) (best[2] / n) << 16 | (int) (best[3] / n) << 8
				| (int) (best[4] / n);
	}
}
