/*
 * Checks that OrmLiteProjectPropsLoader splits projects by category. One project is made through
 * createProject with a frame and an orientation, and another is a bare Project marked
 * CATEGORY_SHARED_PROJECT. Two loaders, one built with true and one with false, are each expected
 * to return exactly one of them. The own project must also come back carrying the frame and
 * orientation it was created with, read through getProps.
 */
package com.dorvoto.db.utils;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.dorvoto.db.entities.Project;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrmLiteProjectPropsLoaderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The test and both loaders work on the helper returned by DbHelper.get, and release() hands
     * it back through DbHelper.releaseHelper after each test.
     */
    private final DbHelper db = DbHelper.get(context);

    @After
    public void release() {
        DbHelper.releaseHelper();
    }

    @Test
    public void createdProjectComesBackWithItsFrameForItsCategory() {
        db.getProjectDao().createProject("Mine", DeviceFrame.IPHONE6, Orientation.LANDSCAPE);
        Project shared = new Project();
        shared.name = "Shared";
        shared.projectCategory = Project.CATEGORY_SHARED_PROJECT;
        db.getProjectDao().create(shared);

        OrmLiteProjectPropsLoader mineLoader = new OrmLiteProjectPropsLoader(context, true);
        OrmLiteProjectPropsLoader sharedLoader = new OrmLiteProjectPropsLoader(context, false);
        // loadInBackground is called straight on the test thread, so each result is ready at once
        // without a LoaderManager; the loaders are reset only after both lists are read.
        List<Project> mine = mineLoader.loadInBackground();
        List<Project> shares = sharedLoader.loadInBackground();
        mineLoader.reset();
        sharedLoader.reset();

        assertEquals(1, mine.size());
        assertEquals("Mine", mine.get(0).name);
        assertEquals(DeviceFrame.IPHONE6, mine.get(0).getProps().getDeviceFrame());
        assertEquals(Orientation.LANDSCAPE, mine.get(0).getProps().getOrientation());
        assertEquals(1, shares.size());
        assertEquals("Shared", shares.get(0).name);
    }
}
