/*
 * Checks the rotated minimal bounds of elements against what they actually paint. Each test builds
 * or reads an element, compares its default and stroked bounds with numbers worked out by hand,
 * and then has drawnPixels render it on a 400 by 300 bitmap and check that every painted pixel
 * lies within the stroked bounds grown by one pixel.
 */
package com.dorvoto.canvas.util.pathbounds;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;
import com.dorvoto.canvas.util.Bounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PathBoundsTest {
    private final PlexiElementFactory factory = new PlexiElementFactory(RuntimeEnvironment.getApplication());

    @Test
    public void rotatedShapeBoundsHoldItsPixelsAndItsStroke() {
        CanvasShape rect = factory.newRectangle(200, 100);
        rect.setStrokeWidth(10);
        Matrix m = new Matrix();
        m.setRotate(30);
        m.postTranslate(150, 60);
        rect.setMatrix(m);

        Bounds stroked = rect.getOoMinimalRectStroked();
        // Stroked bounds keep the 30 degree rotation, and half the stroke width of 10 pads each
        // side: 200 + 10 = 210 and 100 + 10 = 110.
        assertEquals(30, stroked.rotation(), 0.01);
        assertEquals(210, stroked.horizontalEdgeSize(), 0.01);
        assertEquals(110, stroked.verticalEdgeSize(), 0.01);
        // The default bounds leave out the stroke, so the long edge stays at 200.
        assertEquals(200, rect.getOoMinimalRectDefault().horizontalEdgeSize(), 0.01);
        drawnPixels(rect);
    }

    @Test
    public void curvedPathBoundsFollowTheCurveAndTheStroke() {
        // An arch from (20,150) to (220,150) with handles up to y = 20; the curve peaks at 52.5.
        String json = "{\"canvas\":{\"className\":\"Canvas\",\"children\":[{\"className\":\"Path\","
                + "\"segments\":[[20,150,0,0,0,-130],[220,150,0,-130,0,0]],\"closed\":false,"
                + "\"strokeStyle\":{\"strokeWidth\":8,\"strokeColor\":[0,0,0,1],\"strokeCap\":\"butt\",\"strokeJoin\":\"miter\",\"miterLimit\":10},"
                + "\"itemProps\":{\"matrix\":[1,0,0,1,0,0],\"opacity\":1}}]}}";
        CanvasElement path = factory.deserialize(json).getChild(0);

        Bounds stroked = path.getOoMinimalRectStroked();
        // With ends at y 150 and both handles at y 20, the curve at t = 0.5 is at (150 + 3·20 +
        // 3·20 + 150) / 8 = 52.5.
        assertEquals(52.5f, path.getOoMinimalRectDefault().top(), 0.01);
        float[] painted = drawnPixels(path);
        // Half the stroke width of 8 moves the top up by 4, from 52.5 to 48.5.
        assertEquals(48.5f, stroked.top(), 0.01);
        // Each stroked edge must fall within 1.5 pixels of the painted box.
        assertEquals(painted[0], stroked.left(), 1.5);
        assertEquals(painted[1], stroked.top(), 1.5);
        assertEquals(painted[2], stroked.right(), 1.5);
        assertEquals(painted[3], stroked.bottom(), 1.5);
    }

    /**
     * Draws the element and checks that every pixel it paints lies in its stroked bounds, grown by
     * a pixel for anti-aliasing; returns the box of those pixels.
     */
    private static float[] drawnPixels(CanvasElement element) {
        // A new ARGB_8888 bitmap starts fully transparent, so a non-zero pixel means the element
        // painted there.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        element.onDraw(new Canvas(bitmap));
        Bounds grown = new Bounds();
        grown.set(element.getOoMinimalRectStroked());
        grown.toMinimumBoundingRect(1);
        float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, -1, -1};
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) {
                    // Pixel centres, at x + 0.5 and y + 0.5, are tested against the grown bounds.
                    assertTrue("pixel " + x + "," + y, grown.contains(x + 0.5f, y + 0.5f));
                    box[0] = Math.min(box[0], x);
                    box[1] = Math.min(box[1], y);
                    // Right and bottom are one past the last painted pixel, so the box edges
                    // compare directly with bounds edges.
                    box[2] = Math.max(box[2], x + 1);
                    box[3] = Math.max(box[3], y + 1);
                }
            }
        }
        // A right edge still at -1 would mean nothing was painted.
        assertTrue(box[2] > 0);
        return box;
    }
}
