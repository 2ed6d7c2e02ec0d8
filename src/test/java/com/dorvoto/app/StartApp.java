/*
 * Two Robolectric runs start the app's entry screens and save a picture of each. start brings up a
 * StandInServer on the configured port and launches the home screen through
 * HomeActivityTest.launch; it then destroys the screen, ends the sync service and stops the
 * server. startCanvasLauncher opens the canvas MainActivity the way a launcher would. picture lays
 * out the window at the display size the w360dp-h640dp-xhdpi qualifiers give and draws it, with
 * native graphics, into a PNG.
 */
package com.dorvoto.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;

import com.dorvoto.R;
import com.dorvoto.app.activities.HomeActivityTest;
import com.dorvoto.canvas.MainActivity;
import com.dorvoto.sync.SyncServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import standin.StandInServer;

/**
 * The README's starts. start (mvn -B test -Dtest=StartApp#start): the stand-in server on loopback,
 * the activity the launcher intent resolves to, and a picture of its screen in
 * target/start-screen.png. startCanvasLauncher: the canvas editor's own launcher, its list of sample
 * documents, in target/canvas-launcher-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the same R.string.marvel_live_server URL that the app's requests
        // use, so those requests reach this server.
        StandInServer server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        ActivityController<? extends Activity> started = HomeActivityTest.launch(app);

        picture(started.get(), "target/start-screen.png");

        started.destroy();
        // Ends the sync service before stopping the server, in the same order AccountScreensTest
        // follows after each test.
        SyncServiceTest.endSyncService();
        server.stop();
    }

    @Test
    public void startCanvasLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An ACTION_MAIN intent with an explicit class and the NEW_TASK flag matches what a
        // launcher sends.
        Intent entry = new Intent(Intent.ACTION_MAIN).setClassName(app, MainActivity.class.getName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class, entry).setup();
        picture(started.get(), "target/canvas-launcher-screen.png");
        // Walks the lifecycle down in order, so the activity's own pause, stop and destroy code
        // runs.
        started.pause().stop().destroy();
    }

    private static void picture(Activity started, String file) throws Exception {
        // The decor view is the root of the window, so the picture holds everything the activity
        // shows, not just its content view.
        View screen = started.getWindow().getDecorView();
        DisplayMetrics size = started.getResources().getDisplayMetrics();
        // Measures and lays out at exactly the display size. At xhdpi, density 2, the 360dp by
        // 640dp qualifiers give 720 by 1280 pixels, and the bitmap uses the same size.
        screen.measure(MeasureSpec.makeMeasureSpec(size.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.heightPixels, MeasureSpec.EXACTLY));
        screen.layout(0, 0, size.widthPixels, size.heightPixels);
        Bitmap picture = Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(started.getClass().getName() + " started; its screen is in " + file);
    }
}
