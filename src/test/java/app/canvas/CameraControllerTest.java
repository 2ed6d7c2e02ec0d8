/*
 * Checks, on a Robolectric shadow camera, the display orientation and the picture, preview and
 * shown sizes that CameraController reports for a back camera mounted at 90 degrees.
 */
package app.canvas;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraControllerTest {

    @Test
    public void aSidewaysBackCameraShowsItsLargestPictureShapeTurned() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // The camera info is registered before Camera.open(0), so the controller sees a sideways
        // back camera.
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CameraController controller = new CameraController(activity, Camera.open(0), 0);

        assertEquals(90, controller.getDisplayOrientation());
        // The shadow camera offers pictures up to 800x600 and 4:3 previews up to 640x480.
        assertEquals(800, controller.getPictureSize().width);
        assertEquals(640, controller.getPreviewSize().width);
        // The shown size is the 640x480 preview turned to 480x640, with width and height swapped
        // for the 90-degree display orientation.
        Camera.Size shown = controller.getOptimalPreviewSize();
        assertEquals(480, shown.width);
        assertEquals(640, shown.height);
        // Releases the opened camera at the end of the test.
        controller.release();
    }
}
