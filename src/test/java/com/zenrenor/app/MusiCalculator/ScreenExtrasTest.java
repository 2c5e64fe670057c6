/*
 * Each test sets state on the shared application object first, since the screens read it as they
 * start, then starts screens through the test helpers. Results are read back from the preferences,
 * from toasts and dialogs, and from the colour of the status bar spacer at the top of the window.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.zenrenor.support.app.CardMenuItem;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.ListMenu;
import com.zenrenor.support.widget.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The main screen's drawer colour choice, keep colour, experimental switch, first-run help and
 * last-crash report.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenExtrasTest {
    /**
     * The application singleton that every started screen shares; preferences set through it are
     * what those screens read.
     */
    private final MainApplication app = MainApplication.instance;

    @Test
    public void choosingAColourGroupRecolorsTheScreen() {
        app.setThemeBase(1);
        ActivityController<MainActivity> main = TestUi.start(MainActivity.class);
        TestUi.drawerItem(main.get(), "Theme colour");
        CardMenuPopup popup = TestUi.popup();
        // Twenty colour groups; each item's text shows its group's primary colour, as item 5 does.
        assertEquals(20, popup.getItemCount());
        CardMenuItem blue = popup.getItemView(5);
        assertEquals(LaunchActivity.primaryColors[5], blue.getTextColor());
        TestUi.tap(blue);
        // Idling lets the recreate run before the new screen is read.
        TestUi.idle(1000);
        // recreate() has put a new screen in the controller.
        assertEquals(5, app.getPrefs().getInt("color_group", -1));
        assertEquals(LaunchActivity.primaryColors[5], barColor(main.get()));
        ListMenu settings = TestUi.find(TestUi.start(SettingsActivity.class).get().getWindow().getDecorView(), ListMenu.class).get(0);
        // Once a group has been chosen, item 2 of the settings list is the keep-colour switch.
        assertNotNull("keep colour offered", settings.getItem(2));
    }

    @Test
    public void keepColourKeepsTheGroupInTheDarkTheme() {
        // Base -1 is the dark theme, the value the Dark theme popup saves when set to On.
        app.setThemeBase(-1);
        app.setColorGroup(5);
        app.saveColorGroup();
        SettingsActivity settings = TestUi.start(SettingsActivity.class).get();
        ((ViewGroup) TestUi.find(settings.getWindow().getDecorView(), ListMenu.class).get(0).getItem(2)).getChildAt(0).performClick();
        // Changing keep colour asks the main screen to restart.
        assertTrue(TestUi.leave(settings).getBoolean("needRestart"));
        assertEquals(LaunchActivity.primaryColors[5], barColor(TestUi.start(MainActivity.class).get()));
        app.setKeepColor(false);
        // Without keep colour the dark theme shows group 19, not the chosen one.
        assertEquals(LaunchActivity.primaryColors[19], barColor(TestUi.start(MainActivity.class).get()));
    }

    @Test
    public void longPressOnTheDrawerHeaderTogglesExperimentalSettings() {
        MainActivity main = TestUi.start(MainActivity.class).get();
        // A locale is set first so that turning experimental settings off can be seen to reset it
        // to 0.
        app.setLocaleIndex(1);
        View header = main.findViewById(R.id.sound_type);
        header.performLongClick();
        assertTrue(app.isExperimentalEnabled());
        assertEquals(main.getString(R.string.experimental_settings_on), ShadowToast.getTextOfLatestToast());
        ListMenu settings = TestUi.find(TestUi.start(SettingsActivity.class).get().getWindow().getDecorView(), ListMenu.class).get(0);
        // With experimental settings on, the list grows to include the locale item at index 18.
        assertNotNull("locale item shown", settings.getItem(18));
        header.performLongClick();
        assertFalse(app.isExperimentalEnabled());
        assertEquals(main.getString(R.string.experimental_settings_off), ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getPrefs().getInt("locale", -1));
    }

    @Test
    public void helpShowsOnTheFirstStartOnly() {
        MainActivity main = TestUi.start(MainActivity.class).get();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertNotNull(TestUi.find(help.getWindow().getDecorView(), main.getString(R.string.help_text), false));
        assertTrue(app.isHelpShown());
        help.dismiss();
        TestUi.start(MainActivity.class);
        // The help flag is set, so the second start shows no help dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aSavedCrashIsReportedOnce() throws Exception {
        // Marking the help as shown keeps its dialog from covering the crash report.
        app.markHelpShown();
        TestUi.start(MainActivity.class);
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
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The crash is saved by the handler on its own thread, so its presence is polled.
                return app.exceptionHandler.readException() != null;
            }
        });
        MainActivity main = TestUi.start(MainActivity.class).get();
        View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(TestUi.find(report, main.getString(R.string.exception_title), false));
        assertNotNull(TestUi.find(report, "IllegalStateException: test crash", false));
        // The dialog's first button clears the saved crash, so the next start shows nothing.
        TestUi.find(report, MaterialButton.class).get(0).performClick();
        assertNull(app.exceptionHandler.readException());
        TestUi.start(MainActivity.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The action bar's colour, as its status bar spacer at the top of the window shows it. */
    private static int barColor(MainActivity activity) {
        // The decor view's first child is that spacer, and its background is a plain colour
        // drawable.
        return ((ColorDrawable) ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0).getBackground()).getColor();
    }
}
