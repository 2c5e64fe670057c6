package com.zenrenor.app.MusiCalculator;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.widget.MaterialButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.NoticesServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps the online tests share: the notices stand-in on 127.0.0.1, starting and restarting the
 * app, and finding what it shows.
 */
class StandIn {
    interface Condition {
        boolean met();
    }

    /** Serves the data folder and points WebService at it. */
    static HttpServer serve(File data) throws IOException {
        HttpServer server = NoticesServer.start(data, 0);
        System.setProperty("musicalculator.notices", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream output = new FileOutputStream(file);
        output.write(text.getBytes("utf-8"));
        output.close();
    }

    static <T extends Activity> T start(Class<T> type) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.newProcess();
        T activity = Robolectric.buildActivity(type).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** A new process: a fresh MainApplication on the same files and preferences. */
    static void restart() {
        MainApplication app = new MainApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    static void await(Condition condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !condition.met(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until the latest dialog shows text containing part, or equal to it when exact. */
    static View await(final String part, final boolean exact) throws InterruptedException {
        final View[] found = new View[1];
        await(new Condition() {
            @Override
            public boolean met() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog != null && (found[0] = find(dialog.getWindow().getDecorView(), part, exact)) != null;
            }
        });
        return found[0];
    }

    static void click(String label) throws InterruptedException {
        await(label, true).performClick();
    }

    static void clickItem(Activity activity, int index) {
        ((ViewGroup) activity.findViewById(R.id.second_recycler_view)).getChildAt(index).performClick();
    }

    static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof LabelButton) return ((LabelButton) view).getText();
        if (view instanceof MaterialButton) return ((MaterialButton) view).getText();
        return null;
    }

    static View find(View view, String part, boolean exact) {
        if (view.getVisibility() != View.VISIBLE) return null;
        String text = text(view);
        if (text != null && (exact ? text.equals(part) : text.contains(part))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), part, exact);
                if (found != null) return found;
            }
        return null;
    }
}
