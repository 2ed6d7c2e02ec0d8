/*
 * Drives SyncService end to end. Each test signs up an account at a server started by
 * StandInServer and registers a receiver that collects every SyncState broadcast. It then binds
 * the service or queues a SyncAllDataCall, and waits with await until the database or the queues
 * reach the state it expects. The service keeps its instance and its queues array in fields that
 * are read and cleared by reflection, so endSyncService can stop its threads after each test.
 * Teardown ends the service first, then releases this test's database helper, then stops the
 * server.
 */
package com.dorvoto.sync;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.sync.calls.SyncCanvasCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.imageio.ImageIO;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import app.db.dao.ContentCache;
import app.db.dao.ProjectDao;
import standin.StandInServer;

/**
 * The sync engine against the stand-in server on loopback and the real database: the queues run
 * on their own threads, and their API results arrive through the main looper, which await idles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RestApi api = RestApi.get(app);
    private final DbHelper db = DbHelper.get(app);
    private final ProjectDao projects = db.getProjectDao();
    private final ContentCache contents = db.getContentDao();
    private StandInServer server;
    private SyncService service;
    /**
     * Filled by the receiver registered in signIn, in the order the broadcasts arrive; the failure
     * test reads its last entry.
     */
    private final List<SyncState> broadcast = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        // The server listens on the port taken from the app's marvel_live_server string, so
        // requests aimed at that address reach it.
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        signUp(db, "ada@example.com");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is cast without a check, so a broadcast on SYNC_ACTION without a
                // SyncState under "sync-state" adds null to the list.
                broadcast.add((SyncState) intent.getSerializableExtra("sync-state"));
            }
        }, new IntentFilter(SyncService.SYNC_ACTION));
        // getInstance keeps the service in the static field "instance", which endSyncService reads
        // and clears.
        service = SyncService.getInstance(app);
    }

    @After
    public void stop() throws Exception {
        // The service is ended while the server still runs, and it releases its own database
        // helper inside endSyncService.
        endSyncService();
        DbHelper.releaseHelper(); // this test's
        server.stop();
    }

    /** Makes an account "Ada" at the stand-in server and signs the app in with it. */
    public static void signUp(DbHelper db, String email) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        RestApi api = RestApi.get(app);
        // A one-element array lets the anonymous listener hand its response back here, because a
        // captured local must be effectively final.
        UserTokenResponse[] created = {null};
        api.doAppCreate(email, "secret1", "Ada", new ApiListener<UserTokenResponse, ErrorSignIn>(app) {
            @Override
            public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse response) {
                created[0] = response;
            }
        });
        // Only onResponse fills created[0], so this waits until the server has made the account.
        await(() -> created[0] != null);
        // The token goes to RestApi and the user into the database, so later calls are made as
        // this user.
        api.setMarvelToken(created[0].token);
        db.getUserDao().saveUser(created[0].user);
    }

    /**
     * Ends the process's sync service. A queue thread loops for good, so each is ended by a call
     * that throws an Error out of it.
     */
    public static void endSyncService() throws Exception {
        // instance is static, so it is read with get(null), and the queues array is then read from
        // that object.
        SyncService service = (SyncService) field(SyncService.class, "instance").get(null);
        service.clearQueues();
        for (SyncQueue queue : (SyncQueue[]) field(SyncService.class, "queues").get(service)) {
            // The Error thrown by EndQueue kills the thread, and this empty handler keeps it from
            // being reported as an uncaught exception.
            queue.setUncaughtExceptionHandler((thread, e) -> { });
            queue.submit(new EndQueue(RuntimeEnvironment.getApplication()));
            // Waits at most five seconds for the thread to die, and the assertion fails the test
            // if it still runs.
            queue.join(5000);
            assertFalse(queue.isAlive());
            // A java.util.Timer runs its own thread, so a queue's wakeUpTimer, when set, is
            // cancelled to keep a scheduled wake-up from firing after the queue has ended.
            Timer timer = (Timer) field(SyncQueue.class, "wakeUpTimer").get(queue);
            if (timer != null) timer.cancel();
        }
        // Clears the static field so the ended service is no longer held there.
        field(SyncService.class, "instance").set(null, null);
        DbHelper.releaseHelper(); // the service's
    }

    private static class EndQueue extends SyncCall {
        EndQueue(Context context) {
            super(context, "end");
        }

        @Override
        public SyncCall coalesceQueued(SyncCall queued) {
            return null;
        }

        @Override
        public void runSync(DbHelper dbHelper, RestApi restApi) {
            // An Error is not an Exception, so it passes any catch (Exception) around the call and
            // ends the thread's loop.
            throw new Error("end of queue");
        }
    }

    /**
     * getDeclaredField finds only fields declared by that exact class, private ones included, and
     * setAccessible opens them to get and set.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }


    private Project localProject(String name) {
        return projects.createProject(name, DeviceFrame.NEXUS5, Orientation.PORTRAIT);
    }

    @Test
    public void localProjectGetsServerIdsAndItsScreenIsUploaded() throws Exception {
        // A real 4x3 PNG on disk gives the screen an image file that can be read and uploaded.
        File image = File.createTempFile("screen", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        Project project = localProject("Shop");
        Content screen = contents.createAndInsertNewContent(app, project, "screen.png", 4, 3, image, image);
        // Before syncing, the new screen is the only image waiting for upload.
        assertEquals(1, contents.getImageContentsToUpload().size());

        service.bind(null);

        // A server url on the screen is the sign that the pass is done. The checks then expect
        // server ids on the project and the screen, a version on the project, no ModData rows left
        // and nothing left to upload.
        await(() -> contents.queryForId(screen.uuid).url != null);
        Project synced = projects.queryForId(project.uuid);
        assertTrue(synced.id > 0);
        assertTrue(synced.version > 0);
        assertTrue(contents.queryForId(screen.uuid).id > 0);
        assertEquals(0, db.getModDataDao().count());
        assertTrue(contents.getImageContentsToUpload().isEmpty());
    }

    @Test
    public void fullRefreshAddsServerProjectAndDropsOneTheServerLost() throws Exception {
        Project lost = new Project();
        lost.name = "Deleted elsewhere";
        // The server has never seen id 999, so the full refresh is expected to treat this project
        // as deleted there and remove it locally.
        lost.id = 999;
        projects.create(lost);
        Project elsewhere = new Project();
        elsewhere.name = "Made elsewhere";
        // Made only at the server through syncMergeProjects, so only the refresh can bring it in;
        // its local copy is expected to keep the same uuid.
        ApiRequest.Future<Project[]> made = api.syncMergeProjects(new Project[] { elsewhere });
        await(made::isDone);

        service.addContentSyncCall(SyncAllDataCall.createFullRefresh(app));

        await(() -> projects.queryForId(lost.uuid) == null);
        List<Project> mine = projects.queryList(false, null, "dateCreated", false, false, ProjectDao.myProjectsOnly);
        assertEquals(1, mine.size());
        assertEquals(elsewhere.uuid, mine.get(0).uuid);
        assertTrue(mine.get(0).id > 0);
    }

    @Test
    public void failureWhileBoundSchedulesRetryAndReportsPending() throws Exception {
        // A local project gives the sync work to do, and with the server stopped every request of
        // that sync fails.
        localProject("Offline");
        server.stop();
        service.bind(null);

        // Only the latest broadcast counts: the test waits until it reports PENDING.
        await(() -> !broadcast.isEmpty() && broadcast.get(broadcast.size() - 1).getState() == SyncState.PENDING);
        assertEquals(SyncState.PENDING, SyncService.getSyncState().getState());
        // A retry is expected to be scheduled on the data queue, at most 5000 ms from now.
        long wait = service.getDataQueue().getTimeTillNextSync();
        assertTrue(wait > 0 && wait <= 5000);
    }

    @Test
    public void editedCanvasStaysQueuedWhileTheCanvasServiceIsDown() throws Exception {
        File image = File.createTempFile("screen", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        File doc = File.createTempFile("canvas", ".json");
        doc.deleteOnExit();
        Files.write(doc.toPath(), "{\"canvas\":{}}".getBytes(StandardCharsets.UTF_8));
        // bare is the length of the minimal canvas JSON. The canvas call writes the canvas id into
        // the file, so any growth shows that the call has run.
        long bare = doc.length();
        Content screen = contents.createAndInsertNewContent(app, localProject("Drawn"), "screen.png", 4, 3, image, image);
        // The queues are read by reflection so their scheduled sync times can be polled.
        SyncQueue[] queues = (SyncQueue[]) field(SyncService.class, "queues").get(service);
        service.bind(null);
        // The screen is synced and its picture uploaded first, so no upload is cut off below.
        await(() -> contents.queryForId(screen.uuid).url != null && Arrays.stream(queues)
                .allMatch(queue -> queue.getScheduledSyncTime() == SyncQueue.NOTHING_SCHEDULED));
        Content edited = contents.queryForId(screen.uuid);
        edited.esCanvasFileUri = Uri.fromFile(doc).toString();
        // The final check masks uploadState with 2 and expects the bit set here to survive the
        // failed canvas upload.
        edited.uploadState = 2;
        contents.updateEntity(edited.getParentUid(), edited);
        // easelRoot is a field of the shared RestApi, so it is restored in finally even when await
        // fails, which keeps later calls on the saved root.
        String easelRoot = api.easelRoot;
        api.easelRoot = "http://127.0.0.1:1"; // nothing listens there
        try {
            service.addContentSyncCall(SyncAllDataCall.createSync(app));
            // Done once the canvas call, which first writes the canvas id into the document, has run.
            await(() -> doc.length() > bare && queues[2].getScheduledSyncTime() == SyncQueue.NOTHING_SCHEDULED);
        } finally {
            api.easelRoot = easelRoot;
        }
        assertEquals(2, contents.queryForId(screen.uuid).uploadState & 2);
    }

    @Test
    public void aScreensCanvasQueuedAgainAfterItsSyncIsSentAsItIsNow() {
        // Queued while the screen was only local; the sync then gave it its server id.
        Content local = new Content();
        Content synced = new Content();
        synced.uuid = local.uuid;
        synced.id = 7;
        SyncCall queued = new SyncCanvasCall(app, local);
        SyncCall again = new SyncCanvasCall(app, synced);
        assertSame(again, queued.coalesceQueued(again));
    }
}
