/*
 * Drives the app's screens the way a user's finger does, for the Robolectric tests. It starts
 * activities, taps views at their centres, presses keyboard keys, and picks dialog, popup,
 * overflow and drawer items by their text. All waiting goes through waitFor: it runs the paused
 * main looper, sleeps 50 ms so background threads can progress, and fails once thirty seconds have
 * passed. launch resets state that outlives a test before it builds a screen, and it waits for the
 * main screen's own threads to stop, so that no work leaks into the next test. The file and server
 * helpers prepare data on disk and point the app at a local notices server.
 */
package com.zenrenor.app.MusiCalculator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenrenor.support.app.ActionBarMenuItem2;
import com.zenrenor.support.app.BaseActivity;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.ListItem;
import com.zenrenor.support.app.Overflow;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.view.PressView;
import com.zenrenor.support.widget.MaterialButton;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.NoticesServer;

/**
 * Drives the app as a user does: starts screens, taps views at their centre, presses keys, dialog
 * buttons, popup and drawer items, and waits for the app's own background work while the main
 * looper is paused. Also the notices stand-in on 127.0.0.1 and the files a previous run leaves.
 */
final class TestUi {
    /**
     * A static helper holder only, so there are no instances.
     */
    private TestUi() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A user's start of a screen, with the storage permission granted. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen) {
        // The permission is granted before launch, so it is in place when the screen is built and
        // first checks it.
        grantStorage();
        return launch(screen);
    }

    /**
     * A start of a screen with the permissions the app holds, in a process made anew; on the main
     * screen it waits until the open book and the sound set are shown, and until the start thread
     * has also looked for messages and the theme picture: left running, it would read the next
     * test's application while that one is being made.
     */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // Process-wide state must be reset before the activity is built, because setup already
        // uses the crash handler and the file provider.
        newProcess();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Runs the messages that setup posted, so that the first check below sees their effects.
        idle(0);
        if (screen == MainActivity.class) waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainApplication.instance.isResourcesReady() && !mainScreenThreadRuns();
            }
        });
        return controller;
    }

    /** Whether a thread of the main screen's own still runs. */
    private static boolean mainScreenThreadRuns() {
        // Checks every live thread's stack for a frame in a nested or anonymous class of
        // MainActivity, whose names all begin with "MainActivity$".
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for (StackTraceElement frame : stack)
                if (frame.getClassName().startsWith(MainActivity.class.getName() + "$")) return true;
        return false;
    }

    /**
     * A device runs each start of the app in a process of its own; here the tests share one, so
     * what a process keeps is made anew: the crash handler, made with the first test's application,
     * and the FileProvider's roots, made on the first test's storage.
     */
    private static void newProcess() {
        // Binds the crash handler to the application of the current test rather than the one it
        // was first made with.
        MainApplication.instance.exceptionHandler.init(MainApplication.instance, MainApplication.instance.getString(R.string.exception_title));
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A new process: a fresh MainApplication on the same files and preferences. */
    static void restart() {
        // The fresh MainApplication is attached through reflection to the current application's
        // base context, so it reads the same files and preferences, and then runs its onCreate.
        MainApplication app = new MainApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
        app.onCreate();
    }

    /**
     * The app's first start with the permission granted: storage is made ready and the settings
     * are read, as they are before a user reaches any other screen.
     */
    static void startApp() {
        // The screen is finished at once; only the start-up work it sets off matters here.
        start(OnlineContentActivity.class).get().finish();
        waitLoaded();
    }

    /** Waits until books and sounds are loaded, as they are once the app has started. */
    static void waitLoaded() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainApplication.instance.started && !MainApplication.instance.loading;
            }
        });
    }

    /** Idles the main looper until the condition holds, for at most thirty seconds. */
    static void waitFor(Callable<Boolean> condition) {
        try {
            // Sleeping between checks gives background threads time to work, and idle(0) first
            // applies what they have posted to the main looper. The assertion's AssertionError is
            // not an Exception, so it escapes the catch unwrapped; failures inside the condition
            // are wrapped in a RuntimeException.
            for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(50)) {
                idle(0);
                if (condition.call()) return;
                assertTrue("timed out", System.currentTimeMillis() < end);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due by
        // then; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void touch(View v, int action, float x, float y) {
        // The event's times and meta state are zero, and each event is followed by a run of the
        // main looper.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        idle(0);
    }

    /** A finger down and up in the middle of the view, then the ripple's time. */
    static void tap(View v) {
        assertNotNull(v);
        // The up event comes 50 ms after the down, which is short of a long press. The coordinates
        // are view-local because the events go to the view itself. The second of idling lets the
        // ripple and any delayed click run.
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    /** Presses and releases each key on the app's keyboard, as a finger does. */
    static void key(Activity a, String... keys) {
        ViewGroup keyboard = a.findViewById(R.id.keyboard);
        for (String key : keys) {
            // The key is found by exact text, so "1" does not match a key such as "10".
            View button = find(keyboard, key, true);
            assertNotNull("no key " + key, button);
            // getLeft and getTop are in the key's parent's coordinates, and the touch goes to the
            // keyboard view, which decides for itself which key was touched.
            float x = button.getLeft() + button.getWidth() / 2f, y = button.getTop() + button.getHeight() / 2f;
            touch(keyboard, MotionEvent.ACTION_DOWN, x, y);
            touch(keyboard, MotionEvent.ACTION_UP, x, y);
        }
    }

    static <V extends View> List<V> find(View root, Class<V> type) {
        List<V> out = new ArrayList<>();
        // Walks depth first, root before children. Only views on screen are collected, so views
        // under a hidden parent are left out even though they are walked.
        if (type.isInstance(root) && root.isShown()) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The first visible view reading text, or containing part when not exact; null if none. */
    static View find(View view, String part, boolean exact) {
        // A view that is not VISIBLE hides its whole subtree from the search; GONE and INVISIBLE
        // are treated alike.
        if (view.getVisibility() != View.VISIBLE) return null;
        String text = text(view);
        // A view's own text is checked before its children's, so a parent with matching text wins
        // over its children.
        if (text != null && (exact ? text.equals(part) : text.contains(part))) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), part, exact);
                if (found != null) return found;
            }
        return null;
    }

    static String text(View view) {
        // TextView also covers Button and its subclasses. Any view other than these three types
        // gives null and never matches.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof LabelButton) return ((LabelButton) view).getText();
        if (view instanceof MaterialButton) return ((MaterialButton) view).getText();
        return null;
    }

    /** The item of a Settings screen with the title. */
    static ListItem item(Activity settings, String title) {
        // Only items on screen are searched, and the first exact title in tree order is returned.
        for (ListItem i : find(settings.getWindow().getDecorView(), ListItem.class))
            if (i.getTitle().equals(title)) return i;
        throw new AssertionError("no item " + title);
    }

    /** The dialog shown last that is still showing. */
    static Dialog dialog() {
        Dialog dialog = showing();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    private static Dialog showing() {
        // Looks from the most recently shown dialog backwards, so dialogs that have been dismissed
        // are passed over and an older one that still shows is returned.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** Waits until the showing dialog has a view reading text, or containing part when not exact. */
    static View await(final String part, final boolean exact) {
        // The one-element array lets the anonymous condition hand the found view out of waitFor.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = showing();
                return dialog != null && (found[0] = find(dialog.getWindow().getDecorView(), part, exact)) != null;
            }
        });
        return found[0];
    }

    /** Taps the button, check box or label of the showing dialog that reads text, once it shows. */
    static void press(final String text) {
        // Only a Button (which includes a check box) or a PressView with exactly this text counts.
        // Plain text views with the same words are passed over.
        final View[] found = new View[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = showing();
                if (dialog != null)
                    for (View v : find(dialog.getWindow().getDecorView(), View.class))
                        if ((v instanceof Button || v instanceof PressView) && text.equals(text(v))) {
                            found[0] = v;
                            return true;
                        }
                return false;
            }
        });
        // The tap happens outside the wait, once the dialog has been found with a matching view.
        tap(found[0]);
    }

    static CardMenuPopup popup() {
        // Takes the latest popup window of any kind and casts it, so it fails when the latest
        // popup is not a CardMenuPopup.
        return (CardMenuPopup) shadowOf(app()).getLatestPopupWindow();
    }

    /** Taps item pos of the latest popup menu. */
    static void pick(int pos) {
        tap(popup().getItemView(pos));
    }

    /** Taps the item of the latest popup menu that reads text. */
    static void pick(String text) {
        tap(popup().findItem(text));
    }

    /** Opens the main screen's overflow and picks one of its commands, as a finger does. */
    static void command(MainActivity a, int text) {
        // The overflow is expected as the action bar's first menu item; its menu is opened first,
        // and then the command is found by its string resource.
        Overflow overflow = (Overflow) a.getMaterialActionBar().getMenuItem(0);
        tap(overflow);
        tap(overflow.getMenu().findItem(a.getString(text)));
    }

    /** Opens the screen's drawer with its button and taps the item that reads text. */
    static void drawerItem(BaseActivity a, String text) {
        // The drawer opens before the search, because its items are only collected while they are
        // on screen.
        tap(a.getMaterialActionBar().findViewById(R.id.home));
        for (ActionBarMenuItem2 item : find(a.getWindow().getDecorView(), ActionBarMenuItem2.class))
            if (item.getText().equals(text)) {
                tap(item);
                return;
            }
        throw new AssertionError("no drawer item " + text);
    }

    /**
     * Clicks the child at this index of second_recycler_view directly, without a touch event and
     * without running the looper afterwards. The index counts the children that have been laid
     * out.
     */
    static void clickItem(Activity a, int index) {
        ((ViewGroup) a.findViewById(R.id.second_recycler_view)).getChildAt(index).performClick();
    }

    /** Leaves with Back and gives the extras the screen answered with. */
    static Bundle leave(Activity a) {
        // Runs the looper after Back, so the screen's finish and its result are in place before
        // the extras are read.
        a.onBackPressed();
        idle(0);
        return shadowOf(a).getResultIntent().getExtras();
    }

    /** Serves the data folder and points WebService at it. */
    static HttpServer serve(File data) throws IOException {
        HttpServer server = NoticesServer.start(data, 0);
        // The URL is built from the port the running server reports, so it is always the port
        // actually in use.
        System.setProperty("musicalculator.notices", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        return server;
    }

    static void write(File file, String text) throws IOException {
        // Makes any missing parent folders and overwrites an existing file with the text as UTF-8.
        file.getParentFile().mkdirs();
        FileOutputStream output = new FileOutputStream(file);
        output.write(text.getBytes(StandardCharsets.UTF_8));
        output.close();
    }

    static String read(File file) throws IOException {
        // Reads the whole file and decodes it as UTF-8, the inverse of write.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
