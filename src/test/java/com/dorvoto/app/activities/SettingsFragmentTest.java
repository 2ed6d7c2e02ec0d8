/*
 * Tests the settings tab of the home screen under Robolectric, with a StandInServer started before
 * each test. openSettings launches the home activity, clicks the third footer tab and finds the
 * SettingsFragment's view by its canonical class name; every test calls it, and the other helpers
 * read the fields it sets. The after step destroys the activity, ends the sync service, releases
 * the database helper, stops the server and puts the three toggles back to their defaults. The
 * tests check the signed-in header and avatar, the toggles' effect on image sizing, immersive
 * playback and the camera choice, and the intents the action rows start.
 */
package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.toolbox.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.canvas.DeviceFrame;
import app.canvas.ImageUrls;
import app.canvas.Orientation;
import standin.StandInServer;

/**
 * The settings tab of the home screen, reached by its footer tab, with the stand-in server behind
 * the sync and the avatars.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHelper db = DbHelper.get(app);
    private StandInServer server;
    /**
     * Set only by openSettings and destroyed in the after step, so each test must open the
     * settings.
     */
    private ActivityController<? extends Activity> started;
    private HomeActivity home;
    /**
     * The root view of the SettingsFragment, set by openSettings.
     */
    private View settings;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
    }

    @After
    public void end() throws Exception {
        started.pause().stop().destroy();
        SyncServiceTest.endSyncService();
        DbHelper.releaseHelper(); // this test's
        server.stop();
        // The preferences outlive the test in AppPreferences' statics: back to their defaults.
        AppPreferences.setOptimizeImageSizes(app, true);
        AppPreferences.setImmersivePlayback(app, true);
        AppPreferences.setUseDeviceCamera(app, false);
    }

    private void openSettings() throws Exception {
        started = HomeActivityTest.launch(app);
        home = (HomeActivity) started.get();
        // The footer's first child holds the tab buttons and index 2 is settings; idling the main
        // looper lets the fragment transaction run before the fragment is looked up by tag.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.footer_tabs)).getChildAt(0);
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        settings = home.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getCanonicalName()).getView();
        assertEquals(home.getString(R.string.home_title_settings), home.getTitle());
    }

    /**
     * Clicks a row and returns the next activity the home screen started, or null if it started
     * none.
     */
    private Intent click(int id) {
        settings.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private ImageView awaitAvatar(boolean failed) throws Exception {
        ImageView avatar = settings.findViewById(R.id.avatar_image);
        // The avatar's tag holds the Glide Request, so the wait ends once that request has failed
        // or completed, as asked.
        await(() -> failed ? ((Request) avatar.getTag()).isFailed() : ((Request) avatar.getTag()).isComplete());
        return avatar;
    }

    @Test
    public void signedInUserAndAvatarShow() throws Exception {
        SyncServiceTest.signUp(db, "ada@example.com");
        openSettings();

        assertEquals("Ada", ((TextView) settings.findViewById(R.id.settings_label_username)).getText().toString());
        assertEquals("ada@example.com", ((TextView) settings.findViewById(R.id.settings_label_email)).getText().toString());
        // A loaded avatar shows as a BitmapDrawable; the default shown on failure is a
        // GradientDrawable.
        assertTrue(awaitAvatar(false).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_sign_out_wrapper).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.signedout_header).getVisibility());
    }

    @Test
    public void avatarThatFailsShowsTheDefault() throws Exception {
        SyncServiceTest.signUp(db, "ada@example.com");
        User user = db.getUserDao().getCurrentUser();
        user.email = "grace@example.com"; // no avatar at the stand-in
        db.getUserDao().saveUser(user);
        openSettings();

        assertTrue(awaitAvatar(true).getDrawable() instanceof GradientDrawable);
    }

    /** Whether the player of the project hides the system bars for good. */
    private static boolean playsImmersive(Intent withProject) {
        // Starts a player for the project, reads the decor view's system UI flags after setup and
        // destroys it; a set sticky immersive bit means the bars stay hidden.
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, withProject).setup();
        int flags = play.get().getWindow().getDecorView().getSystemUiVisibility();
        play.pause().stop().destroy();
        return (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0;
    }

    /** What the project screen's camera button starts. */
    private static Intent cameraOf(Intent withProject) {
        // Starts the project screen, clicks its camera button and returns whatever it started,
        // either the app's camera activity or the device capture action.
        ActivityController<ProjectActivity> projectScreen = Robolectric.buildActivity(ProjectActivity.class, withProject).setup();
        projectScreen.get().findViewById(R.id.camera_button).performClick();
        Intent camera = shadowOf(projectScreen.get()).getNextStartedActivity();
        projectScreen.pause().stop().destroy();
        return camera;
    }

    @Test
    public void togglesPersistAndTakeEffect() throws Exception {
        openSettings();
        Project project = db.getProjectDao().createProject("Shop", DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        Intent withProject = new Intent().putExtra("project-uid", project.uuid);
        // Registered under the media store authority before any camera button is pressed with the
        // device camera on.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // The fitted height of a 100x8000 image with optimizing on is the baseline; with it off,
        // the same call is expected to return twice that height.
        int optimizedHeight = ImageUrls.fitBounds(app, 100, 8000).height();
        assertTrue(playsImmersive(withProject));
        assertEquals(CameraActivity.class.getName(), cameraOf(withProject).getComponent().getClassName());

        Switch optimize = settings.findViewById(R.id.settings_optimize_images);
        // Turning optimizing off unchecks it and persists it at once; the dialog it shows is
        // checked only after the looper idles.
        optimize.performClick();
        assertFalse(optimize.isChecked());
        assertFalse(AppPreferences.optimizeImageSizes(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.settings_dialog_no_optimize_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(2 * optimizedHeight, ImageUrls.fitBounds(app, 100, 8000).height());
        // Turned back on, so the later checks start from the default.
        optimize.performClick();
        assertTrue(AppPreferences.optimizeImageSizes(app));

        // Immersive playback goes from on to off and device camera from off to on; after that the
        // next player lacks the sticky flag and the camera button starts the capture action.
        settings.findViewById(R.id.settings_immersive_mode).performClick();
        settings.findViewById(R.id.settings_device_camera).performClick();
        assertFalse(AppPreferences.immersivePlayback(app));
        assertTrue(AppPreferences.useDeviceCamera(app));
        assertFalse(playsImmersive(withProject));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraOf(withProject).getAction());
    }

    /**
     * The device's media provider, which the platform asks to scan the camera file that the
     * intent to the camera app names (the app targets API 22).
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Answers any call with a fixed media content URI under EXTRA_STREAM, returned as the
            // scan result.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void actionsStartTheirScreens() throws Exception {
        openSettings();

        // Each row is checked by its intent's action or data: email uses SENDTO, share wraps a
        // SEND intent in EXTRA_INTENT, and review opens the market details URI for this package.
        assertEquals(Intent.ACTION_SENDTO, click(R.id.emailUs).getAction());
        assertTrue(click(R.id.tweetUs).getDataString().startsWith("https://twitter.com/intent/tweet?"));
        assertEquals(Intent.ACTION_SEND, click(R.id.share).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertEquals("market://details?id=" + app.getPackageName(), click(R.id.reviewApp).getDataString());
        Intent video = click(R.id.videoTutorial);
        assertEquals(WistiaVideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(app.getString(R.string.wistia_tutorial_video), video.getStringExtra("wistia-video-id"));

        for (Class<?> screen : new Class<?>[] { SignInEmailActivity.class, SignUpActivity.class }) {
            // Both sign-in and sign-up are started for a result with request code 5009.
            settings.findViewById(screen == SignUpActivity.class ? R.id.settings_sign_up : R.id.settings_sign_in).performClick();
            ShadowActivity.IntentForResult signIn = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(screen.getName(), signIn.intent.getComponent().getClassName());
            assertEquals(5009, signIn.requestCode);
        }

        // Clearing the cache starts no activity, so the wait is on its confirmation toast.
        click(R.id.settings_clear_cache);
        await(() -> app.getString(R.string.settings_toast_cache_cleared).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reviewWithNoStoreAppKeepsSettingsOpen() throws Exception {
        openSettings();
        shadowOf(app).checkActivities(true); // the device has no app for market: links

        // With no activity to handle the review link, clicking it must not finish the home screen.
        settings.findViewById(R.id.reviewApp).performClick();
        assertFalse(home.isFinishing());
    }
}
