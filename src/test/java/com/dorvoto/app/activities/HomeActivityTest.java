/*
 * Covers the app's start path. launch resolves the launcher intent through the package manager and
 * builds whatever activity it names, so tests follow the manifest rather than a fixed class. Each
 * test keeps its current controller in started so end can tear it down and stop the sync service.
 * The tests check that a fresh start shows HomeActivity with the projects tab, take a user with a
 * stored older-app email through the welcome screen to the email sign-in form, showing the welcome
 * only once, and check that the free pad tab queues one download.
 */
package com.dorvoto.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.ui.widgets.InputField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The start: the activity the manifest's launcher intent resolves to, on a fresh install and for a
 * user of the older app; and the home screen's free pad tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> started;

    /** Starts the activity that the package manager resolves the launcher intent to. */
    public static ActivityController<? extends Activity> launch(Context context) throws Exception {
        // setPackage limits resolution to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        // The resolved class is set on the intent, so the built activity receives an explicit
        // launcher intent.
        launcher.setClassName(info.packageName, info.name);
        ActivityController<? extends Activity> started =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup();
        // Idles so that work posted during setup has run before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @After
    public void end() throws Exception {
        // started holds only the controller the test built last; the earlier ones are destroyed
        // inside the test itself.
        started.pause().stop().destroy();
        SyncServiceTest.endSyncService();
    }

    @Test
    public void launcherShowsProjectsTab() throws Exception {
        started = launch(app);
        HomeActivity home = (HomeActivity) started.get();
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag(ProjectsTabFragment.class.getCanonicalName());
        assertTrue(tab.isVisible());
        assertEquals(home.getString(R.string.home_title_projects), home.getTitle());
    }

    @Test
    public void olderAppUserIsWelcomedOnceThenSignsInWithTheirEmail() throws Exception {
        // An email stored under the older app's preference key routes this launch to
        // PopWelcomeActivity; commit writes it before launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.woomoo.pop.pref.EMAIL", "ada@example.com").commit();
        started = launch(app);
        assertTrue(started.get().isFinishing());
        Intent welcome = shadowOf(started.get()).getNextStartedActivity();
        assertEquals(PopWelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        started.pause().stop().destroy();

        started = Robolectric.buildActivity(PopWelcomeActivity.class, welcome).setup();
        started.get().findViewById(R.id.button_continue).performClick();
        assertTrue(started.get().isFinishing());
        // Continuing on the welcome records acceptance, which is what the final launch relies on
        // to skip the welcome.
        assertTrue(AppPreferences.popMigrationAccepted(app));
        Intent home = shadowOf(started.get()).getNextStartedActivity();
        started.pause().stop().destroy();

        started = Robolectric.buildActivity(HomeActivity.class, home).setup();
        // Home starts sign-in for a result with request code 5009, and that intent opens the email
        // form prefilled with the stored address.
        ShadowActivity.IntentForResult signIn = shadowOf(started.get()).getNextStartedActivityForResult();
        assertEquals(5009, signIn.requestCode);
        ActivityController<SignInEmailActivity> email = Robolectric.buildActivity(SignInEmailActivity.class, signIn.intent).setup();
        assertEquals("ada@example.com", ((InputField) email.get().findViewById(R.id.email_field)).getText());
        email.pause().stop().destroy();
        started.pause().stop().destroy();
        // Clears queued start intents so the null check at the end sees only what the final launch
        // starts.
        shadowOf(app).clearNextStartedActivities();

        // Launching again after acceptance stays on home: the activity is not finishing and starts
        // nothing.
        started = launch(app);
        assertFalse(started.get().isFinishing());
        assertNull(shadowOf(started.get()).getNextStartedActivity());
    }

    @Test
    public void freePadButtonQueuesThePdfDownload() throws Exception {
        started = launch(app);
        HomeActivity home = (HomeActivity) started.get();
        // The footer's first child holds the tab views, and index 1 is the free pad tab.
        ViewGroup footerTabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.footer_tabs)).getChildAt(0);
        footerTabs.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.home_title_freepad), home.getTitle());

        home.findViewById(R.id.email_sketch_book).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one download request is expected, carrying the pad's PDF URL and the
        // notification title.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest pad = shadowOf(downloads.getRequest(0));
        assertEquals("https://app-vendor.example/static/assets/devices.pdf", pad.getUri().toString());
        assertEquals(home.getString(R.string.free_pad_notification_title), pad.getTitle());
    }
}
