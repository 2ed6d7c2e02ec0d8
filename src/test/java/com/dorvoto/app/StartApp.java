package com.dorvoto.app;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;

import com.dorvoto.R;
import com.dorvoto.app.activities.HomeActivityTest;
import com.dorvoto.sync.SyncServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * The README's start (mvn -B test -Dtest=StartApp): the stand-in server on loopback, the activity
 * the launcher intent resolves to, and a picture of its screen in target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        ActivityController<? extends Activity> started = HomeActivityTest.launch(app);

        View screen = started.get().getWindow().getDecorView();
        DisplayMetrics size = app.getResources().getDisplayMetrics();
        screen.measure(MeasureSpec.makeMeasureSpec(size.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.heightPixels, MeasureSpec.EXACTLY));
        screen.layout(0, 0, size.widthPixels, size.heightPixels);
        Bitmap picture = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(started.get().getClass().getName() + " started; its screen is in target/start-screen.png");

        started.destroy();
        SyncServiceTest.endSyncService();
        server.stop();
    }
}
