package com.dorvoto.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.dorvoto.R;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.toolbox.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the activity the manifest's launcher intent resolves to, on a fresh install and for a
 * user of the older app.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> started;

    /** Starts the activity that the package manager resolves the launcher intent to. */
    public static ActivityController<? extends Activity> launch(Context context) throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ActivityInfo info = context.getPackageManager().resolveActivity(launcher, 0).activityInfo;
        launcher.setClassName(info.packageName, info.name);
        ActivityController<? extends Activity> started =
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @After
    public void end() throws Exception {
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
    public void olderAppSessionShowsWelcomeUntilAccepted() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("com.woomoo.pop.pref.EMAIL", "ada@example.com").commit();
        started = launch(app);
        assertTrue(started.get().isFinishing());
        assertEquals(PopWelcomeActivity.class.getName(), shadowOf(started.get()).getNextStartedActivity().getComponent().getClassName());

        started.pause().stop().destroy();
        AppPreferences.setPopMigrationAccepted(app, true);
        started = launch(app);
        assertFalse(started.get().isFinishing());
    }
}
