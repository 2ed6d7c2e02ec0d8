/*
 * Drives the home screen's project lists in Robolectric against the app's database and a
 * StandInServer on the port of the app's configured server URL. Each test seeds projects through
 * the ProjectDao before launch(), so the screen finds them on start. It then waits with await for
 * rows, sync state or server answers to settle. rows() forces a full-window layout so list
 * children can be read. pullDown does what the finished swipe gesture would. signIn before each
 * test and end after it bracket the server, the signed-up account and the sync service.
 */
package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.sync.SyncState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import app.db.dao.ProjectDao;
import standin.StandInServer;

/**
 * The projects tab of the home screen, started from the launcher intent for a signed-in user, over
 * the real database and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeProjectListsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken when the test instance is built, before signIn runs; the release in end pairs with
     * this get.
     */
    private final DbHelper db = DbHelper.get(app);
    private final ProjectDao projects = db.getProjectDao();
    private StandInServer server;
    /**
     * Set by launch; each test calls launch, and end drives this controller to destroy.
     */
    private ActivityController<? extends Activity> started;
    private HomeActivity home;

    @Before
    public void signIn() throws Exception {
        // Same port as the app's server URL, so the app's RestApi calls reach this server; the
        // sync-bar test calls signIn again to start a fresh server there after stopping the first.
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        SyncServiceTest.signUp(DbHelper.get(app), "ada@example.com");
        // Pairs with the DbHelper.get on the line above, so the only hold left is the db field's,
        // released in end.
        DbHelper.releaseHelper();
    }

    @After
    public void end() throws Exception {
        // Waiting for SYNCED first lets a sync the screen started finish before the activity, the
        // service and the helper go.
        await(() -> SyncService.getSyncState().getState() == SyncState.SYNCED);
        started.pause().stop().destroy();
        SyncServiceTest.endSyncService();
        DbHelper.releaseHelper(); // this test's
        server.stop();
    }

    private void launch() throws Exception {
        started = HomeActivityTest.launch(app);
        // The cast expects the launch to yield a HomeActivity; every view lookup in the tests goes
        // through home.
        home = (HomeActivity) started.get();
    }

    /** The list's rows once the screen is laid out. */
    private static List<View> rows(RecyclerView list) {
        // Measures and lays out the whole window at the display's exact size on each call, so the
        // RecyclerView binds rows for data that arrived since the last call. With w360dp-h640dp at
        // xhdpi that is 720 by 1280 pixels. Only attached children are returned, so rows scrolled
        // off screen are not counted.
        View screen = list.getRootView();
        DisplayMetrics size = list.getResources().getDisplayMetrics();
        screen.measure(MeasureSpec.makeMeasureSpec(size.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.heightPixels, MeasureSpec.EXACTLY));
        screen.layout(0, 0, size.widthPixels, size.heightPixels);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The device frame's bezel is the only dark part of a row's picture. */
    private static boolean showsFrame(View row) {
        // The view must be laid out: a zero width or height makes createBitmap throw, so callers
        // take rows from rows().
        View framed = row.findViewById(R.id.framed_img_view);
        Bitmap drawn = Bitmap.createBitmap(framed.getWidth(), framed.getHeight(), Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode is what makes draw write real pixels here.
        framed.draw(new Canvas(drawn));
        int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
        drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
        for (int pixel : pixels) {
            // Dark means all three channels below 64: 0xFF202020 counts, 0xFF404040 does not,
            // since 64 is not below 64.
            if (Color.red(pixel) < 64 && Color.green(pixel) < 64 && Color.blue(pixel) < 64) return true;
        }
        return false;
    }

    private RecyclerView myProjectsList() {
        // findViewById returns the first match in tree order, which is the own-projects page's
        // list; the viewed page's list is reached by child index in showViewedPage.
        return (RecyclerView) home.findViewById(R.id.projects_view_pager).findViewById(R.id.project_list);
    }

    @Test
    public void myProjectsShowFrameNameAndScreensAndSearchNarrowsThem() throws Exception {
        Project shop = projects.createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        File screen = File.createTempFile("screen", ".png");
        screen.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(screen)) {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The same PNG file goes in both file arguments; its 4 by 3 size matches the one written
        // above.
        db.getContentDao().createAndInsertNewContent(app, shop, "screen.png", 4, 3, screen, screen);
        projects.createProject("Travel", DeviceFrame.IPHONE6, Orientation.LANDSCAPE);
        launch();
        RecyclerView list = myProjectsList();
        // Row order is not assumed: the titles are keyed in a map below.
        await(() -> rows(list).size() == 2);
        // One project uses a portrait NEXUS5 frame and the other a landscape IPHONE6 frame, so the
        // bezel must be drawn for both.
        await(() -> showsFrame(rows(list).get(0)) && showsFrame(rows(list).get(1)));
        Map<String, String> screenCounts = new HashMap<>();
        for (View row : rows(list)) {
            screenCounts.put(text(row, R.id.project_title), text(row, R.id.project_text));
        }
        assertEquals("1 screen", screenCounts.get("Shop"));
        // Zero takes the plural, like any count other than one.
        assertEquals("0 screens", screenCounts.get("Travel"));

        shadowOf(home).clickMenuItem(R.id.action_search);
        ((TextView) home.findViewById(R.id.searchView)).setText("TRAV");
        await(() -> rows(list).size() == 1);
        assertEquals("Travel", text(rows(list).get(0), R.id.project_title));

        // Leaving search brings back the full list of both rows.
        home.findViewById(R.id.back_button).performClick();
        await(() -> rows(list).size() == 2);
    }

    @Test
    public void emptyListPulledDownShowsWhatTheServerHolds() throws Exception {
        launch();
        // The first sync runs with an empty account, so the empty view is what is left.
        await(() -> SyncService.getSyncState().getState() == SyncState.SYNCED);
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.create_text_signed_in).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.sign_in_link).getVisibility());

        Project elsewhere = new Project();
        elsewhere.name = "Made elsewhere";
        // Created on the server directly, not in the local database, so only a refresh can bring
        // it onto the list.
        ApiRequest.Future<Project[]> made = RestApi.get(app).syncMergeProjects(new Project[] { elsewhere });
        await(made::isDone);
        RecyclerView list = myProjectsList();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.refresh_layout);
        assertTrue(refresh.isEnabled());
        pullDown();

        await(() -> rows(list).size() == 1);
        assertFalse(refresh.isRefreshing());
        // The name was sent as "Made elsewhere", so the list changes its case for display.
        assertEquals("Made Elsewhere", text(rows(list).get(0), R.id.project_title));
        assertEquals(View.GONE, home.findViewById(R.id.empty).getVisibility());
    }

    /**
     * What the layout does once it is pulled down (its gesture ends in an animation, which
     * Robolectric does not draw): it shows its spinner and calls the list; the refresh's end
     * hides the spinner.
     */
    private void pullDown() throws InterruptedException {
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) home.findViewById(R.id.refresh_layout);
        // The spinner is turned on first so that its turning off can be awaited as the refresh's
        // end. The listener is the first child fragment of the ProjectsTabFragment, found by its
        // canonical class name as tag; the cast fails if that fragment is not an
        // OnRefreshListener.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager()
                .findFragmentByTag(ProjectsTabFragment.class.getCanonicalName()).getChildFragmentManager().getFragments().get(0)).onRefresh();
        // Callers read the refresh's results only after this returns.
        await(() -> !refresh.isRefreshing());
    }

    @Test
    public void projectsDeletedElsewhereGoOnRefreshWithOneNotice() throws Exception {
        List<Project> made = new ArrayList<>();
        for (String name : new String[] { "Shop", "Travel", "Kept" }) {
            made.add(projects.createProject(name, DeviceFrame.NEXUS5, Orientation.PORTRAIT));
        }
        launch();
        // A positive id means the first sync has given the project its server id; merging a
        // deletion needs that.
        for (Project p : made) await(() -> projects.queryForId(p.uuid).id > 0);
        // Another device deletes two of them.
        Project[] gone = { projects.queryForId(made.get(0).uuid), projects.queryForId(made.get(1).uuid) };
        gone[0].isDeleted = gone[1].isDeleted = true;
        ApiRequest.Future<Project[]> deleted = RestApi.get(app).syncMergeProjects(gone);
        await(deleted::isDone);
        // The server-side deletion is not seen until a refresh, so no notice has been started yet.
        assertNull(shadowOf(app).getNextStartedActivity());

        pullDown();
        // The notice is started on the application and needs FLAG_ACTIVITY_NEW_TASK to start
        // outside an activity.
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), notice.getComponent().getClassName());
        assertTrue((notice.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Two deletions give a single notice.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Deleted elsewhere means removed locally outright, not just marked.
        assertNull(projects.queryForId(gone[0].uuid));
        assertNull(projects.queryForId(gone[1].uuid));
        await(() -> rows(myProjectsList()).size() == 1);
        assertEquals("Kept", text(rows(myProjectsList()).get(0), R.id.project_title));

        pullDown();
        // A second refresh with no new deletions starts no further notice.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void syncStatusBarOffersRetryThenShowsSyncingUntilSynced() throws Exception {
        projects.createProject("Offline", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        // Stopped before launch, so the screen's first sync fails.
        server.stop();
        // What the bar says as each sync state arrives, read after the screen's receiver has run.
        List<String> shown = new ArrayList<>();
        launch();
        ViewGroup tab = (ViewGroup) home.findViewById(R.id.home_tabs_layout);
        home.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records null when the bar has no text view, that is, when it is hidden.
                shown.add(tab.findViewById(R.id.text_view) == null ? null : text(tab, R.id.text_view));
            }
        }, new IntentFilter(SyncService.SYNC_ACTION));

        await(() -> tab.findViewById(R.id.button) != null && tab.findViewById(R.id.button).isShown());
        // One digit of countdown, e.g. "Sync failed, retrying in 5 s".
        assertTrue(text(tab, R.id.text_view).matches("Sync failed, retrying in \\d s"));
        assertEquals("Retry", text(tab, R.id.button));

        // The server is back (the stand-in keeps its accounts in memory, so the user signs up again).
        signIn();
        tab.findViewById(R.id.button).performClick();
        await(() -> SyncService.getSyncState().getState() == SyncState.SYNCED);
        // Lets broadcasts still queued after SYNCED reach both receivers before the bar is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list is the failure message, so a failure shows each text the bar went through.
        assertTrue(shown.toString(), shown.contains("Syncing…"));
        assertNull(tab.findViewById(R.id.text_view));
    }

    @Test
    public void viewedProjectPlaysAndOwnProjectOpens() throws Exception {
        Project mine = projects.createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        Project viewed = viewedProject();
        launch();
        // The screen's own project is the only row on the first page.
        rows(myProjectsList()).get(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(mine.uuid, open.getStringExtra("project-uid"));

        RecyclerView viewedList = showViewedPage();
        assertEquals("Seen", text(rows(viewedList).get(0), R.id.project_title));
        rows(viewedList).get(0).performClick();
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(viewed.uuid, play.getStringExtra("project-uid"));
    }

    /** A project of someone else's that the user played, as PlayActivity keeps it. */
    private Project viewedProject() {
        Project viewed = new Project();
        viewed.name = "Seen";
        viewed.id = 77;
        viewed.projectCategory = Project.CATEGORY_SHARED_PROJECT;
        // Stored as is through the DAO, with no frame or screens as createProject gives.
        projects.create(viewed);
        return viewed;
    }

    /** Taps the second tab, shown only while there are viewed projects, and gives its list. */
    private RecyclerView showViewedPage() {
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Viewed", tabs.getTabAt(1).getText());
        tabs.getTabAt(1).select();
        // Runs the tab switch and the page's binding queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Child index 1 relies on the pager holding both pages as children in tab order.
        return (RecyclerView) ((ViewGroup) home.findViewById(R.id.projects_view_pager)).getChildAt(1).findViewById(R.id.project_list);
    }

    @Test
    public void deleteModeShowsTheCountFromTheStart() throws Exception {
        Project mine = projects.createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        launch();
        await(() -> projects.queryForId(mine.uuid).id > 0);

        shadowOf(home).clickMenuItem(R.id.action_delete);
        ViewGroup cab = (ViewGroup) home.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the string, ignoring case, so
        // exactly one view in the bar shows 0 before anything is selected.
        cab.findViewsWithText(found, "0", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void deleteModeRemovesSelectedOwnAndViewedProjects() throws Exception {
        Project mine = projects.createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        Project viewed = viewedProject();
        launch();
        await(() -> projects.queryForId(mine.uuid).id > 0);
        // Read before delete mode, so its restoring on exit can be checked.
        int primary = home.getWindow().getStatusBarColor();

        shadowOf(home).clickMenuItem(R.id.action_delete);
        assertEquals(ContextCompat.getColor(home, R.color.cab_statusbar_color), home.getWindow().getStatusBarColor());
        rows(myProjectsList()).get(0).performClick();
        RecyclerView viewedList = showViewedPage();
        // Selection carries across pages: one row is selected on each.
        rows(viewedList).get(0).performClick();
        assertTrue(rows(viewedList).get(0).isSelected());
        ViewGroup cab = (ViewGroup) home.findViewById(android.support.v7.appcompat.R.id.action_mode_bar);
        assertTrue(cab.isShown());
        ArrayList<View> found = new ArrayList<>();
        cab.findViewsWithText(found, "2", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        // Appends to the same list, so after the single "2" match the delete label's view is at
        // index 1.
        cab.findViewsWithText(found, home.getString(R.string.label_delete), View.FIND_VIEWS_WITH_TEXT);
        found.get(1).performClick();

        assertEquals(primary, home.getWindow().getStatusBarColor());
        // A viewed project goes at once; the own one is only marked deleted until the sync sends
        // it.
        assertNull(projects.queryForId(viewed.uuid));
        assertTrue(projects.queryForId(mine.uuid).isDeleted);
        // Gives the bar's closing a second on the main looper before checking it is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(cab.isShown());
        // The sync sends the deletion, and the server's answer drops the project here too.
        await(() -> projects.queryForId(mine.uuid) == null);
        ApiRequest.Future<Project[]> onServer = RestApi.get(app).serialGetAllProjects();
        await(onServer::isDone);
        assertEquals(0, onServer.get().length);
        // With no viewed projects left the tabs are hidden, and with no own ones the empty view
        // shows.
        assertEquals(View.GONE, home.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty).getVisibility());
    }
}
