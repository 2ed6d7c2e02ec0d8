/*
 * Drives project creation end to end under Robolectric. A local StandInServer listens on the port
 * of the app's live-server URL, and a user is signed in. The home screen's create button then
 * starts CreateActivity, whose accept action writes a Project through ProjectDao and returns its
 * uid in the result intent. Each test stores its server and its home and create controllers in
 * fields so the @After hook can pass them to ProjectActivityTest.close. The first test also feeds
 * the result back to home and checks that home opens ProjectActivity for the new uid; the second
 * drives the screen with dispatched touch events instead of performClick.
 */
package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dorvoto.R;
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
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import app.db.dao.ProjectDao;
import standin.StandInServer;

/**
 * A project made from the home screen's FAB, signed in at the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CreateActivityTest {

    /**
     * JUnit builds a fresh instance for each test, so DbHelper.get and getProjectDao run once per
     * test, before the test body.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHelper db = DbHelper.get(app);
    private final ProjectDao projects = db.getProjectDao();
    /**
     * server, home and create are assigned inside each test so that close can receive them after
     * it.
     */
    private StandInServer server;
    private ActivityController<? extends Activity> home;
    private ActivityController<CreateActivity> create;

    /**
     * Runs after every test, failed ones included, and hands the server and both controllers to
     * the shared close helper of ProjectActivityTest.
     */
    @After
    public void close() throws Exception {
        ProjectActivityTest.close(server, create, home);
    }

    @Test
    public void namedFrameAndOrientationMakeASyncedProjectThatOpens() throws Exception {
        // The server's port is parsed from the app's live-server URL resource so that requests the
        // app sends to that URL reach it.
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        ProjectActivityTest.signIn(app, db);
        // A project named Shop exists before the screen opens, so that typing Shop later takes the
        // duplicate-name path; the count of 1 asserted below depends on it.
        projects.createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        home = HomeActivityTest.launch(app);
        ShadowActivity homeShadow = shadowOf(home.get());
        // performClick only records the started intent in the shadow; the create screen is built
        // from that very intent so it sees the extras home sent.
        home.get().findViewById(R.id.fab).performClick();
        Intent createStart = homeShadow.getNextStartedActivity();
        create = Robolectric.buildActivity(CreateActivity.class, createStart).setup();
        CreateActivity activity = create.get();
        ShadowActivity shadow = shadowOf(activity);

        // No name, no accept.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_toolbar);
        // With the name field still empty the accept item is hidden, so this check has to come
        // before any text is set.
        assertFalse(toolbar.getMenu().findItem(R.id.action_accept).isVisible());
        // The iPhone 6 in landscape: the orientation chooser opens and its other choice is taken.
        RecyclerView frames = (RecyclerView) activity.findViewById(R.id.frame_grid);
        // Child 4 of the frame grid is expected to be the iPhone 6 frame, which the
        // DeviceFrame.IPHONE6 assert below confirms; reordering the grid breaks this index.
        frames.getChildAt(4).performClick();
        activity.findViewById(R.id.orientation_input).performClick();
        // Each 300 ms idle lets the chooser's queued main-looper work run before the next click or
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(R.id.hidden_items).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(app.getString(R.string.select_orientation_landscape),
                ((TextView) activity.findViewById(R.id.curr_orientation_text)).getText().toString());

        // A name in use is refused.
        TextView name = (TextView) activity.findViewById(R.id.project_name_input);
        name.setText("Shop");
        shadow.clickMenuItem(R.id.action_accept);
        // A duplicate name shows a dialog tagged dialog-exists instead of finishing, and no second
        // project is written.
        await(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog-exists") != null);
        assertEquals(1, projects.countOf());

        name.setText("Store");
        shadow.clickMenuItem(R.id.action_accept);
        // With an unused name the activity finishes, and its result intent carries the new
        // project's uid under project-uid, which is used to read it back.
        await(activity::isFinishing);
        Intent result = shadow.getResultIntent();
        Project made = projects.queryForId(result.getStringExtra("project-uid"));
        assertEquals("Store", made.name);
        assertEquals(DeviceFrame.IPHONE6, made.getProps().getDeviceFrame());
        assertEquals(Orientation.LANDSCAPE, made.getProps().getOrientation());
        // Its CreateProjectCall gives it a server id.
        await(() -> projects.queryForId(made.uuid).id > 0);

        // Feeding the same request intent and result back to home is what makes home start
        // ProjectActivity for the returned uid.
        homeShadow.receiveResult(createStart, Activity.RESULT_OK, result);
        Intent opened = homeShadow.getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(made.uuid, opened.getStringExtra("project-uid"));
    }

    /**
     * The qualifiers fix a 360×640 dp xhdpi screen, so laid-out views get on-screen positions that
     * tap can hit.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void acceptAnswersATapOnceLandscapeIsChosen() throws Exception {
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        ProjectActivityTest.signIn(app, db);
        home = HomeActivityTest.launch(app);
        // This time the create screen is reached through create_project_button rather than the
        // FAB.
        home.get().findViewById(R.id.create_project_button).performClick();
        create = Robolectric.buildActivity(CreateActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup();
        CreateActivity activity = create.get();

        tap(activity, activity.findViewById(R.id.orientation_input));
        tap(activity, activity.findViewById(R.id.hidden_items));
        ((TextView) activity.findViewById(R.id.project_name_input)).setText("Wide");
        // Pending main-looper tasks run after the name is typed, so the accept item is in place
        // before tap reads its position.
        shadowOf(Looper.getMainLooper()).idle();
        tap(activity, activity.findViewById(R.id.action_accept));
        await(activity::isFinishing);
        Project made = projects.queryForId(shadowOf(activity).getResultIntent().getStringExtra("project-uid"));
        assertEquals("Wide", made.name);
        assertEquals(Orientation.LANDSCAPE, made.getProps().getOrientation());
    }

    /** A finger down and up at the middle of the view's place on screen, given to its window. */
    private static void tap(Activity activity, View view) {
        // Converts the view's on-screen origin and size to its centre. For example, a view at
        // (100, 200) sized 80×40 gives (140, 220).
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Events go to the decor view rather than the target, so normal dispatch hit-tests the
        // point as a real touch would.
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event shares the down time and comes 50 ms after it, which makes one short tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling 300 ms lets the click work posted by the tap run before the caller continues.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
