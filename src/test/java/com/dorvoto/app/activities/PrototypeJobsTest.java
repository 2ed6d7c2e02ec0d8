/*
 * Drives the hotspot editor, link picker, canvas editor and player under Robolectric against the
 * real DbHelper database and a StandInServer started on the port of the app's configured server
 * URL, so each change can be checked both locally and on the server after sync. Every test starts
 * from the same fixture: a signed-in user and a project with two 400x600 screens, the first of
 * which carries a canvas document written to a temporary file. Helpers open activities through
 * open, which records the controller that close tears down. Other helpers turn image coordinates
 * into touch events on the editor or the player. serverHotspots reads the project detail back from
 * the server so remote hotspots can be compared with local ones.
 */
package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.canvas.CanvasActivity;
import com.dorvoto.canvas.CanvasActivityTest;
import com.dorvoto.canvas.plexi.elements.PlexiElementFactory;
import com.dorvoto.canvas.view.ToolMenu;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncState;
import com.dorvoto.ui.widgets.HotspotDragView;
import com.dorvoto.ui.widgets.PlayContentView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import app.canvas.TransitionType;
import app.db.dao.ContentCache;
import app.db.dao.HotSpotDao;
import standin.StandInServer;

/**
 * Prototype jobs over the real database and the stand-in server: hotspots, links, editing a
 * screen in the canvas and playing the prototype.
 */
@RunWith(RobolectricTestRunner.class)
public class PrototypeJobsTest {

    private StandInServer server;
    /**
     * Controller of the activity most recently opened through open; close passes it to
     * ProjectActivityTest.close, so only that last one is torn down after the test.
     */
    private ActivityController<? extends Activity> controller;
    /**
     * The hotspot editor opened by shownDragView; tests read its views and its shadow for the
     * activities it starts.
     */
    private HotspotActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHelper db = DbHelper.get(app);
    private final ContentCache contents = db.getContentDao();
    private Project project;
    /**
     * The fixture's two screens; first is the one the hotspot editor opens and the one given the
     * canvas document.
     */
    private Content first, second;

    @Before
    public void signInWithTwoScreens() throws Exception {
        // The server is started first, on the port parsed from the app's server URL string, so the
        // sign-in and every REST call made during the test reach it.
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        ProjectActivityTest.signIn(app, db);
        project = db.getProjectDao().createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        // Both screens and both of their image arguments are 400x600, so the image coordinates
        // used by the tests map directly onto content pixels.
        first = contents.createAndInsertNewContent(app, project, "first.png", 400, 600, ProjectActivityTest.image(400, 600), ProjectActivityTest.image(400, 600));
        second = contents.createAndInsertNewContent(app, project, "second.png", 400, 600, ProjectActivityTest.image(400, 600), ProjectActivityTest.image(400, 600));
        // The first screen was drawn in the canvas editor.
        File doc = File.createTempFile("canvas", ".json");
        PlexiElementFactory factory = new PlexiElementFactory(app);
        // An empty document of the screen's size is serialized as UTF-8 JSON into the temp file,
        // and its file URI is saved on the first screen; the edit test expects the editor to be
        // opened with exactly this URI.
        Files.write(doc.toPath(), factory.serialize(factory.newDocument("doc", 400, 600)).getBytes(StandardCharsets.UTF_8));
        first.esCanvasFileUri = Uri.fromFile(doc).toString();
        contents.update(first);
    }

    /**
     * Sets the intent's component to type and runs setup (create, start, resume), then keeps the
     * controller in the shared field; opening another activity replaces it, so a test that reopens
     * must destroy the earlier one itself.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> started = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        controller = started;
        return started.get();
    }

    @After
    public void close() throws Exception {
        ProjectActivityTest.close(server, controller);
    }

    /**
     * An unsaved hotspot whose rectangle runs from (x, y) to (x2, y2) in image pixels.
     */
    private static HotSpot hotspot(int x, int y, int x2, int y2) {
        HotSpot spot = new HotSpot();
        spot.x = x; spot.y = y; spot.x2 = x2; spot.y2 = y2;
        return spot;
    }

    /** Opens the first screen's hotspot editor as the project screen does, once synced. */
    private HotspotDragView shownDragView() throws Exception {
        activity = open(HotspotActivity.class, new Intent().putExtra("project-uid", project.uuid).putExtra("image-data-uid", first.uuid));
        // Waits until sync reports SYNCED and the first screen's stored id is positive, because
        // the hotspot and edit steps that follow expect the screen to be synced.
        await(() -> SyncService.getSyncState().getState() == SyncState.SYNCED && contents.queryForId(first.uuid).id > 0);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        HotspotDragView drag = (HotspotDragView) pager.getChildAt(0).findViewById(R.id.drag_view);
        // Touch mapping needs the loaded bitmap, so the helper returns only once it is there.
        await(() -> drag.getBitmap() != null);
        return drag;
    }

    /** A touch at a point of the image. */
    private static void touch(HotspotDragView view, int action, float x, float y) {
        float[] point = { x, y };
        // bitmapToViewPoints rewrites the array in place into view coordinates, so callers can
        // give positions in image pixels whatever the view's scale.
        view.bitmapToViewPoints(point);
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point[0], point[1], 0));
    }

    private static void tap(HotspotDragView view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    /** Lays a list out so that its first rows are there to click. */
    private static void layOut(RecyclerView list) throws Exception {
        // The list is measured at 1080x400 and laid out repeatedly until more than one row has
        // been bound, so callers can then click rows by child index.
        await(() -> {
            list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 400);
            return list.getChildCount() > 1;
        });
    }

    /** The first screen's hotspots as the stand-in server has them. */
    private List<HotSpot> serverHotspots() {
        // A failed hotspot call would leave the sync pending a retry.
        assertNotEquals(SyncState.PENDING, SyncService.getSyncState().getState());
        try {
            // Requests the project detail by the project's stored id and picks the first screen
            // among the returned images by uuid, copying its hotspots into a new list; if the
            // screen is not there the method returns null.
            ApiRequest.Future<Project> detail = RestApi.get(app).serialGetProjectDetail(db.getProjectDao().queryForId(project.uuid).id);
            await(detail::isDone);
            for (Content content : detail.get().images) {
                if (content.uuid.equals(first.uuid)) return new ArrayList<>(content.hotspots);
            }
        } catch (Exception e) {
            // Any failure of the request or the future becomes an AssertionError carrying the
            // cause.
            throw new AssertionError(e);
        }
        return null;
    }

    /** The screen on top of the player's stack: the last one drawn. */
    private static PlayContentView shown(PlayActivity play) {
        ViewGroup stack = (ViewGroup) play.findViewById(R.id.view_flipper);
        // Scans from the last child back, since later children are drawn above earlier ones; the
        // first visible one is the screen on top, and null means no screen has been added yet.
        for (int i = stack.getChildCount() - 1; i >= 0; i--) {
            if (stack.getChildAt(i).getVisibility() == View.VISIBLE) return (PlayContentView) stack.getChildAt(i);
        }
        return null;
    }

    /** The shown screen's band of hotspots that covers it. */
    private static View band(View view) {
        // Depth-first search for the first HotspotView that has a non-zero height, so the search
        // only succeeds once layout has happened; callers wait for it to be non-null.
        if (view instanceof PlayContentView.HotspotView && view.getHeight() > 0) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = band(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A tap in the middle of a hotspot of the shown screen. */
    private static void tap(PlayActivity play, HotSpot spot) {
        View band = band(shown(play));
        // The ratio maps content pixels to band pixels: a 400 px wide screen in a 1080 px band
        // gives 2.7, so a hotspot from (20,20) to (120,80) is tapped at its centre (70,50) times
        // 2.7, that is (189,135).
        float scale = band.getWidth() / (float) shown(play).getContent().width;
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the same instant and point, which the tests rely on being
        // handled as a tap.
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            band.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (spot.x + spot.x2) / 2f * scale, (spot.y + spot.y2) / 2f * scale, 0));
        }
    }

    @Test
    public void tapAddsHotspotDragMovesItAndDeleteRemovesIt() throws Exception {
        HotspotDragView drag = shownDragView();
        HotSpotDao hotspots = db.getHotSpotDao();
        // Writes a hotspot from (20,20) to (120,80) that links the first screen to the second with
        // POP straight into the database; notifyChanged lets the open editor reload its hotspots.
        HotSpot linked = hotspots.bindHotspot(contents.queryForId(first.uuid), hotspot(20, 20, 120, 80), TransitionType.POP, contents.queryForId(second.uuid));
        hotspots.notifyChanged();
        // Shown once the hotspot loader has delivered it.
        await(() -> { drag.setSelected(linked.uuid); return drag.getSelectedHotSpot() != null; });

        // A tap near the bottom-right corner adds a new hotspot and selects it; its origin is
        // asserted at (100, 400), above and to the left of the tap, inside the 400x600 image.
        tap(drag, 390, 590);
        HotSpot added = drag.getSelectedHotSpot();
        assertEquals(100, added.x);
        assertEquals(400, added.y);

        // Dragging from (70,50), inside the linked hotspot, to (170,250) moves it by (100,200): x
        // goes from 20 to 120 and y2 from 80 to 280, with a tolerance of 2 for rounding in the
        // image-to-view mapping.
        touch(drag, MotionEvent.ACTION_DOWN, 70, 50);
        touch(drag, MotionEvent.ACTION_MOVE, 170, 250);
        touch(drag, MotionEvent.ACTION_UP, 170, 250);
        HotSpot moved = hotspots.queryForId(linked.uuid);
        assertEquals(120, moved.x, 2);
        assertEquals(280, moved.y2, 2);
        await(() -> {
            // The server must end up with exactly one hotspot for the first screen, carrying the
            // moved coordinates.
            List<HotSpot> remote = serverHotspots();
            return remote.size() == 1 && remote.get(0).x == moved.x && remote.get(0).y2 == moved.y2;
        });

        // Delete removes the selected hotspot; after it the database lists none for the first
        // screen, and the server is then awaited until it has none either.
        drag.getRootView().findViewById(R.id.delete_button).performClick();
        assertTrue(hotspots.listAll(false, first.uuid).isEmpty());
        await(() -> serverHotspots().isEmpty());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // Next and previous step the pager one page each way.
        activity.findViewById(R.id.next_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.prev_button).performClick();
        assertEquals(0, pager.getCurrentItem());
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The swipe is a down, two moves and an up 20 ms apart, going left 90 px per step from
            // x=300 to x=30; this 270 px leftward drag is expected to settle on the second page.
            pager.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, 300 - i * 90, 150, 0));
        }
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void linkButtonLinksHotspotToChosenScreenWithTransition() throws Exception {
        HotspotDragView drag = shownDragView();
        // Tapping the middle of the image adds and selects a hotspot; the link button then starts
        // LinkActivity for a result with that hotspot's uuid in the hotspot-uid extra.
        tap(drag, 200, 300);
        HotSpot added = drag.getSelectedHotSpot();
        drag.getRootView().findViewById(R.id.link_button).performClick();

        ShadowActivity shadow = shadowOf(activity);
        Intent open = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(LinkActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(added.uuid, open.getStringExtra("hotspot-uid"));
        // LinkActivity is built from the very intent the editor started, so it sees the same
        // extras.
        ActivityController<LinkActivity> link = Robolectric.buildActivity(LinkActivity.class, open).setup();
        RecyclerView screens = (RecyclerView) link.get().findViewById(R.id.image_grid);
        RecyclerView transitions = (RecyclerView) link.get().findViewById(R.id.transition_grid);
        layOut(screens);
        layOut(transitions);
        // Row 1 of the screen grid is expected to be the second screen, as the assertions check,
        // and the transition row is picked by FADE's ordinal, which relies on the grid listing
        // TransitionType in declaration order.
        screens.getChildAt(1).performClick();
        transitions.getChildAt(TransitionType.FADE.ordinal()).performClick();
        // Accepting sets LinkActivity's result; it is then destroyed and the result is fed back to
        // the editor through the shadow, as the platform would deliver it.
        shadowOf(link.get()).clickMenuItem(R.id.action_accept);
        Intent result = shadowOf(link.get()).getResultIntent();
        link.pause().stop().destroy();
        shadow.receiveResult(open, Activity.RESULT_OK, result);

        // Locally the destination is kept by uuid and the transition by its server key, while the
        // server names the destination by numeric id, so the remote check compares destImgFk with
        // the second screen's stored id.
        HotSpot saved = db.getHotSpotDao().queryForId(added.uuid);
        assertEquals(second.uuid, saved.destImgUuid);
        assertEquals(TransitionType.FADE.getServerKey(), saved.transition);
        await(() -> {
            List<HotSpot> remote = serverHotspots();
            return remote.size() == 1 && remote.get(0).destImgFk == contents.queryForId(second.uuid).id
                    && TransitionType.FADE.getServerKey().equals(remote.get(0).transition);
        });
    }

    @Test
    public void editOpensTheScreensCanvasAndTheSavedResultReplacesTheScreenAndIsSynced() throws Exception {
        shownDragView();
        // Captured after the first sync so its url can be compared with the one after the edited
        // image is uploaded.
        Content synced = contents.queryForId(first.uuid);
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.action_edit);
        Intent edit = shadow.getNextStartedActivityForResult().intent;
        // The edit item starts the canvas editor for a result with the first screen's local
        // document URI in the uri extra.
        assertEquals(first.esCanvasFileUri, edit.getParcelableExtra("uri").toString());
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, edit).setup().get();
        await(() -> CanvasActivityTest.canvas(canvas).getDocument() != null);
        // In the editor a rectangle is added and deselected, then a raster element is imported
        // from a gallery result; the read permission is granted before the raster tool is used.
        CanvasActivityTest.tool(canvas, ToolMenu.Tool.NEW_RECT);
        CanvasActivityTest.canvas(canvas).setActivated(null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CanvasActivityTest.tool(canvas, ToolMenu.Tool.NEW_RASTER);
        CanvasActivityTest.subTool(canvas, 0);
        Intent gallery = shadowOf(canvas).getNextStartedActivityForResult().intent;
        shadowOf(canvas).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ProjectActivityTest.image(400, 600))));
        // The tick saves and finishes the editor, and its result intent is passed back to the
        // hotspot editor.
        canvas.findViewById(R.id.navBarTick).performClick();
        await(canvas::isFinishing);
        Intent saved = shadowOf(canvas).getResultIntent();
        shadow.receiveResult(edit, Activity.RESULT_OK, saved);
        // The page reloaded with the result is rebuilt at once, so the support library never resets
        // the hotspot loader its reload replaced, which keeps its database helper; let it go.
        DbHelper.releaseHelper();

        Content edited = contents.queryForId(first.uuid);
        // The result's image and document locations replace the first screen's image and canvas
        // URIs, and the imported image is recorded once as a canvas image until it is uploaded.
        assertEquals(saved.getParcelableExtra(CanvasActivity.IMAGE_SAVE_LOCATION).toString(), edited.imageFileUri);
        assertEquals(saved.getParcelableExtra(CanvasActivity.JSON_SAVE_LOCATION).toString(), edited.esCanvasFileUri);
        String imported = saved.<CanvasActivity.ImportedImage>getParcelableArrayListExtra(CanvasActivity.IMPORTED_IMAGES).get(0).uuid;
        assertEquals(1, db.getCanvasImgDao().queryForAll().size());
        // Synced: the canvas document, the imported image and the new screen image.
        await(() -> contents.queryForId(first.uuid).uploadState == 0 && db.getCanvasImgDao().queryForAll().isEmpty());
        // A new remote url shows the re-rendered screen image was uploaded, and the imported image
        // is requested from the server's canvas media path by its uuid.
        assertNotEquals(synced.url, contents.queryForId(first.uuid).url);
        assertEquals(200, ((HttpURLConnection) new URL(server.getBaseUrl() + "/media/canvas/" + imported + ".png").openConnection()).getResponseCode());

        // Without the local document, as on another device, the editor opens the server's copy.
        edited = contents.queryForId(first.uuid);
        edited.esCanvasFileUri = null;
        contents.update(edited);
        // The editor is destroyed before reopening, because open replaces the controller that
        // close would tear down.
        controller.pause().stop().destroy();
        shownDragView();
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Intent remote = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // With no local URI the editor is given the server's canvas endpoint for the screen's
        // esCanvasId, and the loaded document has two children.
        assertTrue(remote.getParcelableExtra("uri").toString().endsWith("/v1/canvas/" + edited.esCanvasId + "/"));
        CanvasActivity again = Robolectric.buildActivity(CanvasActivity.class, remote).setup().get();
        await(() -> CanvasActivityTest.canvas(again).getDocument() != null);
        assertEquals(2, CanvasActivityTest.canvas(again).getDocument().getChildCount());
    }

    @Test
    public void playerFollowsLinksGoesBackMovesOnByTimerAndOpensUrls() throws Exception {
        HotSpotDao hotspots = db.getHotSpotDao();
        // Three hotspots: a SLIDEUP link from first to second, a URL hotspot on first added with
        // no destination, and on second a timer hotspot with timer 1 that leads back to first with
        // no transition.
        HotSpot link = hotspots.bindHotspot(first, hotspot(20, 20, 120, 80), TransitionType.SLIDEUP, second);
        HotSpot web = hotspot(20, 300, 120, 380);
        web.type = HotSpot.TYPE_URL;
        web.externalUrl = "https://example.com/";
        web.setParent(first);
        hotspots.addEntity(project.uuid, web);
        HotSpot timer = hotspot(0, 0, 10, 10);
        timer.action = "timer";
        timer.timer = 1;
        hotspots.bindHotspot(second, timer, TransitionType.NONE, first);

        PlayActivity play = open(PlayActivity.class, new Intent().putExtra("project-uid", project.uuid));
        // The player opens on the first screen and requests portrait, the orientation the project
        // was created with.
        await(() -> shown(play) != null && band(shown(play)) != null);
        assertEquals(first.uuid, shown(play).getContent().uuid);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());

        tap(play, link);
        assertEquals(second.uuid, shown(play).getContent().uuid);
        assertEquals(TransitionType.SLIDEUP, shown(play).getProps().getTransition());
        // Back, sent as a key down and up, returns from the second screen to the first.
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(first.uuid, shown(play).getContent().uuid);

        tap(play, link);
        assertEquals(second.uuid, shown(play).getContent().uuid);
        // Advancing the main looper by two seconds lets the second screen's timer of 1 run out,
        // and the player returns to the first screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(first.uuid, shown(play).getContent().uuid);

        // The returned screen's band must be laid out again before the URL hotspot can be hit;
        // that hotspot then starts a VIEW intent for its externalUrl.
        await(() -> band(shown(play)) != null);
        tap(play, web);
        Intent view = shadowOf(play).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
    }

    @Test
    public void projectByKeyIsFetchedAndPlayedAndOneGoneFromTheServerIsReported() throws Exception {
        // Someone's project on the server, not on this device.
        Project shared = new Project();
        shared.name = "Shared";
        Content page = new Content();
        page.seq = 1;
        page.width = 400;
        page.height = 600;
        shared.images = Collections.singletonList(page);
        // The project is created on the server through the sync merge call; the reply's vanityUrl
        // ends in the share key used to open it below.
        ApiRequest.Future<Project[]> made = RestApi.get(app).syncMergeProjects(new Project[] { shared });
        await(made::isDone);
        String key = Uri.parse(made.get()[0].vanityUrl).getLastPathSegment();

        PlayActivity play = open(PlayActivity.class, new Intent().putExtra("project_vanity_id", key));
        await(() -> shown(play) != null);
        assertEquals(page.uuid, shown(play).getContent().uuid);
        // Opened by the key extra, the project is played but not stored locally.
        assertNull(db.getProjectDao().findByUuid(shared.uuid));
        controller.pause().stop().destroy();

        // Opened from a VIEW link that carries the key as a query parameter, the same project is
        // played again.
        PlayActivity linked = open(PlayActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://prototyper.example/?key=" + key)));
        await(() -> shown(linked) != null);
        assertEquals(page.uuid, shown(linked).getContent().uuid);
        // Kept as a viewed project.
        assertEquals(1, db.getProjectDao().findByUuid(shared.uuid).projectCategory);
        controller.pause().stop().destroy();

        // Marking the project deleted on the server and reopening it by uuid shows the
        // no-longer-shared dialog, while the kept copy still plays.
        shared.isDeleted = true;
        made = RestApi.get(app).syncMergeProjects(new Project[] { shared });
        await(made::isDone);
        PlayActivity viewed = open(PlayActivity.class, new Intent().putExtra("project-uid", shared.uuid));
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(app.getString(R.string.player_shared_no_longer_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(page.uuid, shown(viewed).getContent().uuid);
        controller.pause().stop().destroy();

        // A key the server never gave, with nothing kept here, fails to load.
        PlayActivity unknown = open(PlayActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://prototyper.example/?key=abc123")));
        await(() -> unknown.findViewById(R.id.failed_view).getVisibility() == View.VISIBLE);
        // No screen is added to the stack, so shown returns null.
        assertNull(shown(unknown));
    }
}
