/*
 * Tests the single-project screen in Robolectric: its grid of screens, the add bar's gallery,
 * canvas and camera paths, and the crop screen they lead to. Each path is followed through to what
 * the database and the StandInServer end up holding. openProjectWithTwoScreens builds a project
 * with two 4 by 3 screens and starts ProjectActivity for it by its uuid extra. Child activities
 * are built from the intents the screen starts, and their results are fed back with receiveResult,
 * because Robolectric only records started intents. Several tests first await a server id on the
 * second screen, so the opening sync has run before screens are added.
 */
package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.EsTokenResponse;
import com.dorvoto.app.DorvoTo;
import com.dorvoto.canvas.CanvasActivity;
import com.dorvoto.canvas.CanvasActivityTest;
import com.dorvoto.canvas.view.ToolMenu;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.sync.SyncState;
import com.dorvoto.ui.widgets.CropFrameView;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.ImageGridItem;
import com.dorvoto.ui.widgets.PinchBitmapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import app.db.dao.ContentCache;
import standin.StandInServer;

/**
 * The project screen over the real database, signed in at the stand-in server, whose sync runs
 * on the service's queue threads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHelper db = DbHelper.get(app);
    private final ContentCache contents = db.getContentDao();
    private StandInServer server;
    private Project project;
    /**
     * Created in this order, so first comes before second by seq.
     */
    private Content first, second;
    private ActivityController<ProjectActivity> controller;
    private ProjectActivity activity;

    @Before
    public void openProjectWithTwoScreens() throws Exception {
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        signIn(app, db);
        project = db.getProjectDao().createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        // Each image call writes a new temp file, so the two file arguments never share a file.
        first = contents.createAndInsertNewContent(app, project, "first.png", 4, 3, image(4, 3), image(4, 3));
        second = contents.createAndInsertNewContent(app, project, "second.png", 4, 3, image(4, 3), image(4, 3));
        // setup takes the activity through create, start and resume, so its opening sync has
        // started on return.
        controller = Robolectric.buildActivity(ProjectActivity.class,
                new Intent(app, ProjectActivity.class).putExtra("project-uid", project.uuid)).setup();
        activity = controller.get();
    }

    /** Signs a new account up at the stand-in server and keeps it as the app's user. */
    public static void signIn(Application app, DbHelper db) throws Exception {
        SyncServiceTest.signUp(db, "ada@example.com");
    }

    @After
    public void close() throws Exception {
        close(server, controller);
    }

    /**
     * Ends the activities, the sync service, the test's database helper and the server. A queue
     * thread ends only between calls, so the syncs the activities started end first.
     */
    public static void close(StandInServer server, ActivityController<?>... activities) throws Exception {
        // The activities are destroyed only after this, each from its resumed state; controllers a
        // test already destroyed are not passed in.
        await(() -> SyncService.getSyncState().getState() == SyncState.SYNCED);
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
        SyncServiceTest.endSyncService();
        DbHelper.releaseHelper(); // the test's
        server.stop();
    }

    /** A PNG whose left half is red and right half blue. */
    static File image(int width, int height) throws Exception {
        File image = File.createTempFile("screen", ".png");
        image.deleteOnExit();
        ImageIO.write(picture(width, height), "png", image);
        return image;
    }

    private static BufferedImage picture(int width, int height) {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.RED);
        // Integer halves: for a width of 5 the red part is 2 pixels and the blue part 3.
        g.fillRect(0, 0, width / 2, height);
        g.setColor(Color.BLUE);
        g.fillRect(width / 2, 0, width - width / 2, height);
        return picture;
    }

    /**
     * The device camera: Robolectric's camera hands its picture callback no bytes, so this one
     * hands it a JPEG of the largest picture size, as a device would.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow stands behind, handed to the JPEG callback as a device would.
         */
        @RealObject
        private Camera camera;

        @Override
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture(800, 600), "jpg", out);
            } catch (IOException e) {
                // The overridden method cannot throw IOException, so it is wrapped.
                throw new UncheckedIOException(e);
            }
            // The shutter callback comes before the picture, and the raw callback is never called.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }

    @Test
    public void showsScreensInOrderAndOpensHotspotsAndPlay() throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.image_grid);
        // The layout is redone on each poll at 1080 by 1920, because the grid binds items only
        // during layout and its data arrives after the opening load.
        await(() -> {
            grid.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            return grid.getChildCount() == 2;
        });
        // Ordered by seq, so the first screen created is first.
        assertEquals(first.uuid, ((ImageGridItem) grid.getChildAt(0)).getContent().uuid);
        ShadowActivity shadow = shadowOf(activity);

        // The second item is clicked, so the hotspot screen must get the second screen's uuid, not
        // the first's.
        grid.getChildAt(1).performClick();
        Intent hotspot = shadow.getNextStartedActivity();
        assertEquals(HotspotActivity.class.getName(), hotspot.getComponent().getClassName());
        assertEquals(project.uuid, hotspot.getStringExtra("project-uid"));
        assertEquals(second.uuid, hotspot.getStringExtra("image-data-uid"));

        shadow.clickMenuItem(R.id.action_play);
        Intent play = shadow.getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(project.uuid, play.getStringExtra("project-uid"));

        // The add bar's canvas opens a blank document of the frame's size.
        activity.findViewById(R.id.canvas_button).performClick();
        Intent canvas = shadow.getNextStartedActivity();
        assertEquals(CanvasActivity.class.getName(), canvas.getComponent().getClassName());
        // The portrait NEXUS5 frame's document is 1920 high, the same 1080 by 1920 shape the crop
        // test checks.
        assertEquals(1920, canvas.getIntExtra("height", 0));
    }

    @Test
    public void pickedImagesAreCroppedIntoScreensAfterTheOthersAndUploaded() throws Exception {
        // The sync that opening the screen started gives the project its server id first.
        await(() -> contents.queryForId(second.uuid).id > 0);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.gallery_button).performClick();
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Three picked pictures, each 300 by 200, sent as clip data as a gallery returning several
        // items would.
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(image(300, 200)));
        picked.addItem(new ClipData.Item(Uri.fromFile(image(300, 200))));
        picked.addItem(new ClipData.Item(Uri.fromFile(image(300, 200))));
        Intent pick = new Intent();
        pick.setClipData(picked);
        // The result makes the screen start the crop screen, whose intent is read next.
        shadow.receiveResult(gallery, Activity.RESULT_OK, pick);

        Intent cropStart = shadow.getNextStartedActivity();
        ActivityController<CropActivity> cropController = Robolectric.buildActivity(CropActivity.class, cropStart).setup();
        CropActivity crop = cropController.get();
        PinchBitmapView pinch = (PinchBitmapView) crop.findViewById(R.id.pinch_view);
        // The picture loads off the main thread; the frame's points are only known once it is
        // shown.
        await(() -> pinch.getBitmap() != null);
        // The first picture is dragged right by 0.6 of the frame's width, so the frame's corners
        // move onto its red left half.
        float[] frame = ((CropFrameView) crop.findViewById(R.id.frame_view)).getPointsFor(pinch);
        // x and y are the frame's centre, from its first two corners' x values and the first and
        // third corners' y values; to moves right by 0.6 of its width. Example: corners at x 100
        // and 300 give x 200 and to 320.
        float x = (frame[0] + frame[2]) / 2, y = (frame[1] + frame[5]) / 2, to = x + 0.6f * (frame[2] - frame[0]);
        // The events are 10 ms apart, and the first move stays on the down point before the drag.
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, to, y, 0));
        pinch.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, to, y, 0));
        // The revert control shows once the crop differs from its default.
        assertEquals(View.VISIBLE, crop.findViewById(R.id.revert_pill).getVisibility());
        // The second is left out by a long press.
        RecyclerView items = (RecyclerView) crop.findViewById(R.id.croppable_items);
        items.getChildAt(1).performLongClick();
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        await(crop::isFinishing);
        Intent cropped = shadowOf(crop).getResultIntent();
        cropController.pause().stop().destroy();
        // Three picked less the one left out.
        assertEquals(2, cropped.getParcelableArrayExtra("cropped-items").length);
        shadow.receiveResult(cropStart, Activity.RESULT_OK, cropped);

        // Sorted by seq ascending, so the two existing screens come before the new ones.
        List<Content> screens = contents.listWithSort(false, project.uuid, "seq", true);
        assertEquals(4, screens.size());
        assertEquals(first.uuid, screens.get(0).uuid);
        assertEquals(second.uuid, screens.get(1).uuid);
        for (Content screen : screens.subList(2, 4)) {
            // The thumbnail file name starts with "th_".
            assertTrue(new File(URI.create(screen.thumbFileUri)).getName().startsWith("th_"));
            // Its sync gives it a server id, then its image is uploaded and the URL stored.
            await(() -> contents.queryForId(screen.uuid).url != null);
        }
        // The served crops, 300 high in the frame's shape: the moved one shows red at its right
        // edge, the other one still the blue of the picture's right half.
        BufferedImage moved = ImageIO.read(new URL(contents.queryForId(screens.get(2).uuid).url));
        BufferedImage centred = ImageIO.read(new URL(contents.queryForId(screens.get(3).uuid).url));
        assertEquals(300, moved.getHeight());
        // 300 times 1080 over 1920 is 168.75, which integer division makes 168; the tolerance of 1
        // admits 167 to 169.
        assertEquals(300 * 1080 / 1920, moved.getWidth(), 1);
        // Three pixels in from the right, at mid height of the 300, away from edge blending.
        assertTrue(new Color(moved.getRGB(moved.getWidth() - 3, 150)).getRed() > 200);
        assertTrue(new Color(centred.getRGB(centred.getWidth() - 3, 150)).getBlue() > 200);
    }

    /** Picks pictures from the gallery, as the add bar does, and starts the crop screen for them. */
    private ActivityController<CropActivity> cropPicked(int pictures) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.gallery_button).performClick();
        Intent gallery = shadow.getNextStartedActivity();
        ClipData picked = ClipData.newRawUri(null, Uri.fromFile(image(300, 200)));
        // The first picture goes in newRawUri, so the loop adds pictures minus one more; for 1 it
        // adds none.
        for (int i = 1; i < pictures; i++) {
            picked.addItem(new ClipData.Item(Uri.fromFile(image(300, 200))));
        }
        Intent pick = new Intent();
        pick.setClipData(picked);
        shadow.receiveResult(gallery, Activity.RESULT_OK, pick);
        // The crop screen is returned set up; the caller destroys it.
        return Robolectric.buildActivity(CropActivity.class, shadow.getNextStartedActivity()).setup();
    }

    @Test
    public void picturesCroppedBeforeTheyAreShownAreKept() throws Exception {
        // More than the item strip shows at once.
        ActivityController<CropActivity> cropController = cropPicked(8);
        CropActivity crop = cropController.get();

        shadowOf(crop).clickMenuItem(R.id.action_crop);
        await(crop::isFinishing);
        Intent cropped = shadowOf(crop).getResultIntent();
        cropController.pause().stop().destroy();
        // All eight come back, including pictures whose strip items were never bound.
        assertEquals(8, cropped.getParcelableArrayExtra("cropped-items").length);
    }

    @Test
    public void cropGoesToTheScreenRecreatedWhileItRuns() throws Exception {
        ActivityController<CropActivity> cropController = cropPicked(2);

        shadowOf(cropController.get()).clickMenuItem(R.id.action_crop);
        // Recreated right after the crop starts, so the result must reach the new instance read
        // next.
        cropController.recreate();
        CropActivity crop = cropController.get();
        await(crop::isFinishing);
        Intent cropped = shadowOf(crop).getResultIntent();
        cropController.pause().stop().destroy();
        assertEquals(2, cropped.getParcelableArrayExtra("cropped-items").length);
    }

    @Test
    @Config(application = DorvoTo.class) // the app's own, which configures the canvas
    public void canvasScreensSavedOneAfterAnotherAreUploadedWithTheirDocuments() throws Exception {
        // As for a project already on the server.
        await(() -> contents.queryForId(second.uuid).id > 0);
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.canvas_button).performClick();
            // The request code is not needed; only the intent is built and later answered.
            Intent start = shadow.getNextStartedActivityForResult().intent;
            ActivityController<CanvasActivity> canvasController = Robolectric.buildActivity(CanvasActivity.class, start).setup();
            CanvasActivity canvas = canvasController.get();
            // Adds a rectangle, so the saved document has content to check on the server.
            CanvasActivityTest.tool(canvas, ToolMenu.Tool.NEW_RECT);
            canvas.findViewById(R.id.navBarTick).performClick();
            await(canvas::isFinishing);
            Intent saved = shadowOf(canvas).getResultIntent();
            canvasController.pause().stop().destroy();
            // The second screen is added while the first may still be syncing or uploading.
            shadow.receiveResult(start, Activity.RESULT_OK, saved);
        }

        List<Content> screens = contents.listWithSort(false, project.uuid, "seq", true);
        assertEquals(4, screens.size());
        Project synced = db.getProjectDao().queryForId(project.uuid);
        for (Content screen : screens.subList(2, 4)) {
            // Its canvas id is given by the full sync, then its document and picture are uploaded.
            await(() -> contents.queryForId(screen.uuid).uploadState == 0);
            Content uploaded = contents.queryForId(screen.uuid);
            // The token is requested with the synced project, which carries its server id.
            ApiRequest.Future<EsTokenResponse> token = RestApi.get(app).getEaselToken(synced, uploaded);
            await(token::isDone);
            ApiRequest.Future<String> doc = RestApi.get(app).serialGetCanvasJson(token.get(), uploaded);
            await(doc::isDone);
            // The document fetched from the server must hold the drawn rectangle.
            assertTrue(doc.get().contains("\"rectangle\""));
            // The uploaded picture is the frame's full 1080 width.
            assertEquals(1080, ImageIO.read(new URL(uploaded.url)).getWidth());
        }
        await(() -> SyncService.getSyncState().getState() == SyncState.SYNCED);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void cameraShotsAreCountedShownAndGoToCrop() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        // Registers camera 0 with orientation 90 so CameraActivity has a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.camera_button).performClick();
        Intent cameraStart = shadow.getNextStartedActivity();
        ActivityController<CameraActivity> cameraController = Robolectric.buildActivity(CameraActivity.class, cameraStart).setup();
        CameraActivity camera = cameraController.get();
        View take = camera.findViewById(R.id.take_button);
        for (int shot = 0; shot < 2; shot++) {
            take.performClick();
            // The take button is disabled while a shot is taken, so waiting for it again lets the
            // next shot start cleanly.
            await(take::isEnabled);
        }
        assertEquals("2", ((TextView) camera.findViewById(R.id.num_captures)).getText().toString());
        ImageView last = (ImageView) camera.findViewById(R.id.last_taken).findViewById(R.id.image_view);
        // The thumbnail of the last shot is decoded off the main thread.
        await(() -> last.getDrawable() != null);
        camera.findViewById(R.id.accept).performClick();
        Intent shots = shadowOf(camera).getResultIntent();
        cameraController.pause().stop().destroy();
        // Feeding the shots back makes the project screen start the crop screen.
        shadow.receiveResult(cameraStart, Activity.RESULT_OK, shots);

        Intent cropStart = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), cropStart.getComponent().getClassName());
        CropableFileSet items = cropStart.getParcelableExtra("croppable-items");
        assertEquals(2, items.size());
        // Each shot is the camera's JPEG, with the frame's corners as fractions of it.
        assertEquals(800, ImageIO.read(new File(items.get(1).getUri().getPath())).getWidth());
        for (float point : items.get(1).getDefaultPoints()) {
            // Strictly inside 0 and 1, so the default frame lies within the picture on every side.
            assertTrue(point > 0 && point < 1);
        }
    }
}
