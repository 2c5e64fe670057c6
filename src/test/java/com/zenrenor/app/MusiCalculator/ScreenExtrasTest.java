package com.zenrenor.app.MusiCalculator;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrenor.support.app.ActionBarMenuItem2;
import com.zenrenor.support.app.CardMenuItem;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.ListMenu;
import com.zenrenor.support.app.MaterialMenu;
import com.zenrenor.support.widget.MaterialButton;
import com.zenrenor.support.widget.SlidePanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's drawer colour choice, keep colour, experimental switch, first-run help and
 * last-crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenExtrasTest {
    private final MainApplication app = MainApplication.instance;

    @Test
    public void choosingAColourGroupRecolorsTheScreen() {
        app.setThemeBase(1);
        ActivityController<MainActivity> main = AppHost.start(MainActivity.class);
        find(main.get().getWindow().getDecorView(), SlidePanel.class).show(false);
        pass(1000);
        MaterialMenu menu = main.get().findViewById(R.id.navigation_menu);
        for (int i = 0; i < menu.getChildCount(); i++)
            if (((ActionBarMenuItem2) menu.getChildAt(i)).getItemId() == 2) menu.getChildAt(i).performClick();
        pass(1000);
        CardMenuPopup popup = (CardMenuPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(20, popup.getItemCount());
        CardMenuItem blue = popup.getItemView(5);
        assertEquals(LaunchActivity.primaryColors[5], blue.getTextColor());
        long t = SystemClock.uptimeMillis();
        blue.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        blue.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        pass(2000);
        // recreate() has put a new screen in the controller.
        assertEquals(5, app.getPrefs().getInt("color_group", -1));
        assertEquals(LaunchActivity.primaryColors[5], barColor(main.get()));
        ListMenu settings = find(AppHost.start(SettingsActivity.class).get().getWindow().getDecorView(), ListMenu.class);
        assertNotNull("keep colour offered", settings.getItem(2));
    }

    @Test
    public void keepColourKeepsTheGroupInTheDarkTheme() {
        app.setThemeBase(-1);
        app.setColorGroup(5);
        app.saveColorGroup();
        SettingsActivity settings = AppHost.start(SettingsActivity.class).get();
        ((ViewGroup) find(settings.getWindow().getDecorView(), ListMenu.class).getItem(2)).getChildAt(0).performClick();
        settings.onBackPressed();
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("needRestart", false));
        assertEquals(LaunchActivity.primaryColors[5], barColor(AppHost.start(MainActivity.class).get()));
        app.setKeepColor(false);
        assertEquals(LaunchActivity.primaryColors[19], barColor(AppHost.start(MainActivity.class).get()));
    }

    @Test
    public void longPressOnTheDrawerHeaderTogglesExperimentalSettings() {
        MainActivity main = AppHost.start(MainActivity.class).get();
        app.setLocaleIndex(1);
        View header = main.findViewById(R.id.sound_type);
        header.performLongClick();
        assertTrue(app.isExperimentalEnabled());
        assertEquals(main.getString(R.string.experimental_settings_on), ShadowToast.getTextOfLatestToast());
        ListMenu settings = find(AppHost.start(SettingsActivity.class).get().getWindow().getDecorView(), ListMenu.class);
        assertNotNull("locale item shown", settings.getItem(18));
        header.performLongClick();
        assertFalse(app.isExperimentalEnabled());
        assertEquals(main.getString(R.string.experimental_settings_off), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getPrefs().getInt("locale", -1));
    }

    @Test
    public void helpShowsOnTheFirstStartOnly() {
        MainActivity main = AppHost.start(MainActivity.class).get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertTrue(text(help.getWindow().getDecorView()).contains(main.getString(R.string.help_text)));
        assertTrue(app.isShowHelp());
        help.dismiss();
        AppHost.start(MainActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSavedCrashIsReportedOnce() throws Exception {
        app.markHelpShown();
        AppHost.start(MainActivity.class);
        // A real crash in an interrupted thread: the handler saves it, and its sleep before
        // System.exit ends at once.
        Thread crash = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("test crash");
            }
        });
        crash.start();
        crash.join();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.exceptionHandler.readException() != null;
            }
        });
        MainActivity main = AppHost.start(MainActivity.class).get();
        Dialog report = ShadowDialog.getLatestDialog();
        String shown = text(report.getWindow().getDecorView());
        assertTrue(shown.contains(main.getString(R.string.exception_title)));
        assertTrue(shown.contains("IllegalStateException: test crash"));
        find(report.getWindow().getDecorView(), MaterialButton.class).performClick();
        assertNull(app.exceptionHandler.readException());
        AppHost.start(MainActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void pass(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The action bar's colour, as its status bar spacer at the top of the window shows it. */
    private static int barColor(MainActivity activity) {
        return ((ColorDrawable) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0).getBackground()).getColor();
    }

    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private static String text(View view) {
        StringBuilder text = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
        return text.toString();
    }
}
