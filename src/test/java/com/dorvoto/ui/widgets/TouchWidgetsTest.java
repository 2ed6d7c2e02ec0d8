/*
 * Exercises touch widgets in an AppTheme context: PillView's pressed background colour, and
 * PinchBitmapView's click handling, its zoom check and its snap back to fit. pinchView places a
 * PinchBitmapView in a 400x400 FrameLayout and gives it a 200x100 bitmap. Each PinchBitmapView
 * test then drives that view with synthetic MotionEvents, a new draw matrix or a snap.
 */
package com.dorvoto.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dorvoto.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchWidgetsTest {

    private final Context context =
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    @Test
    public void aPressedPillShowsItsPressedColour() {
        PillView pill = new PillView(context, null);

        pill.setPressed(true);

        // getCurrent gives the drawable chosen for the current state, and the cast expects it to
        // be a GradientDrawable.
        GradientDrawable shown = (GradientDrawable) pill.getBackground().getCurrent();
        // getColor returns a ColorStateList, and its default colour must be the pressed colour
        // resource.
        assertEquals(ContextCompat.getColor(context, R.color.pill_background_pressed), shown.getColor().getDefaultColor());
    }

    private PinchBitmapView pinchView(FrameLayout parent) {
        PinchBitmapView pinch = new PinchBitmapView(context, null);
        parent.addView(pinch);
        // The parent is measured and laid out before the bitmap is set, so the view already has
        // its 400x400 size when the bitmap arrives.
        parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 400, 400);
        pinch.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 200, 100, "picture");
        return pinch;
    }

    @Test
    public void aTapOnThePictureClicksButADragDoesNot() {
        PinchBitmapView pinch = pinchView(new FrameLayout(context));
        int[] clicks = {0};
        pinch.setOnClickListener(v -> clicks[0]++);

        // The arguments are downTime, eventTime, action, x, y and metaState. The first pair is a
        // 10 ms tap at the centre. The second gesture moves 50 px right before lifting, and only
        // the tap may count as a click.
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 200, 0));
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, 200, 200, 0));
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 250, 200, 0));
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 250, 200, 0));

        assertEquals(1, clicks[0]);
    }

    @Test
    public void aTurnedPictureAboveTheFitScaleIsZoomedIn() {
        PinchBitmapView pinch = pinchView(new FrameLayout(context));
        // The view's matrix is copied so it is not changed in place before setDrawMatrix.
        Matrix turned = new Matrix(pinch.getDrawMatrix());
        // A turn of 90 degrees about the centre, then a 1.5x scale, puts the picture above its fit
        // scale, which isZoomedIn has to see through the rotation.
        turned.postRotate(90, 200, 200);
        turned.postScale(1.5f, 1.5f, 200, 200);

        pinch.setDrawMatrix(turned);

        assertTrue(pinch.isZoomedIn());
    }

    @Test
    public void aSnapBackThatEndsAfterTheViewIsRemovedIsHarmless() {
        FrameLayout parent = new FrameLayout(context);
        PinchBitmapView pinch = pinchView(parent);

        // A finger is down when the snap starts.
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0));
        pinch.snapToFit();
        parent.removeView(pinch);
        // Idling the main looper through one second of clock time runs the snap to its end after
        // the view has left its parent, and nothing may throw on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The snap's end turns inner dragging off again.
        assertFalse(pinch.isInnerDraggingEnabled());
    }
}
