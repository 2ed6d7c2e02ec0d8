/*
 * Checks that CanvasView draws a document at its true colours and places, both in the document
 * bitmap it makes for saving and on screen, where the document is fitted to the view through its
 * view matrix. It also checks that the view matrix survives saving and restoring instance state,
 * and that a shape read from JSON without a stroke style is still drawn.
 */
package com.dorvoto.canvas.view;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void drawsTheLoadedDocumentWithItsColoursInPlace() {
        PlexiElementFactory factory = new PlexiElementFactory(app);
        CanvasDocument built = factory.newDocument("doc", 400, 300);
        CanvasElement rect = factory.newRectangle(100, 60);
        rect.setArgbFillColor(0xffff0000);
        CanvasElement ellipse = factory.newEllipse(80, 80);
        ellipse.setArgbFillColor(0xff0000ff);
        Matrix m = new Matrix();
        m.setTranslate(200, 100);
        ellipse.setMatrix(m);
        built.addChild(rect);
        built.addChild(ellipse);
        // The document is read back from JSON, so the drawing is checked on a loaded document, not
        // on the one just built.
        CanvasDocument doc = factory.deserialize(factory.serialize(built));

        CanvasView view = new CanvasView(app, null);
        view.init(doc, null);
        Bitmap saved = view.createDocumentBitmap();
        // (50,30) is the centre of the 100 by 60 rectangle, and (240,140) the centre of the 80 by
        // 80 ellipse moved to (200,100).
        assertEquals(0xffff0000, saved.getPixel(50, 30));
        assertEquals(0xff0000ff, saved.getPixel(240, 140));
        // (203,103) is inside the ellipse's box but outside the ellipse near its corner, so it
        // shows the white background.
        assertEquals(0xffffffff, saved.getPixel(203, 103));
        assertEquals(0xffffffff, saved.getPixel(350, 250));

        // On screen the document is fitted to the view: 400 x 300 into 800 x 800 is scaled by 2.
        view.layout(0, 0, 800, 800);
        Bitmap screen = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);
        view.onRender(new Canvas(screen), new RectF(0, 0, 800, 800));
        float[] pts = {50, 30, 240, 140};
        // Document points are mapped to screen pixels with the same view matrix the render used.
        view.getViewMatrix().mapPoints(pts);
        assertEquals(0xffff0000, screen.getPixel((int) pts[0], (int) pts[1]));
        assertEquals(0xff0000ff, screen.getPixel((int) pts[2], (int) pts[3]));
        // (400,20) lies on screen outside the document area, where the view paints its background
        // colour.
        assertEquals(app.getResources().getColor(com.dorvoto.canvas.R.color.document_bg_color), screen.getPixel(400, 20));

        // A view recreated from saved state keeps the place of the document.
        CanvasView restored = new CanvasView(app, null);
        restored.init(doc, null);
        restored.onRestoreInstanceState(view.onSaveInstanceState());
        // The restored view ends up with a view matrix equal to the original's, even though it was
        // never laid out.
        assertEquals(view.getViewMatrix(), restored.getViewMatrix());
    }

    @Test
    public void aShapeReadWithoutStrokeIsDrawn() {
        String json = "{\"canvas\":{\"className\":\"Canvas\",\"artboard\":{\"size\":[100,100]},"
                + "\"children\":[{\"className\":\"Shape\",\"type\":\"rectangle\",\"size\":[50,50],\"radius\":[0,0],"
                + "\"fillStyle\":{\"fillColor\":[1,0,0,1]}}]}}";
        CanvasView view = new CanvasView(app, null);
        view.init(new PlexiElementFactory(app).deserialize(json), null);
        // (25,25) is the centre of the 50 by 50 rectangle.
        assertEquals(0xffff0000, view.createDocumentBitmap().getPixel(25, 25));
    }
}
