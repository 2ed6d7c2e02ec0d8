/*
 * Round-trips documents through PlexiElementFactory's JSON form. One test builds a document of
 * every element kind, serializes and reads it back, and compares the two trees element by element
 * with assertSameElements, then checks that the copy serializes to the same string. The other
 * tests read hand-written JSON: a text without a colour, which must still take one, and an unknown
 * className, which must load as PlexiUnknown and be written out once.
 */
package com.dorvoto.canvas.plexi.elements;

import android.app.Application;
import android.graphics.Matrix;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.util.PathSegment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlexiElementFactoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets its own factory over the
     * Robolectric application.
     */
    private final PlexiElementFactory factory = new PlexiElementFactory(app);

    @Test
    public void documentSurvivesJson() {
        // Fonts are registered before any text element is built or read.
        TtfFont.initAll(app);
        CanvasDocument doc = factory.newDocument("doc", 800, 600);
        CanvasShape rect = factory.newRectangle(200, 100);
        rect.setArgbFillColor(0xff336699);
        rect.setBorderRadius(8, 4);
        Matrix m = new Matrix();
        // Rotate by 30 degrees and then move by (100,200), so the round trip has to keep a
        // non-trivial matrix.
        m.setRotate(30);
        m.postTranslate(100, 200);
        rect.setMatrix(m);
        CanvasText text = factory.newText("Hello\nworld", 260);
        text.setArgbTextColor(0xff102030);
        PathSegment stroke1 = new PathSegment(10, 10);
        stroke1.lineTo(60, 40);
        PathSegment stroke2 = new PathSegment(20, 90);
        stroke2.lineTo(80, 70);
        CanvasElement group = factory.newGroup();
        group.addChild(factory.newEllipse(50, 30));
        // A raster with a file URL inside a group, so nested children are written and read as
        // well.
        group.addChild(factory.newRaster("file:///sdcard/pic.png", 400, 300, 200));
        for (CanvasElement e : new CanvasElement[]{rect, factory.newEllipse(120, 80), text,
                factory.newCompoundPath(Arrays.asList(stroke1, stroke2)), group}) {
            doc.addChild(e);
        }
        // Children are invalidated after being added and before serializing.
        doc.invalidateChildren();

        String json = factory.serialize(doc);
        CanvasDocument copy = factory.deserialize(json);
        assertSameElements(doc, copy);
        // Serializing the copy gives the very same string, so writing then reading then writing
        // loses and reorders nothing.
        assertEquals(json, factory.serialize(copy));
        // one className for each node: canvas, 5 children, 2 contours, 2 in the group, task list
        assertEquals(11, json.split("\"className\"").length - 1);
        // The text comes back with a newline after its last line.
        assertEquals("Hello\nworld\n", ((CanvasText) copy.getChild(2)).getText());
        // A compound path built from strokes reads back as not fillable.
        assertFalse(((PlexiPathCompound) copy.getChild(3)).isFillable());
    }

    private static void assertSameElements(CanvasElement expected, CanvasElement actual) {
        assertEquals(expected.getClass(), actual.getClass());
        assertEquals(expected.getArgbFillColor(), actual.getArgbFillColor());
        assertEquals(expected.getMatrix(), actual.getMatrix());
        assertEquals(expected.getOpacity(), actual.getOpacity());
        // Stroke colour is compared for every element but the document itself.
        if (!(expected instanceof CanvasDocument)) {
            assertEquals(expected.getArgbStrokeColor(), actual.getArgbStrokeColor());
        }
        if (expected instanceof CanvasText) {
            assertEquals(((CanvasText) expected).getText(), ((CanvasText) actual).getText());
            assertEquals(((CanvasText) expected).getArgbTextColor(), ((CanvasText) actual).getArgbTextColor());
        }
        if (expected instanceof CanvasShape) {
            assertEquals(((CanvasShape) expected).getShapeType(), ((CanvasShape) actual).getShapeType());
            // Only the x radius is compared.
            assertEquals(((CanvasShape) expected).getBorderRadiusX(), ((CanvasShape) actual).getBorderRadiusX(), 0);
        }
        assertEquals(expected.getChildCount(), actual.getChildCount());
        // Children are compared pairwise in order, so order changes and nesting differences also
        // fail.
        for (int i = 0; i < expected.getChildCount(); i++) {
            assertSameElements(expected.getChild(i), actual.getChild(i));
        }
    }

    @Test
    public void textReadWithoutColourTakesOne() {
        TtfFont.initAll(app);
        // A Text node with a style but no colour field in its JSON.
        String json = "{\"canvas\":{\"className\":\"Canvas\",\"children\":[{\"className\":\"Text\","
                + "\"sizing\":[\"absolute\",\"auto\"],\"size\":[200,0],\"blocks\":[{\"text\":\"Hi\"}],"
                + "\"style\":{\"fontSize\":20,\"lineHeight\":24,\"fontFamily\":\"Roboto\",\"fontWeight\":400}}]}}";
        CanvasText text = (CanvasText) factory.deserialize(json).getChild(0);
        text.setArgbTextColor(0xff00ff00);
        // Setting a colour on a text read without one must stick.
        assertEquals(0xff00ff00, text.getArgbTextColor());
    }

    @Test
    public void unknownClassNameLoadsAsUnknown() {
        // SymbolItem is a className the factory has no element for.
        String json = "{\"canvas\":{\"className\":\"Canvas\",\"artboard\":{\"size\":[100,100]},"
                + "\"children\":[{\"className\":\"SymbolItem\",\"symbol\":3}]},\"tasks\":{\"className\":\"TaskList\",\"tasks\":[]}}";
        CanvasDocument doc = factory.deserialize(json);
        assertTrue(doc.getChild(0) instanceof PlexiUnknown);
        String written = factory.serialize(doc);
        // The unknown node is written back exactly once, neither dropped nor duplicated.
        assertEquals(1, written.split("SymbolItem").length - 1);
    }
}
