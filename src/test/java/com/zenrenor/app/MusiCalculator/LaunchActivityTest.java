/*
 * Starts SettingsActivity under Robolectric and checks the launch flow against the app folder on
 * emulated external storage. It covers three cases: the storage-permission request being refused,
 * the folder tree created on a first start, and the offer to move an old flat layout into
 * music-books and sound-packs. A loader thread waiting for storage lives on across starts in the
 * process. Each test therefore ends with a granted start or TestUi.waitLoaded, so the next test
 * does not inherit a waiting loader.
 */
package com.zenrenor.app.MusiCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.zenrenor.support.app.ListMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    /**
     * The app folder on emulated storage; tests check which files and folders exist in it before
     * and after a start.
     */
    private final File root = new File(Environment.getExternalStorageDirectory(), "Musicalculator");

    @Test
    public void permissionDeniedShowsNoticeAndCloses() {
        // Here the start goes through launch rather than start, and the permission request is left
        // for the test to answer by hand.
        SettingsActivity a = TestUi.launch(SettingsActivity.class).get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // the user refuses
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        TestUi.await(a.getString(R.string.storage_permission_denied), true);
        TestUi.press("OK");
        assertTrue(a.isFinishing());
        // When storage is refused, not even the root folder is created.
        assertFalse(root.exists());
        // The loader thread still waits for storage; a later start in the same process, granted
        // this time, wakes it as on a device (it would otherwise take the next test's wake-up).
        TestUi.start(SettingsActivity.class);
        TestUi.waitLoaded();
    }

    @Test
    public void firstStartCreatesFoldersAndOpensTheScreen() {
        SettingsActivity a = TestUi.start(SettingsActivity.class).get();
        // .nomedia is checked the same way as the folders; File.exists is true for a file or a
        // directory.
        for (String name : new String[]{"music-books", "sound-packs", "key-layouts", "themes", ".temp", ".nomedia"})
            assertTrue(name, new File(root, name).exists());
        // A single ListMenu in the window shows the settings screen was built.
        assertEquals(1, TestUi.find(a.getWindow().getDecorView(), ListMenu.class).size());
        TestUi.waitLoaded();
    }

    @Test
    public void oldLayoutIsOfferedTheUpdate() throws IOException {
        // A book at the top level and a sound folder directly under root make up the old layout
        // the start detects.
        TestUi.write(new File(root, "song.txt"), "1 2 3");
        TestUi.write(new File(root, "Piano/c1.wav"), "wave");
        SettingsActivity a = TestUi.start(SettingsActivity.class).get();
        TestUi.await(a.getString(R.string.need_to_update_file_structure), true);
        // Cancel closes the screen and moves nothing: song.txt stays at the top level and
        // music-books is never created.
        TestUi.press("Cancel");
        assertTrue(a.isFinishing());
        assertTrue(new File(root, "song.txt").exists());
        assertFalse(new File(root, "music-books").exists());

        final SettingsActivity again = TestUi.start(SettingsActivity.class).get();
        TestUi.await(again.getString(R.string.need_to_update_file_structure), true);
        // While the question is open, no settings menu has been built yet.
        assertTrue(TestUi.find(again.getWindow().getDecorView(), ListMenu.class).isEmpty());
        TestUi.press("OK");
        // The menu only appears once the move has finished, so the test polls for it.
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !TestUi.find(again.getWindow().getDecorView(), ListMenu.class).isEmpty();
            }
        });
        assertEquals(1, TestUi.find(again.getWindow().getDecorView(), ListMenu.class).size());
        assertFalse(again.isFinishing());
        // Books are moved into music-books, and sound folders into sound-packs/default, keeping
        // their inner paths.
        assertEquals("1 2 3", TestUi.read(new File(root, "music-books/song.txt")));
        assertEquals("wave", TestUi.read(new File(root, "sound-packs/default/Piano/c1.wav")));
        TestUi.waitLoaded();
    }
}
