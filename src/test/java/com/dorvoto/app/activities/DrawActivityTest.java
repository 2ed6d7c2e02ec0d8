package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.dorvoto.R;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.List;

import javax.imageio.ImageIO;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import standin.StandInServer;

/**
 * Finger-drawing a screen for a project, signed in at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHelper db = DbHelper.get(app);
    private StandInServer server;
    private ActivityController<DrawActivity> controller;
    private Project project;

    @After
    public void close() throws Exception {
        ProjectActivityTest.close(server, controller);
    }

    /**
     * Opens the screen for a new project of a signed-in user. The sync that opening the screen
     * starts gives the project its server id while the screen is open.
     */
    private DrawActivity open() throws Exception {
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        ProjectActivityTest.signIn(app, db);
        project = db.getProjectDao().createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        controller = Robolectric.buildActivity(DrawActivity.class,
                new Intent(app, DrawActivity.class).putExtra("project-uid", project.uuid)).setup();
        await(() -> db.getProjectDao().queryForId(project.uuid).id > 0);
        return controller.get();
    }

    /** One finger from (x1, y1) to (x2, y2). */
    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void strokesInAPickedColourWithOneUndoneAreSavedAsASyncedScreen() throws Exception {
        DrawActivity activity = open();
        ShadowActivity shadow = shadowOf(activity);
        View draw = activity.findViewById(R.id.draw_view);
        float x = draw.getWidth() / 2f, y = draw.getHeight() / 2f;

        // Black across the middle, then red down it, then red across it again, undone.
        stroke(draw, x - 40, y, x + 40, y);
        shadow.clickMenuItem(R.id.action_color);
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup bars = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((SeekBar) bars.getChildAt(2)).setProgress(100); // brightness up from black: red
        bars.getChildAt(3).performClick();
        stroke(draw, x, y - 40, x, y + 40);
        stroke(draw, x - 40, y, x + 40, y);
        shadow.clickMenuItem(R.id.action_undo);

        shadow.clickMenuItem(R.id.action_save);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<Content> screens = db.getContentDao().listWithSort(false, project.uuid, "seq", true);
        assertEquals(1, screens.size());
        // The frame's own size; its middle row is black left of centre, its middle column red.
        BufferedImage saved = ImageIO.read(new File(URI.create(screens.get(0).imageFileUri)));
        assertEquals(1080, saved.getWidth());
        assertEquals(1920, saved.getHeight());
        Color across = new Color(saved.getRGB(440, 960)), down = new Color(saved.getRGB(540, 1060));
        assertTrue(across.getRed() < 60);
        assertTrue(down.getRed() > 200 && down.getGreen() < 60);
        // Its SyncContentCall gives it a server id, and then its image is uploaded.
        await(() -> db.getContentDao().queryForId(screens.get(0).uuid).url != null);
        assertTrue(db.getContentDao().queryForId(screens.get(0).uuid).id > 0);
    }

    @Test
    public void strokeTheSystemCancelsIsSavedAsDrawn() throws Exception {
        DrawActivity activity = open();
        View draw = activity.findViewById(R.id.draw_view);
        float x = draw.getWidth() / 2f, y = draw.getHeight() / 2f;

        // Black across the middle; the system takes the gesture away before the finger lifts.
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - 40, y, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 40, y, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_CANCEL, x + 40, y, 0));

        shadowOf(activity).clickMenuItem(R.id.action_save);
        await(activity::isFinishing);
        List<Content> screens = db.getContentDao().listWithSort(false, project.uuid, "seq", true);
        BufferedImage saved = ImageIO.read(new File(URI.create(screens.get(0).imageFileUri)));
        assertTrue(new Color(saved.getRGB(440, 960)).getRed() < 60);
    }
}
