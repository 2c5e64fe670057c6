package com.zenrenor.app.MusiCalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.TextView;

import com.zenrenor.support.app.ListMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    private final File root = new File(Environment.getExternalStorageDirectory(), "Musicalculator");

    private static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (TextView t : TestUi.find(TestUi.dialog().getWindow().getDecorView(), TextView.class))
            out.add(t.getText().toString());
        return out;
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }

    @Test
    public void permissionDeniedShowsNoticeAndCloses() {
        SettingsActivity a = TestUi.start(SettingsActivity.class);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // the user refuses
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        TestUi.idle(0);
        assertTrue(texts().contains(a.getString(R.string.storage_permission_denied)));
        TestUi.press("OK");
        assertTrue(a.isFinishing());
        assertFalse(root.exists());
        // The loader thread still waits for storage; a later start in the same process, granted
        // this time, wakes it as on a device (it would otherwise take the next test's wake-up).
        TestUi.grantStorage();
        TestUi.start(SettingsActivity.class);
        TestUi.waitLoaded();
    }

    @Test
    public void firstStartCreatesFoldersAndOpensTheScreen() {
        TestUi.grantStorage();
        SettingsActivity a = TestUi.start(SettingsActivity.class);
        for (String name : new String[]{"music-books", "sound-packs", "key-layouts", "themes", ".temp", ".nomedia"})
            assertTrue(name, new File(root, name).exists());
        assertEquals(1, TestUi.find(a.getWindow().getDecorView(), ListMenu.class).size());
        TestUi.waitLoaded();
    }

    @Test
    public void oldLayoutIsOfferedTheUpdate() throws IOException {
        write(new File(root, "song.txt"), "1 2 3");
        write(new File(root, "Piano/c1.wav"), "wave");
        TestUi.grantStorage();
        SettingsActivity a = TestUi.start(SettingsActivity.class);
        assertTrue(texts().contains(a.getString(R.string.need_to_update_file_structure)));
        TestUi.press("Cancel");
        assertTrue(a.isFinishing());
        assertTrue(new File(root, "song.txt").exists());
        assertFalse(new File(root, "music-books").exists());

        a = TestUi.start(SettingsActivity.class);
        assertTrue(texts().contains(a.getString(R.string.need_to_update_file_structure)));
        assertTrue(TestUi.find(a.getWindow().getDecorView(), ListMenu.class).isEmpty());
        TestUi.press("OK");
        long end = System.currentTimeMillis() + 10000;
        while (TestUi.find(a.getWindow().getDecorView(), ListMenu.class).isEmpty() && System.currentTimeMillis() < end)
            TestUi.idle(10);
        assertEquals(1, TestUi.find(a.getWindow().getDecorView(), ListMenu.class).size());
        assertFalse(a.isFinishing());
        assertEquals("1 2 3", read(new File(root, "music-books/song.txt")));
        assertEquals("wave", read(new File(root, "sound-packs/default/Piano/c1.wav")));
        TestUi.waitLoaded();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()));
    }
}
