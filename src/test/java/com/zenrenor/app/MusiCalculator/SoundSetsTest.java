/*
 * Tests the sound sets by driving the main screen as a user would. The tests choose a set from the
 * popup under the drawer header, check the WAV files that the wave set writes, and check the
 * reload that the app starts after Settings closes. Each test starts a fresh MainActivity in field
 * a, which the helpers then act on. A reload is detected by reading the private soundPool field:
 * choose and leave capture the pool object first, then wait until the app holds a different pool
 * with its sounds loaded. openSettings must run before leave, because leave hands Settings' answer
 * back through the intent that openSettings stored.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.media.SoundPool;

import com.zenrenor.app.MusiCalculator.util.WaveGenerator;
import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sound sets: choosing one under the drawer header, the wave set made from the wave settings,
 * and the reload Settings asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSetsTest {
    /**
     * Index by index, these keys pair with DEFAULT_PITCHES: key "1" is expected at "c1" and "=" at
     * "b2". The wave set must hold exactly one file per key.
     */
    private static final String[] DEFAULT_KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "+", "-", "mul", "div", "="};
    private static final String[] DEFAULT_PITCHES = {"c1", "d1", "e1", "f1", "g1", "a1", "b1", "c2", "d2", "e2", "f2", "g2", "a2", "b2"};

    private MainActivity a;
    /**
     * Set by openSettings and read by leave, so that the result goes back under the intent that
     * started Settings.
     */
    private Intent settingsIntent;

    /**
     * Two empty files make a Piano set with sounds only for keys 1 and mul. The test chooses that
     * set and checks the popup list, the loaded keys, the stored choice, the letter drawn in the
     * header and the sound that key 1 plays.
     */
    @Test
    public void choosingASetLoadsKeepsShowsAndPlaysIt() throws Exception {
        a = TestUi.start(MainActivity.class).get();
        File piano = new File(MainApplication.instance.getStorage().getSoundPack("default"), "Piano");
        assertTrue(piano.mkdirs());
        new FileOutputStream(new File(piano, "1.wav")).close();
        new FileOutputStream(new File(piano, "mul.wav")).close();

        // The popup lists its items in this order, and the wave set appears among them even though
        // only Piano was made on disk.
        assertEquals(Arrays.asList("New B", "Piano", WaveGenerator.TYPE), choose("Piano"));
        assertEquals(new HashSet<>(Arrays.asList("1", "mul")), MainApplication.instance.soundIds.keySet());
        // The choice is kept in the preferences under "type", so it is there for the next start.
        assertEquals("Piano", MainApplication.instance.getPrefs().getString("type", null));
        // The 10×10 bitmap only records draw calls; the test checks the last text the header view
        // drew, the set's first letter.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        a.findViewById(R.id.sound_type).draw(canvas);
        assertEquals("P", shadowOf(canvas).getDrawnTextEvent(shadowOf(canvas).getTextHistoryCount() - 1).text);

        TestUi.key(a, "1");
        // played asks the pool that is current now, so the sound must be played after the reload
        // that choose waited for.
        assertTrue(played(new File(piano, "1.wav")));
        assertTrue(((MusicBookEditor) a.findViewById(R.id.editor)).getText().contains("1"));
    }

    /** A sound named by its key alone, with no extension, is that key's sound. */
    @Test
    public void aSoundWithoutAnExtensionLoadsUnderItsName() throws Exception {
        a = TestUi.start(MainActivity.class).get();
        File piano = new File(MainApplication.instance.getStorage().getSoundPack("default"), "Piano");
        assertTrue(piano.mkdirs());
        new FileOutputStream(new File(piano, "1.wav")).close();
        new FileOutputStream(new File(piano, "2")).close();
        choose("Piano");
        // choose returns as soon as any sound is loaded, so this waits until both the ".wav" file
        // and the file without an extension are in soundIds.
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MainApplication.instance.soundIds.size() == 2;
            }
        });
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), MainApplication.instance.soundIds.keySet());
        TestUi.key(a, "2");
        assertTrue(played(new File(piano, "2")));
    }

    /**
     * The wave set is written from the wave settings: the default shape and pitches, then Square
     * with a two-second fade, then a remapped key 1, then a reset of the mapping.
     */
    @Test
    public void theWaveSetFollowsTheWaveSettings() throws Exception {
        a = TestUi.start(MainActivity.class).get();
        final File set = new File(MainApplication.instance.getStorage().getSoundPack("default"), WaveGenerator.TYPE);
        // The files are generated in the background, so the test waits until each one is 44 header
        // bytes plus 44100 two-byte samples, which is one second.
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String key : DEFAULT_KEYS)
                    if (new File(set, key + ".wav").length() != 44 + 2 * 44100) return false;
                return true;
            }
        });
        // Each key's tone must count out within 3 Hz of its default pitch, measured by frequency.
        for (int i = 0; i < DEFAULT_KEYS.length; i++)
            assertEquals(DEFAULT_KEYS[i], hz(DEFAULT_PITCHES[i]), frequency(new File(set, DEFAULT_KEYS[i] + ".wav")), 3);
        assertEquals(DEFAULT_KEYS.length, set.list().length);
        // Sample 10 must lie within 10 of 16383·sin(2π·f·10/44100) for d1. That is a sine of peak
        // 16383 that starts at zero.
        assertEquals(16383 * Math.sin(2 * Math.PI * hz("d1") * 10 / 44100), sample(Files.readAllBytes(new File(set, "2.wav").toPath()), 10), 10);
        // The wave set is chosen so that the settings changes below reload it and play from it.
        choose(WaveGenerator.TYPE);

        Activity settings = openSettings();
        TestUi.tap(TestUi.item(settings, "Wave shape"));
        TestUi.pick("Square");
        TestUi.tap(TestUi.item(settings, "Fading time"));
        TestUi.pick("2s");
        leave(settings);
        // With a 2s fade, the file is 44 + 4·44100 bytes, two seconds of samples. A square wave is
        // already at its peak of 16383 by sample 10, and the pitch is unchanged.
        byte[] square = Files.readAllBytes(new File(set, "2.wav").toPath());
        assertEquals(44 + 4 * 44100, square.length);
        assertEquals(16383, sample(square, 10), 5);
        assertEquals(hz("d1"), frequency(new File(set, "2.wav")), 3);

        settings = openSettings();
        TestUi.tap(TestUi.item(settings, "Key mapping"));
        // The mapping dialog is used row first, then the new pitch, then Save. Only 1.wav is
        // checked afterwards.
        TestUi.press("1 = c1");
        TestUi.press("c#1");
        TestUi.press("Save");
        leave(settings);
        assertEquals(hz("c#1"), frequency(new File(set, "1.wav")), 3);
        TestUi.key(a, "1");
        assertTrue(played(new File(set, "1.wav")));

        settings = openSettings();
        TestUi.tap(TestUi.item(settings, "Key mapping"));
        // Reset puts key 1 back on c1 and regenerates its file.
        TestUi.press("Reset");
        leave(settings);
        assertEquals(hz("c1"), frequency(new File(set, "1.wav")), 3);
    }

    /**
     * Toggling "Allow multiple sounds" must build a new pool that is loaded with the same keys as
     * before.
     */
    @Test
    public void allowingMultipleSoundsReloadsTheSet() throws Exception {
        a = TestUi.start(MainActivity.class).get();
        // The keys are copied so that the comparison is made against the keys held before the
        // reload, whether the map is replaced or refilled.
        HashSet<String> names = new HashSet<>(MainApplication.instance.soundIds.keySet());
        Activity settings = openSettings();
        TestUi.tap(TestUi.item(settings, "Allow multiple sounds"));
        // leave waits until a new pool has loaded.
        leave(settings);
        assertEquals(names, MainApplication.instance.soundIds.keySet());
    }

    /**
     * Works out the pitch from its place in WaveGenerator.PITCHES as 261.63·2^(index/12), so each
     * step is a semitone. A pitch twelve places later doubles, for example from 261.63 to 523.26.
     * An unknown pitch gives index −1.
     */
    private static double hz(String pitch) {
        return 261.63 * Math.pow(2, Arrays.asList(WaveGenerator.PITCHES).indexOf(pitch) / 12.0);
    }

    private static int sample(byte[] wav, int i) {
        // Reads sample i as little-endian 16-bit. The low byte is masked, and the high byte keeps
        // its sign through the shift. Bytes 0xFF, 0x3F give 16383; bytes 0x01, 0xC0 give −16383.
        return (wav[44 + 2 * i] & 0xFF) | (wav[45 + 2 * i] << 8);
    }

    /** Half the sign changes in the first second of a 16-bit mono WAV at 44100 Hz. */
    private static double frequency(File wav) throws Exception {
        byte[] b = Files.readAllBytes(wav.toPath());
        int changes = 0, last = 0;
        // Reads at most the first 44100 samples, and fewer if the file ends first.
        for (int i = 0; i < 44100 && 44 + 2 * i < b.length; i++) {
            int s = sample(b, i);
            // Zero samples are skipped and last keeps the previous non-zero sample. A run of +, 0,
            // − therefore counts as one change, not two or none.
            if (s != 0 && last != 0 && (s > 0) != (last > 0)) changes++;
            if (s != 0) last = s;
        }
        // A tone of f Hz changes sign 2f times a second, so 880 changes give 440 Hz.
        return changes / 2.0;
    }

    /** Taps the drawer header, picks the set named and waits until it is loaded; gives the list. */
    private List<String> choose(String name) throws Exception {
        // The latest popup is recorded first, so that the wait below can tell when the header's
        // popup has replaced it.
        final CardMenuPopup before = TestUi.popup();
        toggleDrawer();
        a.findViewById(R.id.sound_type).performClick();
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestUi.popup() != before;
            }
        });
        List<String> names = new ArrayList<>();
        CardMenuPopup popup = TestUi.popup();
        for (int i = 0; i < popup.getItemCount(); i++) names.add(popup.getItemView(i).getText());
        // The pool is captured before the pick, so that waitForLoad waits for the pool the new set
        // builds rather than passing on the old one.
        Object pool = pool();
        TestUi.pick(name);
        waitForLoad(pool);
        // Closes the drawer again, so the keyboard can be tapped afterwards.
        toggleDrawer();
        return names;
    }

    /** Waits until the app has built a new pool and loaded its sounds. */
    private static void waitForLoad(final Object oldPool) {
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // All three conditions are needed: a different pool object, loading finished, and
                // at least one sound. A set that loads no sounds never passes, and the wait then
                // fails after thirty seconds.
                return pool() != oldPool && !MainApplication.instance.loading && !MainApplication.instance.soundIds.isEmpty();
            }
        });
    }

    private static Object pool() throws Exception {
        // soundPool is a private field of MainApplication, so it is read through reflection on the
        // current instance.
        Field f = MainApplication.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return f.get(MainApplication.instance);
    }

    private boolean played(File sound) throws Exception {
        // Uses Robolectric's record of paths played on the current pool only; plays on a pool
        // built earlier are not seen.
        ShadowSoundPool shadow = shadowOf((SoundPool) pool());
        return shadow.wasPathPlayed(sound.getAbsolutePath());
    }

    private void toggleDrawer() {
        // The home button in the action bar opens the drawer and closes it again.
        TestUi.tap(a.getMaterialActionBar().findViewById(R.id.home));
    }

    /** Opens Settings from the drawer, as it was started for a result. */
    private Activity openSettings() {
        TestUi.drawerItem(a, "Settings");
        // Settings is built from the intent that the main screen passed to startActivityForResult,
        // so the result can be matched to it in leave.
        settingsIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
    }

    /** Leaves Settings with Back, gives its answer to the main screen and waits for the reload. */
    private void leave(Activity settings) throws Exception {
        // The pool is captured before leaving, so the wait below only passes once Settings' answer
        // has made the app build a new pool.
        Object pool = pool();
        TestUi.leave(settings);
        // RESULT_CANCELED is what Back yields; the answer itself travels in the result intent. If
        // Settings changed nothing that causes a reload, waitForLoad times out.
        shadowOf(a).receiveResult(settingsIntent, Activity.RESULT_CANCELED, shadowOf(settings).getResultIntent());
        waitForLoad(pool);
    }
}
