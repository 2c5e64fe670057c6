/*
 * Checks the settings screen by opening it through open(), which keeps the activity in a so the
 * helpers below can search its window. Tests tap items found by their titles, answer the dialogs
 * and popups they open, and then check the subtitle, the saved preference or file, and the bundle
 * that leave returns. That bundle's needRestart, needReload and keyMappingChanged flags must
 * report only what really changed. Each test starts the app first, so the shared preferences exist
 * before any screen opens.
 */
package com.zenrenor.app.MusiCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrenor.support.app.ListItem;
import com.zenrenor.support.app.ListMenu;
import com.zenrenor.support.app.Overflow;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.view.SectionHeader;
import com.zenrenor.support.widget.MaterialEditText;
import com.zenrenor.support.widget.MaterialSpinner;
import com.zenrenor.support.widget.MaterialSwitch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The last screen opened; open() must run before item, headers or shownTitles.
     */
    private SettingsActivity a;

    @Before
    public void startApp() {
        TestUi.startApp();
    }

    private SettingsActivity open() {
        return a = TestUi.start(SettingsActivity.class).get();
    }

    private static SharedPreferences prefs() {
        return MainApplication.instance.getPrefs();
    }

    private ListItem item(String title) {
        return TestUi.item(a, title);
    }

    private List<String> headers() {
        List<String> out = new ArrayList<>();
        for (SectionHeader h : TestUi.find(a.getWindow().getDecorView(), SectionHeader.class))
            out.add(h.getTitle());
        return out;
    }

    private List<String> shownTitles() {
        List<String> out = new ArrayList<>();
        for (ListItem i : TestUi.find(a.getWindow().getDecorView(), ListItem.class)) out.add(i.getTitle());
        return out;
    }

    /**
     * Reads the buttons of the dialog showing now, so a dialog must be open.
     */
    private static List<String> dialogLabels() {
        List<String> out = new ArrayList<>();
        for (LabelButton b : TestUi.find(TestUi.dialog().getWindow().getDecorView(), LabelButton.class))
            out.add(b.getText());
        return out;
    }

    private static String dialogText(int id) {
        return ((TextView) TestUi.dialog().findViewById(id)).getText().toString();
    }

    /**
     * Copy sorted so the checks do not depend on the order the dialog lists rules in.
     */
    private static List<String> sorted(List<String> l) {
        List<String> out = new ArrayList<>(l);
        Collections.sort(out);
        return out;
    }

    @Test
    public void opensWithEverySectionAndTheDrawerFiltersIt() {
        open();
        assertEquals("Settings", ((MaterialSpinner) a.getMaterialActionBar().findViewById(R.id.title)).getSelectedText());
        List<String> sections = Arrays.asList("Display", "Music book and editor", "Play", "Wave generator", "Calculator");
        assertEquals(sections, headers());
        // The full count, compared after the drawer filter is cleared.
        int all = shownTitles().size();

        TestUi.drawerItem(a, "Wave generator");
        assertEquals(Arrays.asList("Wave generator"), headers());
        assertEquals(Arrays.asList("Wave shape", "Fading time", "Key mapping"), shownTitles());

        // The first back only clears the drawer filter; the second finishes the screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(sections, headers());
        assertEquals(all, shownTitles().size());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void switchesToggleAndPersist() {
        // a colour group chosen earlier brings the keep-colour switch
        MainApplication.instance.setColorGroup(3);
        MainApplication.instance.saveColorGroup();
        open();
        // Pairs of item title and preference key; keep colour appears only because a group was
        // saved above.
        String[][] switches = {
                {"Keep colour", "keep_color"}, {"Merge spaces", "merge_space"},
                {"Merge line breaks", "merge_line_feed"}, {"Vibrate on long press", "vibrate_on_long_click"},
                {"Allow multiple sounds", "allow_multi_sounds"}, {"Glissando", "allow_glissando"},
                {"Auto fill speed", "auto_fill_speed"}, {"Play at point", "play_at_point"},
                {"Remember start point", "remember_start_point"}, {"Play control", "play_controllable"},
                {"Keep screen on", "keep_screen_on"}, {"Calculator by default", "calculator_by_default"},
                {"Silent calculator", "calculator_silent"}};
        // "Remember start point" answers only while "Play at point" is on, which it is not at first
        boolean remember = item("Remember start point").getSwitchState();
        TestUi.tap(item("Remember start point"));
        assertEquals(remember, item("Remember start point").getSwitchState());
        // Each tap must flip the switch and save the new value; getBoolean's default is the old
        // value, so a key never written fails the check.
        for (String[] s : switches) {
            boolean before = item(s[0]).getSwitchState();
            TestUi.tap(item(s[0]));
            assertNotEquals(s[0], before, item(s[0]).getSwitchState());
            assertEquals(s[0], !before, prefs().getBoolean(s[1], before));
        }
        // These switches change enough to ask for a restart and a reload, while the key mapping is
        // untouched.
        Bundle result = TestUi.leave(a);
        assertTrue(result.getBoolean("needRestart"));
        assertTrue(result.getBoolean("needReload"));
        assertFalse(result.getBoolean("keyMappingChanged"));
    }

    /** A switch under a finger that scrolls the list stays as it was. */
    @Test
    public void aSwitchUnderAFingerThatScrollsTheListStaysAsItWas() {
        open();
        TestUi.drawerItem(a, "Play");
        ListItem multiple = item("Allow multiple sounds");
        boolean before = multiple.getSwitchState();
        MaterialSwitch button = TestUi.find(multiple, MaterialSwitch.class).get(0);
        View list = TestUi.find(a.getWindow().getDecorView(), ListMenu.class).get(0);
        int[] at = new int[2], origin = new int[2];
        button.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // The touch point is the switch's centre in list coordinates: its window position minus
        // the list's, plus half its size.
        float x = at[0] - origin[0] + button.getWidth() / 2f, y = at[1] - origin[1] + button.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving 100 pixels up makes the gesture a scroll, so lifting the finger must not toggle
        // the switch.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, x, y - 50, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 100, 0));
        // Idling lets any queued click run before the state is read.
        TestUi.idle(1000);
        assertEquals(before, multiple.getSwitchState());
        assertEquals(before, prefs().getBoolean("allow_multi_sounds", before));
    }

    @Test
    public void leavingReportsOnlyWhatChanged() {
        open();
        // Two taps bring this switch back to where it was, and Glissando alone asks for neither a
        // restart nor a reload.
        TestUi.tap(item("Allow multiple sounds"));
        TestUi.tap(item("Allow multiple sounds"));
        TestUi.tap(item("Glissando"));
        Bundle result = TestUi.leave(a);
        assertFalse(result.getBoolean("needRestart"));
        assertFalse(result.getBoolean("needReload"));
        assertFalse(result.getBoolean("keyMappingChanged"));
    }

    @Test
    public void displayScaleChangesAndAsksForRestart() {
        open();
        TestUi.tap(item("Display scale"));
        ((SeekBar) TestUi.dialog().findViewById(R.id.display_seek_bar)).setProgress(14);
        ((SeekBar) TestUi.dialog().findViewById(R.id.key_seek_bar)).setProgress(7);
        TestUi.press("Finish");
        assertEquals("Editor 1.5×, keys 0.8×", item("Display scale").getSubTitle());
        assertEquals(1.5f, prefs().getFloat("display_scale", 0), 1e-6);
        assertEquals(0.8f, prefs().getFloat("key_scale", 0), 1e-6);
        assertTrue(TestUi.leave(a).getBoolean("needRestart"));
    }

    @Test
    public void seekBarItemsChangeAndPersist() {
        open();
        TestUi.tap(item("Play speed"));
        assertEquals("90ms", dialogText(R.id.speed_text));
        // Each step is 5ms: 90 becomes 95, then two steps down give 85.
        TestUi.press("+1");
        assertEquals("95ms", dialogText(R.id.speed_text));
        TestUi.press("-1");
        TestUi.press("-1");
        assertEquals("85ms", dialogText(R.id.speed_text));
        TestUi.press("Finish");
        assertEquals("85ms a note", item("Play speed").getSubTitle());
        assertEquals(85, prefs().getInt("play_speed", 0));

        // the same seek bar, reused with its own range and text
        TestUi.tap(item("Sound length"));
        assertEquals("1.0×", dialogText(R.id.speed_text));
        // Here a step is 0.1, so 1.0 becomes 1.1.
        TestUi.press("+1");
        TestUi.press("Finish");
        assertEquals("1.1× the play speed", item("Sound length").getSubTitle());
        assertEquals(1.1f, prefs().getFloat("sound_rate", 0), 1e-6);

        TestUi.tap(item("Drawer lock time"));
        assertEquals("0.0s", dialogText(R.id.speed_text));
        ((SeekBar) TestUi.dialog().findViewById(R.id.speed_seek_bar)).setProgress(15);
        assertEquals("1.5s", dialogText(R.id.speed_text));
        TestUi.press("Finish");
        assertEquals("The drawer stays shut 1.5s after a key", item("Drawer lock time").getSubTitle());
        assertEquals(1500, prefs().getInt("drawer_lock_time", 0));
    }

    @Test
    public void popupItemsChangeAndPersist() {
        open();
        TestUi.tap(item("Dark theme"));
        TestUi.pick(1);
        assertEquals("Dark theme: On", item("Dark theme").getSubTitle());
        // Dark theme On is saved as base -1.
        assertEquals(-1, prefs().getInt("theme_base", 0));

        TestUi.tap(item("Wave shape"));
        TestUi.pick(1);
        assertEquals("Shape: Square", item("Wave shape").getSubTitle());
        assertEquals(1, prefs().getInt("wave_form", 0));

        TestUi.tap(item("Fading time"));
        TestUi.pick(0);
        assertEquals(a.getResources().getStringArray(R.array.fading_speed_desc_array)[0], item("Fading time").getSubTitle());
        // The default 2 means a 0 read back proves the choice was written.
        assertEquals(0, prefs().getInt("wave_fading_speed", 2));
        assertTrue(TestUi.leave(a).getBoolean("needRestart"));
    }

    @Test
    public void localeIsOfferedWithExperimentalSettings() {
        MainApplication.instance.setExperimentalEnabled(true);
        // the main screen creates the id on its first start
        UUID uuid = UUID.randomUUID();
        // Saved here because the id is otherwise made by the main screen, which this test does not
        // start first.
        MainApplication.instance.saveUuid(uuid);
        open();
        assertEquals("Experimental settings", headers().get(headers().size() - 1));
        assertEquals(uuid.toString(), item("UUID").getSubTitle());
        TestUi.tap(item("Language"));
        TestUi.pick(1);
        assertEquals(1, prefs().getInt("locale", 0));
        assertTrue(TestUi.leave(a).getBoolean("needRestart"));
        // the screens started after it show the Chinese texts
        Configuration chinese = new Configuration(a.getResources().getConfiguration());
        chinese.setLocale(Locale.SIMPLIFIED_CHINESE);
        Resources zh = a.createConfigurationContext(chinese).getResources();
        open();
        assertEquals(zh.getString(R.string.experimental_settings), headers().get(headers().size() - 1));
        assertNotEquals("Experimental settings", headers().get(headers().size() - 1));
        MainActivity main = TestUi.start(MainActivity.class).get();
        // Menu item 0 of the main screen's action bar is its overflow.
        Overflow overflow = (Overflow) main.getMaterialActionBar().getMenuItem(0);
        TestUi.tap(overflow);
        assertNotNull(overflow.getMenu().findItem(zh.getString(R.string.copy)));
        // English brings English back
        open();
        // The titles are now in Chinese, so the item is found through its resource string.
        TestUi.tap(item(zh.getString(R.string.settings_locale)));
        TestUi.pick(2);
        TestUi.leave(a);
        open();
        assertEquals("Experimental settings", headers().get(headers().size() - 1));
    }

    @Test
    public void autoReplaceAddsDeletesAndResets() throws Exception {
        open();
        TestUi.tap(item("Auto-replace"));
        assertEquals(Arrays.asList("\"*\" -> \"×\"", "\"/\" -> \"÷\""), sorted(dialogLabels()));

        // Saving a new rule with empty fields is refused with a toast.
        TestUi.press("New");
        TestUi.press("Save");
        assertEquals("The original text can't be empty", ShadowToast.getTextOfLatestToast());

        TestUi.tap(item("Auto-replace"));
        TestUi.press("New");
        List<MaterialEditText> fields = TestUi.find(TestUi.dialog().getWindow().getDecorView(), MaterialEditText.class);
        fields.get(0).setText("a");
        fields.get(1).setText("b");
        TestUi.press("Save");
        assertEquals("Saved as auto-replace", ShadowToast.getTextOfLatestToast());

        TestUi.tap(item("Auto-replace"));
        // Pressing a rule asks for confirmation before deleting it.
        TestUi.press("\"*\" -> \"×\"");
        TestUi.await("Delete \"*\" -> \"×\"?", true);
        TestUi.press("Delete");
        TestUi.tap(item("Auto-replace"));
        assertEquals(Arrays.asList("\"/\" -> \"÷\"", "\"a\" -> \"b\""), sorted(dialogLabels()));
        TestUi.press("Cancel");
        TestUi.leave(a);
        File saved = new File(a.getFilesDir(), "replace");
        // Each saved rule is one line, the original text, "$t", then the replacement; the
        // remaining default rule is saved too.
        assertEquals(Arrays.asList("/$t÷", "a$tb"), sorted(Files.readAllLines(saved.toPath())));

        open();
        TestUi.tap(item("Auto-replace"));
        // Reset removes the saved file, so the default rules come back.
        TestUi.press("Reset");
        assertEquals("Reset done", ShadowToast.getTextOfLatestToast());
        assertFalse(saved.exists());
        TestUi.tap(item("Auto-replace"));
        assertEquals(Arrays.asList("\"*\" -> \"×\"", "\"/\" -> \"÷\""), sorted(dialogLabels()));
    }

    @Test
    public void keyMappingPicksSavesAndResets() throws Exception {
        open();
        TestUi.tap(item("Key mapping"));
        assertTrue(dialogLabels().contains("1 = c1"));
        // Key 0 starts with no note; pressing it, then a note, maps it.
        TestUi.press("0 = ");
        TestUi.press("c#1");
        assertTrue(dialogLabels().contains("0 = c#1"));
        TestUi.press("Save");
        File saved = new File(a.getFilesDir(), "keyMapping");
        String text = new String(Files.readAllBytes(saved.toPath()));
        // The file holds each key and its note on their own lines.
        assertTrue(text, text.contains("0\nc#1\n"));

        TestUi.tap(item("Key mapping"));
        assertTrue(dialogLabels().contains("0 = c#1"));
        TestUi.press("Reset");
        assertFalse(saved.exists());
        TestUi.tap(item("Key mapping"));
        assertTrue(dialogLabels().contains("0 = "));
        // Saving and then resetting still counts as a change of the mapping.
        assertTrue(TestUi.leave(a).getBoolean("keyMappingChanged"));
    }
}
