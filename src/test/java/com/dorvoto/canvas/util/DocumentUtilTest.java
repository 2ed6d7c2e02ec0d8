/*
 * Checks DocumentUtil's hit testing on a small document: two overlapping rectangles and a
 * translated group of two ellipses. findClickedElement returns the topmost top-level element under
 * a point, or, when given a group, the child inside it; firstNonGhostParent leads from a grouped
 * ellipse back up to its group.
 */
package com.dorvoto.canvas.util;

import android.app.Application;
import android.graphics.Matrix;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentUtilTest {

    @Test
    public void findClickedElementPicksTheTopmostUnderThePoint() {
        PlexiElementFactory factory = new PlexiElementFactory(RuntimeEnvironment.getApplication());
        CanvasDocument doc = factory.newDocument("doc", 400, 400);
        CanvasElement below = factory.newRectangle(100, 100);
        CanvasElement above = factory.newRectangle(100, 100);
        CanvasElement group = factory.newGroup();
        CanvasElement inGroup = factory.newEllipse(50, 50);
        CanvasElement inGroup2 = factory.newEllipse(50, 50);
        Matrix m = new Matrix();
        m.setTranslate(50, 50);
        above.setMatrix(m);
        // The same Matrix object is re-set and passed again, for the group and for the second
        // ellipse.
        m.setTranslate(200, 200);
        group.setMatrix(m);
        inGroup2.setMatrix(m);
        group.addChild(inGroup);
        group.addChild(inGroup2);
        doc.addChild(below);
        doc.addChild(above);
        doc.addChild(group);
        doc.invalidateChildren();

        // (75,75) lies in both the rectangle at (0,0) and the one moved to (50,50); the later
        // child, above, wins.
        assertSame(above, DocumentUtil.findClickedElement(doc, null, 75, 75));
        // (20,20) is inside only the unmoved rectangle.
        assertSame(below, DocumentUtil.findClickedElement(doc, null, 20, 20));
        // With no group given, a hit on a grouped ellipse returns the group itself.
        assertSame(group, DocumentUtil.findClickedElement(doc, null, 220, 220));
        // With the group given, the hit returns the child; inGroup2's own translation places it
        // away from (220,220).
        assertSame(inGroup, DocumentUtil.findClickedElement(doc, group, 220, 220));
        assertSame(group, DocumentUtil.firstNonGhostParent(inGroup));
        // (300,150) misses every element, so null is returned.
        assertNull(DocumentUtil.findClickedElement(doc, null, 300, 150));
    }
}
