/*
 * Checks TransitionType two ways under Robolectric. Every constant's server key must map back to
 * that constant, and odd or missing keys must map to a fixed choice. load(forward) must build the
 * pair of Android animations that a screen change plays.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TransitionTypeTest {

    @Test
    public void serverKeysResolveToTheirTypesAndUnknownKeysToNone() {
        // This is a round trip over all values: getServerKey followed by getFromServerKey must
        // return the same constant, so no two constants may share a key.
        for (TransitionType type : TransitionType.values()) {
            assertEquals(type, TransitionType.getFromServerKey(type.getServerKey()));
        }
        // Keys naming the opposite direction resolve to the mirrored type, as the asserts require:
        // "pushright" gives PUSHLEFT and "slide-left" gives SLIDERIGHT.
        assertEquals(TransitionType.PUSHLEFT, TransitionType.getFromServerKey("pushright"));
        assertEquals(TransitionType.SLIDERIGHT, TransitionType.getFromServerKey("slide-left"));
        // An unknown key and a null key both fall back to NONE rather than throwing.
        assertEquals(TransitionType.NONE, TransitionType.getFromServerKey("zoom"));
        assertEquals(TransitionType.NONE, TransitionType.getFromServerKey(null));
    }

    @Test
    public void fadeAnimatesTheOutgoingScreenOnlyGoingForward() {
        // Passing true loads the forward pair, in which FADE's in animation lasts 300 ms and its
        // out animation 400 ms. Going back yields no out animation at all.
        TransitionType.AnimPair forward = TransitionType.FADE.load(true);
        assertEquals(300, forward.inAnimation.getDuration());
        assertEquals(400, forward.outAnimation.getDuration());
        assertNull(TransitionType.FADE.load(false).outAnimation);
        // NONE gives a pair whose two animations are both null, so callers of load must handle
        // nulls.
        TransitionType.AnimPair none = TransitionType.NONE.load(true);
        assertNull(none.inAnimation);
        assertNull(none.outAnimation);
        assertNotNull(TransitionType.PUSHLEFT.load(false).inAnimation);
    }
}
