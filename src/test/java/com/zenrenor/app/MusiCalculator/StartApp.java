/*
 * Starts the app from its launcher intent, as the home screen would, and saves a PNG of the window
 * after the start-up work has finished. The test polls the main looper for up to five seconds
 * until the app reports its resources ready. It then lets a further second of posted work run,
 * copies the window into a bitmap through PixelCopy and writes the result to
 * target/main-screen.png. The fixed screen size and native graphics mode set the picture's size
 * and the way it is drawn.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/**
 * The start command (README): starts the app in its host as a user would and writes a picture of
 * the screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        TestUi.grantStorage();
        Intent launcher = TestUi.app().getPackageManager().getLaunchIntentForPackage(TestUi.app().getPackageName());
        // The activity class is taken from the launch intent's component, so whatever the manifest
        // names as the launcher is what starts.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // Polls up to 100 times, 50 ms apart (about five seconds). Each pass runs whatever the
        // main looper has due, so results posted by background work are applied.
        for (int i = 0; i < 100 && !MainApplication.instance.isResourcesReady(); i++) {
            Thread.sleep(50);
            TestUi.idle(0);
        }
        assertTrue(MainApplication.instance.isResourcesReady());
        // Runs a further second of delayed main-looper work, such as animations and ripples,
        // before the screen is copied.
        TestUi.idle(1000);
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawn as the device's renderer draws it: each view on a canvas of its own size.
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware");
        // The copy is finished on the main looper that the handler names, so idle(0) below must
        // run before the bitmap is written. The callback's result is not checked.
        PixelCopy.request(activity.getWindow(), bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int result) {
            }
        }, new Handler(Looper.getMainLooper()));
        TestUi.idle(0);
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
