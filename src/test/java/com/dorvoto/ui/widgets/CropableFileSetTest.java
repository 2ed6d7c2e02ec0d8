/*
 * Checks that CropableFileSet and its Items survive a round trip through an Android Parcel, and
 * how an Item works out default crop points that centre its device frame in an image.
 */
package com.dorvoto.ui.widgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Parcel;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropableFileSetTest {

    @Test
    public void itemsSurviveAParcelWithTheirPointsOrNone() {
        // Eight floats are the x and y of four corners, clockwise from top-left, as fractions of
        // the image.
        float[] points = {0.1f, 0.2f, 0.9f, 0.2f, 0.9f, 0.8f, 0.1f, 0.8f};
        CropableFileSet set = new CropableFileSet();
        set.add(new CropableFileSet.Item(DeviceFrame.IPHONE5, Orientation.LANDSCAPE, Uri.parse("file:///a.jpg"), points));
        set.add(new CropableFileSet.Item(DeviceFrame.NEXUS5, Orientation.PORTRAIT, Uri.parse("content://g/7"), null));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(set, 0);
        // The position is rewound to 0 before the read, since writing left it at the end; the read
        // uses the class's own class loader.
        parcel.setDataPosition(0);
        CropableFileSet copy = parcel.readParcelable(CropableFileSet.class.getClassLoader());
        parcel.recycle();

        assertEquals(2, copy.size());
        assertEquals(DeviceFrame.IPHONE5, copy.get(0).getFrame());
        assertEquals(Orientation.LANDSCAPE, copy.get(0).getOrientation());
        assertEquals(Uri.parse("file:///a.jpg"), copy.get(0).getUri());
        assertArrayEquals(points, copy.get(0).getDefaultPoints(), 0f);
        // The second item was built with null points and must still have none after the round
        // trip.
        assertNull(copy.getLast().getPoints());
        assertEquals(Uri.parse("content://g/7"), copy.getLast().getImageUrl());
    }

    @Test
    public void defaultPointsCentreTheFrameInTheImage() {
        CropableFileSet.Item item = new CropableFileSet.Item(DeviceFrame.NEXUS5, Orientation.LANDSCAPE, Uri.parse("file:///b.jpg"), null);
        // A 1920x1080 frame in a 1920x1440 image leaves 180 px above and below.
        float[] expected = {0f, 0.125f, 1f, 0.125f, 1f, 0.875f, 0f, 0.875f};
        // 0.125 is 180/1440. The frame fills the full width, so x runs from 0 to 1, and
        // getDefaultPoints then returns the same values that computeDefaultPoints produced.
        assertArrayEquals(expected, item.computeDefaultPoints(1920, 1440), 0.001f);
        assertArrayEquals(expected, item.getDefaultPoints(), 0.001f);
    }
}
