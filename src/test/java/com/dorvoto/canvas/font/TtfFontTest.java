/*
 * Checks TtfFont's font registry: that the list is sorted by family and weight, that synthesized
 * italics are flagged, that lookups by id and by family, style and weight return the registered
 * instances, that an unknown family gets a font of its own, and that a fake italic typeface is
 * slanted without being bold. It runs on a plain Application, so the app's own Application class
 * is not started.
 */
package com.dorvoto.canvas.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TtfFontTest {

    /**
     * Linear search of getAll() by exact display name; returns null when no font has that name.
     */
    private static TtfFont find(String name) {
        for (TtfFont font : TtfFont.getAll()) {
            if (font.getName().equals(name)) return font;
        }
        return null;
    }

    @Test
    public void fontListHoldsOnlyTheStylesAFamilyResolvesTo() {
        TtfFont[] all = TtfFont.getAll();
        // Adjacent pairs must be in family order, and within one family in non-decreasing weight.
        for (int i = 1; i < all.length; i++) {
            int order = all[i - 1].getFamily().compareTo(all[i].getFamily());
            assertTrue(order < 0 || order == 0 && all[i - 1].getWeight() <= all[i].getWeight());
        }
        // Cardo Bold Italic is flagged as a fake italic while Cardo Italic is not; Oswald Italic
        // is flagged too.
        assertTrue(find("Cardo Bold Italic").isFakeItalic());
        assertFalse(find("Cardo Italic").isFakeItalic());
        assertTrue(find("Oswald Italic").isFakeItalic());
        assertTrue(find("Abril Fatface") != null);
        // Abril Fatface is listed in only its regular weight, with no bold entry.
        assertNull(find("Abril Fatface Bold"));
    }

    @Test
    public void lookupsReuseRegisteredFontsAndFallBackToRoboto() {
        TtfFont cardo = find("Cardo Bold");
        assertSame(cardo, TtfFont.getById(cardo.getId()));
        // The family and style are matched regardless of case here: "cardo", "NORMAL" and 700 find
        // Cardo Bold.
        assertSame(cardo, TtfFont.getFont("cardo", "NORMAL", 700));
        // initAll is given the application before an unknown family is looked up.
        TtfFont.initAll(RuntimeEnvironment.getApplication());
        TtfFont unknown = TtfFont.getFont("No Such Family", "normal", 400);
        assertEquals("No Such Family", unknown.getName());
        // A second lookup of the unknown family, in other case, returns the same instance, so it
        // was registered on the first call.
        assertSame(unknown, TtfFont.getFont("no such family", "normal", 400));
        assertEquals(TtfFont.getDefault().getName(), "Roboto");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRegularFakeItalicIsSlantedButNotBold() {
        TtfFont.initAll(RuntimeEnvironment.getApplication());
        // Typeface flags are read after initAll has been given the application.
        Typeface oswald = find("Oswald Italic").getTypeface();
        assertTrue(oswald.isItalic());
        assertFalse(oswald.isBold());
    }
}
