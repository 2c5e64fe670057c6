package com.zenrenor.app.MusiCalculator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.widget.MaterialButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: starts screens, taps views at their centre, presses dialog
 * buttons and popup items, and waits for the loader thread.
 */
final class TestUi {
    private TestUi() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(app(), type)).setup().get();
    }

    /** Waits until books and sounds are loaded, as they are once the app has started. */
    static void waitLoaded() {
        long end = System.currentTimeMillis() + 20000;
        while (!MainApplication.instance.started || MainApplication.instance.loading) {
            if (System.currentTimeMillis() > end) throw new AssertionError("app did not load");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(0);
        }
    }

    /**
     * The app's first start with the permission granted: storage is made ready and the settings
     * are read, as they are before a user reaches any other screen.
     */
    static void startApp() {
        grantStorage();
        start(OnlineContentActivity.class).finish();
        waitLoaded();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    static <V extends View> List<V> find(View root, Class<V> type) {
        List<V> out = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The dialog shown last that is still showing. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        throw new AssertionError("no dialog");
    }

    /** Taps the button of the showing dialog that reads text. */
    static void press(String text) {
        for (MaterialButton b : find(dialog().getWindow().getDecorView(), MaterialButton.class))
            if (text.equals(b.getText())) {
                tap(b);
                return;
            }
        throw new AssertionError("no button " + text);
    }

    /** Taps item pos of the latest popup menu. */
    static void pick(int pos) {
        tap(((CardMenuPopup) shadowOf(app()).getLatestPopupWindow()).getItemView(pos));
    }

    /** Leaves with Back and gives the extras the screen answered with. */
    static Bundle leave(Activity a) {
        a.onBackPressed();
        idle(0);
        return shadowOf(a).getResultIntent().getExtras();
    }
}
