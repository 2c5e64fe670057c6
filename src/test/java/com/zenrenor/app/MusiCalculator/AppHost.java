package com.zenrenor.app.MusiCalculator;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share of the host: a user's start of a screen, and waiting for the app's own
 * background work while the main looper is paused.
 */
public class AppHost {
    public static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        newProcess();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        if (screen == MainActivity.class) waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainApplication.instance.isResourcesReady();
            }
        });
        return controller;
    }

    /**
     * A device runs each start of the app in a process of its own; here the tests share one, so
     * what a process keeps is made anew: the crash handler, made with the first test's application,
     * and the FileProvider's roots, made on the first test's storage.
     */
    static void newProcess() {
        MainApplication.instance.exceptionHandler.init(MainApplication.instance, MainApplication.instance.getString(R.string.exception_title));
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 200; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) return;
                Thread.sleep(50);
            }
            assertTrue("timed out", condition.call());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
