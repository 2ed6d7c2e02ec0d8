/*
 * Checks that FrameColors.load takes a swatch from a bitmap, reports it through the callback and
 * caches it under the given key. A later load with the same key then returns the same Swatch
 * object, flagged as cached, without reading the new bitmap.
 */
package app.canvas.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FrameColorsTest {

    /**
     * The callback fills these fields, so the test can read what load reported and whether the
     * result came from the cache.
     */
    private FrameColors.Swatch loaded;
    private boolean fromCache;

    @Test
    public void theEdgeColourIsTakenOnceAndThenServedFromTheCache() {
        // A mostly black screen with a blue border, the top edge of which is red.
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 40; x++) {
            // The inner condition skips column 0, column 39 and row 59, so they stay blue. Row 0
            // is then painted red, which leaves the border with 156 blue pixels and 40 red ones,
            // and the expected colour is blue.
            for (int y = 1; y < 59 && x > 0 && x < 39; y++) {
                bitmap.setPixel(x, y, Color.BLACK);
            }
            bitmap.setPixel(x, 0, Color.RED);
        }
        FrameColors.Callback callback = (swatch, b, cached) -> { loaded = swatch; fromCache = cached; };

        FrameColors.load("url", bitmap, "key-1", callback);
        assertEquals(Color.BLUE, loaded.color());
        assertEquals(false, fromCache);

        FrameColors.Swatch first = loaded;
        // A different, blank 4x4 bitmap under the same key must still give the first swatch, which
        // shows that the key, not the pixels, selects the result.
        FrameColors.load("url", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "key-1", callback);
        assertSame(first, loaded);
        assertEquals(true, fromCache);
        // get reads the same cache directly by key, without a bitmap.
        assertSame(first, FrameColors.get("key-1"));
    }
}
