package com.dorvoto.ui.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropFrameViewTest {

    @Test
    public void cropPointsTurnFromTheShownPreviewBackToTheCamerasOwn() {
        CropFrameView frameView = new CropFrameView(RuntimeEnvironment.getApplication(), null);
        frameView.setFrame(DeviceFrame.IPHONE5, Orientation.PORTRAIT);
        frameView.layout(0, 0, 320, 616);
        View preview = new View(RuntimeEnvironment.getApplication());
        preview.layout(0, 0, 320, 616);

        // 24 px inset: a 272x483 window (640x1136 shape) centred in 320x616.
        float[] shown = frameView.getPointsFor(preview);
        assertArrayEquals(new float[]{24, 66, 296, 66, 296, 549, 24, 549}, shown, 1f);

        // Shown at 90 degrees, the preview is 1232x640 to the camera (scale 2): the frame's
        // top-left corner lies at the camera image's left, near its bottom.
        float[] camera = frameView.getCropPoints(preview, 90, 2f, 2f);
        assertEquals(2 * shown[1], camera[0], 0.01f);
        assertEquals(640 - 2 * shown[0], camera[1], 0.01f);
        assertArrayEquals(frameView.getPointsFor(preview), frameView.getCropPoints(preview, 0, 1f, 1f), 0f);
    }
}
