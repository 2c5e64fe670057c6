/*
 * Drives MainActivity the way a user does. Keys are clicked through TestUi, editor cells are
 * tapped with touch events at computed coordinates, and action-bar, toolbar and drawer items are
 * clicked directly. Sounds are checked against the played list of HostSoundPool, with key names
 * mapped to sound ids through MainApplication.instance.soundIds. Playback is awaited by polling
 * isPlaying. Settings are changed on MainApplication.instance before keys are pressed, because the
 * activity reads them from that shared object.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenrenor.app.MusiCalculator.widget.Keyboard;
import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;
import com.zenrenor.app.MusiCalculator.widget.ToolbarScrollView;
import com.zenrenor.support.app.ActionBar;
import com.zenrenor.support.app.ActionBarMenuItem;
import com.zenrenor.support.widget.MaterialButton;
import com.zenrenor.support.widget.SlidePanel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs, done as a user does them: keys pressed, cells tapped, action-bar items,
 * the drawer and the answers of the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MusicBookEditor editor;
    private ActionBar actionBar;

    /**
     * Polled by TestUi.waitFor after playback starts; it becomes true once the application reports
     * that nothing is playing.
     */
    private static final Callable<Boolean> STOPPED = new Callable<Boolean>() {
        @Override
        public Boolean call() {
            return !MainApplication.instance.isPlaying();
        }
    };

    @Before
    public void start() {
        // The controller is kept so that a test can recreate the activity and reach the new
        // instance.
        controller = TestUi.start(MainActivity.class);
        activity = controller.get();
        editor = activity.findViewById(R.id.editor);
        actionBar = activity.getMaterialActionBar();
        // played is static and shared between tests, so it is emptied after the start, ready for
        // each test.
        HostSoundPool.played.clear();
    }

    // The start (the README's start command writes its picture)

    @Test
    public void launcherShowsKeysEditorActionBarAndDrawerButton() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // The keyboard has one child per key plus one more.
        assertEquals(MainApplication.keys.length + 1, ((Keyboard) activity.findViewById(R.id.keyboard)).getChildCount());
        assertTrue(editor.isShown() && editor.getWidth() > 0);
        // Menu item 1 is the play item that the playback tests click.
        assertTrue(actionBar.isShown() && actionBar.getMenuItem(1).isShown());
        assertTrue(actionBar.findViewById(R.id.home).isShown());
    }

    // Typing notes

    @Test
    public void keysPlayAndRecordTheirNotesAndBackspaceDeletes() {
        // Turned off so the first note is not given a tempo mark such as <90>, which would change
        // the expected text.
        MainApplication.instance.setAutoFillSpeed(false);
        TestUi.key(activity, "1", "2");
        assertEquals("12", editor.getText());
        assertEquals(sounds("1", "2"), HostSoundPool.played);
        // keys without a sound: 0 is a rest, % a line break, and neither sounds
        TestUi.key(activity, "0", "%", "%");
        // 0 types a space and each % a newline, so "12" becomes "12 \n\n", while played still
        // holds only the two note sounds.
        assertEquals("12 \n\n", editor.getText());
        assertEquals(sounds("1", "2"), HostSoundPool.played);
        TestUi.key(activity, "←");
        assertEquals("12 \n", editor.getText());
        // Three more backspaces remove the newline, the space and the 2, one character each.
        TestUi.key(activity, "←", "←", "←");
        assertEquals("1", editor.getText());
    }

    @Test
    public void toolbarTapsAndLongPressEditTheBook() {
        MainApplication.instance.setAutoFillSpeed(false);
        TestUi.key(activity, "1", "2", "3");
        // With the cursor at the end, icons 0 and 1 append the space and the line break seen in
        // "123 \n".
        toolbarIcon(0).performClick();
        toolbarIcon(1).performClick();
        assertEquals("123 \n", editor.getText());
        // A short tap on cell 1 puts the cursor at offset 1, before the 2.
        tap(1, false, 0);
        assertEquals(1, editor.getSelectionStart());
        // Long presses on cells 1 and 2 join those notes into a chord, giving "1[23] \n".
        tap(1, false, ViewConfiguration.getLongPressTimeout());
        tap(2, false, ViewConfiguration.getLongPressTimeout());
        assertEquals("1[23] \n", editor.getText());
        toolbarIcon(2).performClick();
        // After icon 2, the selection runs from 1 to 3 instead of being a bare cursor.
        assertEquals(1, editor.getSelectionStart());
        assertEquals(3, editor.getSelectionEnd());
    }

    // Playback

    @Test
    public void playPlaysTheBookKeepsTheScreenOnAndReturnsTheCursor() {
        TestUi.key(activity, "1", "2", "3");
        HostSoundPool.played.clear();
        // The raw speed is set after typing, so the tempo auto-filled while typing stays <90>, as
        // asserted below.
        MainApplication.instance.setPlaySpeedRaw(50);
        // Clicking item 1 starts playback; item 2 is shown only while it runs.
        actionBar.getMenuItem(1).performClick();
        assertTrue(MainApplication.instance.isPlaying());
        assertTrue(actionBar.getMenuItem(2).isShown());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // During playback, toolbar icon 0 and action-bar item 0 are disabled; the end of the test
        // checks that they are enabled again.
        assertFalse(toolbarIcon(0).isEnabled() || actionBar.getMenuItem(0).isEnabled());
        TestUi.waitFor(STOPPED);
        // "show key pressed" is on by default: the keys shown pressed as they play are let go
        TestUi.idle(1000);
        assertFalse(keyShownPressed("1"));
        assertEquals(sounds("1", "2", "3"), HostSoundPool.played);
        assertEquals("<90>123", editor.getText());
        // "remember start point" is on by default
        assertEquals(0, editor.getSelectionStart());
        assertFalse(actionBar.getMenuItem(2).isShown());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(toolbarIcon(0).isEnabled() && actionBar.getMenuItem(0).isEnabled());
    }

    @Test
    public void pauseStopAndATapDuringPlayback() {
        MainApplication.instance.setPlayAtPoint(true);
        MainApplication.instance.setRememberStartPoint(false);
        TestUi.key(activity, "1", "2", "3", "4", "5");
        tap(1, false, 0);
        // The speed is set after the tap, so the cursor is already at 1 when the first play
        // begins.
        MainApplication.instance.setPlaySpeedRaw(600);
        // pause: the cursor stays where playback stopped
        HostSoundPool.played.clear();
        // Playback starts at the cursor, on the 2, and the wait ends once the 2 has sounded;
        // clicking item 1 again pauses.
        playUntil("2");
        actionBar.getMenuItem(1).performClick();
        TestUi.waitFor(STOPPED);
        assertEquals(sounds("2"), HostSoundPool.played);
        // Only the 2 sounded, and the cursor sits at 2, one cell past where this run began.
        assertEquals(2, editor.getSelectionStart());
        // stop: the cursor goes back to where playback began
        playUntil("3");
        actionBar.getMenuItem(2).performClick();
        TestUi.waitFor(STOPPED);
        assertEquals(2, editor.getSelectionStart());
        // "play control": a tap moves the playing note
        HostSoundPool.played.clear();
        playUntil("3");
        // Tapping cell 4 while the 3 plays jumps playback to the 5, so the 4 never sounds.
        tap(4, false, 0);
        TestUi.waitFor(STOPPED);
        assertEquals(sounds("3", "5"), HostSoundPool.played);
    }

    /**
     * The play item keeps a picture set twice. The app's own icon changes decode each picture anew
     * (setIcon with a resource id), so no job hands an item the same bitmap twice; the play item's
     * setIcon(Bitmap) is called here directly.
     */
    @Test
    public void anIconSetTwiceStaysDrawable() {
        ActionBarMenuItem play = actionBar.getMenuItem(1);
        Bitmap icon = Bitmap.createBitmap(play.getWidth() * 3 / 7, play.getHeight() * 3 / 7, Bitmap.Config.ARGB_8888);
        play.setIcon(icon);
        // The idle lets any work posted by the first setIcon run before the same bitmap is set
        // again.
        TestUi.idle(1000);
        play.setIcon(icon);
        TestUi.idle(1000);
        assertFalse(icon.isRecycled());
    }

    // Tempo

    @Test
    public void speedBarSetsTheTempoOfTheTappedNote() {
        MainApplication.instance.setPlaySpeedRaw(90);
        TestUi.key(activity, "1", "2");
        // "auto fill speed" gives the first note of an empty book the play speed
        assertEquals("<90>12", editor.getText());
        // Passing true as the strip argument hits cell 1's tempo strip, which shows the speed bar
        // while playSpeed is still 90.
        tap(1, true, 0);
        View speedBar = activity.findViewById(R.id.speed_bar);
        assertEquals(View.VISIBLE, speedBar.getVisibility());
        assertEquals(90, MainApplication.instance.playSpeed);
        float density = activity.getResources().getDisplayMetrics().density;
        // The bar reads vertical drags. 24 dp up from y 1000 raises 90 to 100, 2000 dp up caps the
        // speed at 1000, and 2000 dp down floors it at 50.
        TestUi.touch(speedBar, MotionEvent.ACTION_DOWN, 0, 1000);
        TestUi.touch(speedBar, MotionEvent.ACTION_MOVE, 0, 1000 - 24 * density);
        assertEquals(100, MainApplication.instance.playSpeed);
        TestUi.touch(speedBar, MotionEvent.ACTION_MOVE, 0, 1000 - 2000 * density);
        assertEquals(1000, MainApplication.instance.playSpeed);
        TestUi.touch(speedBar, MotionEvent.ACTION_MOVE, 0, 1000 + 2000 * density);
        assertEquals(50, MainApplication.instance.playSpeed);
        // On release the speed is written as a tempo mark before note 2, giving "<90>1<50>2".
        TestUi.touch(speedBar, MotionEvent.ACTION_UP, 0, 1000 + 2000 * density);
        assertEquals("<90>1<50>2", editor.getText());
        // a tapped note's tempo becomes the play speed the bar starts from
        tap(0, true, 0);
        assertEquals(90, MainApplication.instance.playSpeed);
        // A tap on a cell's sound part hides the bar again.
        tap(1, false, 0);
        assertEquals(View.GONE, speedBar.getVisibility());
        // Toolbar icon 3 removes the <50> mark that the bar added to cell 1.
        toolbarIcon(3).performClick();
        assertEquals("<90>12", editor.getText());
    }

    // Follow-along

    @Test
    public void followAlongMovesTheCursorToTheMatchingNote() {
        MainApplication.instance.setAutoFillSpeed(false);
        TestUi.key(activity, "1", "2");
        // The cursor goes to cell 0 before follow-along starts, so matching begins at the 1.
        tap(0, false, 0);
        TestUi.command(activity, R.string.follow_along);
        HostSoundPool.played.clear();
        // Keying 2 while the cursor is on 1 matches nothing, so the selection end stays 0, yet the
        // key still sounds.
        TestUi.key(activity, "2");
        assertEquals(0, editor.getSelectionEnd());
        // Keying 1 matches cell 0 and selects it, 0 to 1; in this mode keys never change the text.
        TestUi.key(activity, "1");
        assertEquals(0, editor.getSelectionStart());
        assertEquals(1, editor.getSelectionEnd());
        assertEquals("12", editor.getText());
        assertEquals(sounds("2", "1"), HostSoundPool.played);
    }

    @Test
    public void followAlongEndsAfterAUsedUpLastChord() {
        MainApplication.instance.setAutoFillSpeed(false);
        // The final % adds a line break after the chord, so the book goes on past it.
        TestUi.key(activity, "2", "1", "3", "%");
        tap(1, false, ViewConfiguration.getLongPressTimeout());
        tap(2, false, ViewConfiguration.getLongPressTimeout());
        assertEquals("2[13]\n", editor.getText());
        tap(0, false, 0);
        TestUi.command(activity, R.string.follow_along);
        // 2 matches the first note, then 3 and 1 use up the chord in the opposite order to how it
        // is written; the 5 comes after the chord is used up.
        TestUi.key(activity, "2", "3", "1", "5");
        assertEquals(4, editor.getSelectionStart());
    }

    // Calculator mode

    @Test
    public void calculatorSwitchTypesIntoTheDisplay() {
        turnOnCalculator();
        // idle(0) runs pending looper work, so the switch in view visibility has taken effect
        // before it is checked.
        TestUi.idle(0);
        assertEquals(View.GONE, activity.findViewById(R.id.editor_scroll).getVisibility());
        TextView display = calculatorDisplay();
        assertTrue(display.isShown());
        TestUi.key(activity, "6", "÷", "3", "=");
        // The display shows the expression, and the result on a second line after =.
        assertEquals("6÷3\n=2", display.getText().toString());
        assertEquals(sounds("6", "div", "3", "="), HostSoundPool.played);
        TestUi.key(activity, "1", "÷", "0", "=");
        // A new expression typed after a result replaces it; 1÷0 shows the error text instead of a
        // result.
        assertEquals(activity.getString(R.string.calculator_error_divide_by_0), display.getText().toString());
        // After the error, 8 starts over; 9 and then backspace leave "8".
        TestUi.key(activity, "8", "9", "←");
        assertEquals("8", display.getText().toString());
        MainApplication.instance.setCalculatorSilent(true);
        HostSoundPool.played.clear();
        TestUi.key(activity, "5");
        // Silent mode still types the key but plays nothing, so played stays empty.
        assertEquals("85", display.getText().toString());
        assertEquals(sounds(), HostSoundPool.played);
        // "calculator by default" starts the screen in calculator mode
        MainApplication.instance.setCalculatorByDefault(true);
        // recreate builds a new activity, which is reached through controller.get() rather than
        // the old field.
        controller.recreate();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.calculator_scroll).getVisibility());
    }

    /** Past what the calculator can hold, keys are not taken; backspace still is. */
    @Test
    public void manyPercentKeysInARowStopAtTheCalculatorsLimit() {
        turnOnCalculator();
        TestUi.key(activity, "5");
        // 300 percent keys are more than the display takes. The shown text starts with "5%" and
        // stays under 301 characters, then one backspace removes exactly its last character.
        String[] percents = new String[300];
        Arrays.fill(percents, "%");
        TestUi.key(activity, percents);
        String shown = calculatorDisplay().getText().toString();
        assertTrue(shown.startsWith("5%") && shown.length() < 301);
        TestUi.key(activity, "←");
        assertEquals(shown.substring(0, shown.length() - 1), calculatorDisplay().getText().toString());
    }

    @Test
    public void playbackInCalculatorModeLeavesTheDisplayAlone() {
        TestUi.key(activity, "1", "2");
        HostSoundPool.played.clear();
        // The book typed before the switch is what plays, while the calculator display stays
        // empty.
        turnOnCalculator();
        MainApplication.instance.setPlaySpeedRaw(50);
        actionBar.getMenuItem(1).performClick();
        TestUi.waitFor(STOPPED);
        assertEquals("", calculatorDisplay().getText().toString());
        assertEquals(sounds("1", "2"), HostSoundPool.played);
    }

    // The drawer

    @Test
    public void drawerShowsTheSoundSetAndOpensSettingsAndOnlineContent() {
        View header = activity.findViewById(R.id.sound_type);
        Canvas canvas = new Canvas(Bitmap.createBitmap(header.getWidth(), header.getHeight(), Bitmap.Config.ARGB_8888));
        header.draw(canvas);
        // The sound-type header draws a single text, N, for the loaded sound set.
        assertEquals("N", shadowOf(canvas).getDrawnTextEvent(0).text);
        ShadowActivity shadow = shadowOf(activity);
        // Drawer items start activities for a result: Settings with request code 0 and Online
        // content with request code 1.
        assertEquals(SettingsActivity.class.getName(), openFromDrawer("Settings", 0).intent.getComponent().getClassName());
        ShadowActivity.IntentForResult online = openFromDrawer("Online content", 1);
        assertEquals(OnlineContentActivity.class.getName(), online.intent.getComponent().getClassName());
        assertEquals(1, online.requestCode);
        // needReload reloads the sound set
        shadow.receiveResult(online.intent, Activity.RESULT_CANCELED, new Intent().putExtra("needReload", true));
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getString(R.string.load_finish).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the reload, key 1 sounds the id that soundIds now gives for 1.
        TestUi.key(activity, "1");
        assertEquals(sounds("1"), HostSoundPool.played);
    }

    /** needRestart saves the book and recreates the screen, which shows it again; needReload too. */
    @Test
    public void settingsAskingForRestartAndReloadGetBoth() {
        TestUi.key(activity, "1");
        ShadowActivity.IntentForResult settings = openFromDrawer("Settings", 0);
        // A real settings screen is started, so that its toggles produce the result extras that
        // TestUi.leave returns.
        SettingsActivity screen = TestUi.start(SettingsActivity.class).get();
        TestUi.tap(TestUi.item(screen, "Allow multiple sounds"));
        TestUi.tap(TestUi.item(screen, "Merge line breaks"));
        // Clears the latest toast, so the wait below is satisfied only by a load-finish toast that
        // comes after the restart.
        ShadowToast.reset();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, new Intent().putExtras(TestUi.leave(screen)));
        TestUi.idle(0);
        // The controller now holds a new activity instead of the old one.
        assertNotSame(activity, controller.get());
        final MusicBookEditor again = controller.get().findViewById(R.id.editor);
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The recreated editor shows the saved book, "<90>1" with its auto-filled tempo,
                // once loading has finished.
                return activity.getString(R.string.load_finish).equals(ShadowToast.getTextOfLatestToast()) && again.getText().equals("<90>1");
            }
        });
    }

    @Test
    public void drawerStaysShutForTheLockTimeAfterAKey() {
        // A 2000 ms lock: a home click 500 ms after the key leaves the drawer shut, and a click
        // 2500 ms after the key opens it.
        MainApplication.instance.setDrawerLockTime(2000);
        TestUi.key(activity, "1");
        View home = actionBar.findViewById(R.id.home);
        home.performClick();
        TestUi.idle(500);
        assertFalse(panel().isShowing());
        TestUi.idle(2000);
        home.performClick();
        TestUi.idle(500);
        assertTrue(panel().isShowing());
    }

    /** Taps the label of the calculator switch, the first view of the action bar's cover row. */
    private void turnOnCalculator() {
        ((ViewGroup) ((ViewGroup) actionBar.getChildAt(1)).getChildAt(0)).getChildAt(0).performClick();
    }

    private TextView calculatorDisplay() {
        // The display is the first child of the calculator scroll view.
        return (TextView) ((ViewGroup) activity.findViewById(R.id.calculator_scroll)).getChildAt(0);
    }

    private ShadowActivity.IntentForResult openFromDrawer(String text, int requestCode) {
        TestUi.drawerItem(activity, text);
        // Takes the next activity started for a result, so each call has to follow exactly one
        // drawer click.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private SlidePanel panel() {
        View v = activity.findViewById(R.id.navigation_menu);
        while (!(v instanceof SlidePanel)) v = (View) v.getParent();
        return (SlidePanel) v;
    }

    private boolean keyShownPressed(String key) {
        ViewGroup keyboard = activity.findViewById(R.id.keyboard);
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            View button = keyboard.getChildAt(i);
            if (((MaterialButton) button).getText().equals(key)) {
                Canvas canvas = new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888));
                button.draw(canvas);
                // A key drawn as pressed paints a circle, so any circle on the canvas counts as
                // pressed.
                return shadowOf(canvas).getCirclePaintHistoryCount() > 0;
            }
        }
        // No key has that label.
        throw new AssertionError(key);
    }

    private void playUntil(final String key) {
        actionBar.getMenuItem(1).performClick();
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // played is not cleared here, so a sound of this key already recorded ends the
                // wait at once.
                return HostSoundPool.played.contains(MainApplication.instance.soundIds.get(key));
            }
        });
    }

    /** Taps the left half of a cell, on its sound part or on the tempo strip, held for hold ms. */
    private void tap(int index, boolean strip, long hold) {
        float density = activity.getResources().getDisplayMetrics().density;
        Paint text = new Paint(), small = new Paint();
        text.setTextSize(48 * activity.getResources().getDisplayMetrics().scaledDensity * MainApplication.instance.displayScale);
        small.setTextSize(12 * activity.getResources().getDisplayMetrics().scaledDensity * MainApplication.instance.displayScale);
        // Rebuilds the editor's grid: one cell is the width of "0" at 48 sp plus 8 dp, and the
        // cell width is then rounded from the column count. For an editor 1000 px wide with 110 px
        // cells, columns is 9 and width is 111.
        int columns = editor.getWidth() / (int) (text.measureText("0") + 8 * density), width = editor.getWidth() / columns;
        // Row height is a 48 sp note line plus a 12 sp tempo line, each with 8 dp above its
        // ascent.
        int row = (int) (8 * density - text.ascent()) + (int) (8 * density - small.ascent());
        // x is a quarter of the way into the cell; y is 2 px below the row top for the sound part,
        // or 2 px above the row end for the strip. With 9 columns, index 12 lands in row 1, column
        // 3.
        float x = (index % columns + 0.25f) * width, y = editor.getPaddingTop() + row * (index / columns) + (strip ? row - 2 : 2);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        editor.dispatchTouchEvent(down);
        // The hold time between down and up decides whether the editor sees a short tap or a long
        // press.
        TestUi.idle(hold);
        editor.dispatchTouchEvent(MotionEvent.obtain(0, hold, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work posted by the tap run before the test checks its effect.
        TestUi.idle(100);
    }

    private View toolbarIcon(int index) {
        // The icons come from the ToolbarScrollView, which is the first child of the toolbar
        // container.
        return ((ToolbarScrollView) ((ViewGroup) activity.findViewById(R.id.toolbar_container)).getChildAt(0)).getIcon(index);
    }

    private static List<Integer> sounds(String... ids) {
        List<Integer> list = new ArrayList<>();
        // Maps each key name to its sound id, in the order given, to match the order of played.
        for (String id : ids) list.add(MainApplication.instance.soundIds.get(id));
        return list;
    }
}
