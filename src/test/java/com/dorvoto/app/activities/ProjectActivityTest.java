package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncService;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.sync.SyncState;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.ImageGridItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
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
public class ProjectActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHelper db = DbHelper.get(app);
    private final ContentCache contents = db.getContentDao();
    private StandInServer server;
    private Project project;
    private Content first, second;
    private ActivityController<ProjectActivity> controller;
    private ProjectActivity activity;

    @Before
    public void openProjectWithTwoScreens() throws Exception {
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        signUp(app, db);
        project = db.getProjectDao().createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        first = contents.createAndInsertNewContent(app, project, "first.png", 4, 3, image(), image());
        second = contents.createAndInsertNewContent(app, project, "second.png", 4, 3, image(), image());
        controller = Robolectric.buildActivity(ProjectActivity.class,
                new Intent(app, ProjectActivity.class).putExtra("project-uid", project.uuid)).setup();
        activity = controller.get();
    }

    /** Signs a new user up at the stand-in server and keeps them as the app's signed-in user. */
    static void signUp(Application app, DbHelper db) throws Exception {
        RestApi api = RestApi.get(app);
        UserTokenResponse[] user = {null};
        api.doAppCreate("ada@example.com", "secret1", "Ada", new ApiListener<UserTokenResponse, ErrorSignIn>(app) {
            @Override
            public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse response) {
                user[0] = response;
            }
        });
        await(() -> user[0] != null);
        api.setMarvelToken(user[0].token);
        db.getUserDao().saveUser(user[0].user);
    }

    @After
    public void close() throws Exception {
        close(controller, server);
    }

    /** Ends the screen, the sync service, this test's database helper and the server. */
    static void close(ActivityController<?> controller, StandInServer server) throws Exception {
        // A queue thread ends only between calls, so the sync started on opening the screen ends first.
        await(() -> SyncService.getSyncState().getState() == SyncState.SYNCED);
        controller.pause().stop().destroy();
        SyncServiceTest.endSyncService();
        DbHelper.releaseHelper(); // this test's
        server.stop();
    }

    private static File image() throws Exception {
        return image(4, 3);
    }

    static File image(int width, int height) throws Exception {
        File image = File.createTempFile("screen", ".png");
        image.deleteOnExit();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", image);
        return image;
    }

    @Test
    public void showsScreensInOrderAndOpensHotspotsAndPlay() throws Exception {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.image_grid);
        await(() -> {
            grid.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            return grid.getChildCount() == 2;
        });
        assertEquals(first.uuid, ((ImageGridItem) grid.getChildAt(0)).getContent().uuid);
        ShadowActivity shadow = shadowOf(activity);

        grid.getChildAt(1).performClick();
        Intent hotspot = shadow.getNextStartedActivity();
        assertEquals(HotspotActivity.class.getName(), hotspot.getComponent().getClassName());
        assertEquals(project.uuid, hotspot.getStringExtra("project-uid"));
        assertEquals(second.uuid, hotspot.getStringExtra("image-data-uid"));

        shadow.clickMenuItem(R.id.action_play);
        Intent play = shadow.getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(project.uuid, play.getStringExtra("project-uid"));
    }

    @Test
    public void croppedGalleryImagesBecomeScreensAfterTheOthersAndAreSynced() throws Exception {
        // The sync that opening the screen started gives the project its server id first.
        await(() -> contents.queryForId(second.uuid).id > 0);
        ShadowActivity shadow = shadowOf(activity);

        activity.findViewById(R.id.gallery_button).performClick();
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri photo = Uri.fromFile(image());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));

        Intent crop = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        CropableFileSet items = crop.getParcelableExtra("croppable-items");
        assertEquals(1, items.size());
        assertEquals(photo, items.get(0).getUri());
        assertEquals(DeviceFrame.NEXUS5, items.get(0).getFrame());

        CropActivity.CropResult[] cropped = { cropResult("a.jpg"), cropResult("b.jpg") };
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("cropped-items", cropped));

        List<Content> screens = contents.listWithSort(false, project.uuid, "seq", true);
        assertEquals(4, screens.size());
        assertEquals(first.uuid, screens.get(0).uuid);
        assertEquals(second.uuid, screens.get(1).uuid);
        assertEquals("a.jpg", screens.get(2).name);
        assertEquals("b.jpg", screens.get(3).name);
        // Each one's queued sync gives it its server id.
        await(() -> contents.queryForId(screens.get(2).uuid).id > 0 && contents.queryForId(screens.get(3).uuid).id > 0);
    }

    private static CropActivity.CropResult cropResult(String fileName) throws Exception {
        CropActivity.CropResult result = new CropActivity.CropResult();
        result.file = image();
        result.thumbnailFile = image();
        result.width = 4;
        result.height = 3;
        result.fileName = fileName;
        return result;
    }
}
