/*
 * Exercises the online features against a local HTTP server that each test fills by writing files
 * into a temporary folder before a screen asks for them. The server and folder are made fresh in
 * the Before method and the server is stopped in the After method; some tests stop it early to
 * check the failure text. A ranges.txt file in the folder changes how the server answers the
 * download threads: whole files, part of each range, or failure. Packs are zips built on the spot,
 * and installs are checked byte for byte under external storage.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenrenor.app.MusiCalculator.widget.DownloadDialog;
import com.zenrenor.app.MusiCalculator.widget.SoundTypeView;
import com.zenrenor.support.buffer.BufferedInput;
import com.zenrenor.support.cookie.CookieManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import static com.zenrenor.app.MusiCalculator.TestUi.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OnlineContentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Folder the server serves from, new for each test.
     */
    File data;
    /**
     * Stopping it in the middle of a test makes every later request fail, which several tests rely
     * on.
     */
    HttpServer server;

    @Before
    public void serve() throws Exception {
        data = folder.newFolder();
        // The port of the returned server is what movedNoticesAreFollowed builds its base address
        // from.
        server = TestUi.serve(data);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * 400 zero bytes suffice where the sound's content is never checked.
     */
    private File pack(String name) throws Exception {
        return pack(name, new byte[400]);
    }

    private File pack(String name, byte[] sound) throws Exception {
        // One zip per pack under packs/, whose single entry name/1.wav is what an install puts at
        // sound-packs/default/name/1.wav.
        File file = new File(data, "packs/" + name + ".zip");
        // Only the first pack creates the folder; later calls find it there and mkdirs returns
        // false, which is ignored.
        file.getParentFile().mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        zip.putNextEntry(new ZipEntry(name + "/1.wav"));
        zip.write(sound);
        // Closing writes the zip's central directory; before that the archive cannot be read.
        zip.close();
        return file;
    }

    /** Packs A with a sound of noise, big enough for every download thread, and downloads it. */
    private byte[] downloadNoise() throws Exception {
        // Random bytes do not compress, so the zip stays near 20000 bytes, big enough to split
        // among threads; seed 1 makes every run write the same bytes.
        byte[] sound = new byte[20000];
        new Random(1).nextBytes(sound);
        pack("A", sound);
        OnlineContentActivity activity = start(OnlineContentActivity.class).get();
        // Entry 1 is the sound packs list.
        clickItem(activity, 1);
        press("A");
        press("Download");
        return sound;
    }

    /** Waits for the install that ends a download and checks it installed the sound. */
    private void installed(byte[] sound) throws Exception {
        // Either toast ends the wait, so a failed install also stops it and the assert below
        // reports which text came.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.asList("Installed", "Install failed").contains(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("Installed", ShadowToast.getTextOfLatestToast());
        File installed = new File(Environment.getExternalStorageDirectory(), "Musicalculator/sound-packs/default/A/1.wav");
        assertArrayEquals(sound, Files.readAllBytes(installed.toPath()));
    }

    /** Whether the process holds the file open, as Linux lists its open files. */
    private static boolean held(File file) throws Exception {
        // Each entry of /proc/self/fd is a symbolic link to what that descriptor refers to; a file
        // deleted while still open reads with " (deleted)" appended, so both forms count as held.
        for (File fd : new File("/proc/self/fd").listFiles())
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                if (target.equals(file.getPath()) || target.equals(file.getPath() + " (deleted)")) return true;
            } catch (IOException e) {
                // closed since the listing
            }
        return false;
    }

    @Test
    public void soundPacksInstall() throws Exception {
        // Only A's file is kept, for its length in the dialog check below.
        final File a = pack("A");
        pack("B");
        pack("C");
        pack("D");
        final File ext = Environment.getExternalStorageDirectory();
        final File installed = new File(ext, "Musicalculator/sound-packs/default");
        OnlineContentActivity activity = start(OnlineContentActivity.class).get();
        // Making C's folder before the list opens marks C as installed, so the list leaves it out,
        // as the null search below expects.
        assertTrue(new File(installed, "C").mkdirs());
        clickItem(activity, 1);
        press("A");
        // B appearing means the list has loaded, so the dialog can be searched for C.
        await("B", true);
        assertNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "C", true));
        press("Download");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when the sound is unpacked and the archive downloaded to the storage root
                // is gone.
                return new File(installed, "A/1.wav").isFile() && !new File(ext, "A.zip").exists();
            }
        });
        // Download installs only the chosen pack.
        assertFalse(new File(installed, "B").exists());
        // The installed archive is deleted and no longer held open.
        assertFalse(held(new File(ext, "A.zip").getCanonicalFile()));
        // The download dialog showed the archive's name and its size.
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof DownloadDialog);
        assertNotNull(find(download.getWindow().getDecorView(), "A.zip", true));
        // The size is the archive's byte count with two decimals in the default locale; a 512-byte
        // archive would give "of 512.00B".
        assertNotNull(find(download.getWindow().getDecorView(), String.format(Locale.getDefault(), "of %.2fB", (float) a.length()), false));

        clickItem(activity, 1);
        // With A installed, the reopened list shows B but not A.
        assertNull(find(await("B", true).getRootView(), "A", true));
        // Download all fetches the packs still missing, B and D; C still counts as installed.
        press("Download all");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return new File(installed, "B/1.wav").isFile() && new File(installed, "D/1.wav").isFile();
            }
        });
        clickItem(activity, 1);
        // Every pack is now installed, so the list has nothing to offer.
        await("No available sound pack", true);

        server.stop(0);
        // With the server stopped, loading the list fails.
        clickItem(activity, 1);
        await("Loading failed", true);
    }

    @Test
    public void soundPackFromServerWithoutRanges() throws Exception {
        // The server sends every file whole: one transfer, not one whole file per thread.
        write(new File(data, "ranges.txt"), "ignored");
        installed(downloadNoise());
    }

    @Test
    public void soundPackFromServerSendingPartsOfRanges() throws Exception {
        // Each answer holds part of a thread's range; the threads ask again for the rest.
        write(new File(data, "ranges.txt"), "1000");
        installed(downloadNoise());
    }

    @Test
    public void soundPackDownloadFailureShows() throws Exception {
        write(new File(data, "ranges.txt"), "failing");
        byte[] sound = downloadNoise();
        await("Download failed", true);
        // Retry, with the server answering again, installs the pack.
        new File(data, "ranges.txt").delete();
        press("Retry");
        installed(sound);
    }

    @Test
    public void aSoundPackGoneFromTheServerShowsTheFailure() throws Exception {
        File file = pack("A");
        OnlineContentActivity activity = start(OnlineContentActivity.class).get();
        clickItem(activity, 1);
        press("A");
        // The pack is listed but its file is gone when the download asks for it.
        file.delete();
        press("Download");
        await("Download failed", true);
    }

    @Test
    public void identityReaderTakesShortReads() throws Exception {
        // The identity's cookie reader, called directly in a started app: the app feeds it only a
        // file and a byte array, which never give less than asked, where a network stream gives a
        // few bytes a call.
        startApp();
        // The filter caps each read at 3 bytes and the buffer holds 4, so the 8 bytes arrive as 3,
        // 3 and 2; readString(8) passes only if it keeps reading until all 8 are in.
        BufferedInput input = new BufferedInput(new FilterInputStream(new ByteArrayInputStream("identity".getBytes())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        }, 4);
        assertEquals("identity", input.readString(8));
    }

    @Test
    public void updateInstalls() throws Exception {
        // The lines are a release number, a date, the file name served under files/, and the text
        // shown; this number is newer than the app's, so an update is offered.
        write(new File(data, "update.txt"), "20991231\n2099-12-31\napp.apk\nFaster keys\n");
        write(new File(data, "files/app.apk"), "the new version's package");
        OnlineContentActivity activity = start(OnlineContentActivity.class).get();
        // Entry 2 is the update check.
        clickItem(activity, 2);
        await("Faster keys", false);
        press("Update");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The download ends later, so the install intent is polled on the application's
                // shadow.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is handed over as a content URI from the app's file provider, not as a file
        // path.
        assertEquals("com.example.app.MusiCalculator.fileProvider", install.getData().getAuthority());
        // The downloaded file's name is the release number followed by the served file name.
        final File apk = new File(Environment.getExternalStorageDirectory(), "20991231app.apk");
        assertTrue(apk.isFile());
        // The next start deletes the downloaded file.
        restart();
        start(OnlineContentActivity.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !apk.exists();
            }
        });
    }

    @Test
    public void updateAnswers() throws Exception {
        OnlineContentActivity activity = start(OnlineContentActivity.class).get();
        int release = activity.getResources().getInteger(R.integer.release_date);
        // The same release number as the app's answers up to date.
        write(new File(data, "update.txt"), release + "\n2026-12-15\napp.apk\nSame\n");
        clickItem(activity, 2);
        await("Your app is up to date", true);
        // No download line: the answer is malformed.
        write(new File(data, "update.txt"), (release + 1) + "\n2026-12-16\n");
        clickItem(activity, 2);
        await("Loading failed", true);
    }

    @Test
    public void forumOpensBrowser() throws Exception {
        OnlineContentActivity activity = start(OnlineContentActivity.class).get();
        clickItem(activity, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
        // No activity can view it: no browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickItem(activity, 0);
        assertEquals("Unable to open a browser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadMessagesNotify() throws Exception {
        write(new File(data, "messages/1.txt"), "Title: New pack\n\nA pack is out.");
        // Starting the main screen fetches the messages and raises one notification for the unread
        // one.
        start(MainActivity.class);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.size() == 1;
            }
        });
        // The notification's pending intent opens the message screen.
        Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void themePictureShowsAndStays() throws Exception {
        MainActivity main = start(MainActivity.class).get();
        final SoundTypeView header = main.findViewById(R.id.sound_type);
        // None on the server: the theme's own picture.
        Bitmap theme = BitmapFactory.decodeResource(main.getResources(), R.mipmap.bg_theme_default);
        assertEquals(theme.getWidth(), ((BitmapDrawable) header.getBackground()).getBitmap().getWidth());

        // Width 7 tells the served picture apart from the theme's own.
        BufferedImage picture = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        new File(data, "background").mkdirs();
        ImageIO.write(picture, "png", new File(data, "background/sky.png"));
        // A restart makes the next start fetch the picture.
        restart();
        final MainActivity next = start(MainActivity.class).get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((BitmapDrawable) ((SoundTypeView) next.findViewById(R.id.sound_type)).getBackground()).getBitmap().getWidth() == 7;
            }
        });
        // The picture is kept in the storage's temp dir under its served name; that copy is what
        // the third start shows with the server stopped.
        assertTrue(new File(MainApplication.instance.getStorage().getTempDir(), "sky.png").isFile());
        // Kept after a restart, with the server gone.
        server.stop(0);
        restart();
        MainActivity third = start(MainActivity.class).get();
        assertEquals(7, ((BitmapDrawable) ((SoundTypeView) third.findViewById(R.id.sound_type)).getBackground()).getBitmap().getWidth());
    }

    @Test
    public void thanksListsTheDonators() throws Exception {
        write(new File(data, "donators.txt"), "Ann, Bo");
        MainActivity main = start(MainActivity.class).get();
        drawerItem(main, "Thanks");
        await("Ann, Bo", true);
        server.stop(0);
        // The second open asks the stopped server, so the list fails to load.
        drawerItem(main, "Thanks");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Loading failed".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void movedNoticesAreFollowed() throws Exception {
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The notices moved: the old address sends each path on to the new one.
        server.createContext("/old/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // substring(4) drops "/old", so "/old/update.txt" is sent on to "/update.txt" on
                // the server's root context.
                exchange.getResponseHeaders().set("Location", base + exchange.getRequestURI().getPath().substring(4));
                exchange.sendResponseHeaders(301, -1);
                exchange.close();
            }
        });
        // Set before the screen starts, so its update check asks the old address.
        System.setProperty("musicalculator.notices", base + "/old/");
        OnlineContentActivity activity = start(OnlineContentActivity.class).get();
        write(new File(data, "update.txt"), activity.getResources().getInteger(R.integer.release_date) + "\n2026-12-15\napp.apk\nSame\n");
        clickItem(activity, 2);
        await("Your app is up to date", true);
    }

    /**
     * Builds a store as if host had answered with these Set-Cookie headers.
     */
    private static CookieManager answer(String host, String... setCookies) {
        CookieManager cookies = new CookieManager();
        cookies.storeCookies(Collections.singletonMap("Set-Cookie", Arrays.asList(setCookies)), host);
        return cookies;
    }

    /*
     * The cloud identity's cookies (MainApplication.getIdentity, after a download) go only to the
     * maker's cloud, which no test reaches, so its cookie store is driven through its own calls,
     * in a started app.
     */
    @Test
    public void identityCookiesKeepTheirScopeAndAreSaved() throws Exception {
        startApp();
        // Without a Domain attribute a cookie goes back to its host alone.
        CookieManager hostOnly = answer("example.org", "a=1");
        assertEquals("a=1;", hostOnly.getCookieHeader("https://example.org/"));
        assertEquals("", hostOnly.getCookieHeader("https://myexample.org/"));
        assertEquals("", hostOnly.getCookieHeader("https://www.example.org/"));
        CookieManager domain = answer("www.example.org", "d=2; domain=example.org");
        // A domain cookie goes to every subdomain, but not to a host that only ends in the same
        // letters.
        assertEquals("d=2;", domain.getCookieHeader("https://cdn.example.org/"));
        assertEquals("", domain.getCookieHeader("https://myexample.org/"));
        // Attribute names as servers write them, and a name with a hyphen.
        CookieManager named = answer("www.example.org", "user-id=7", "s=4; Path=/api; Secure; Domain=example.org",
                "old=5; Expires=Thu, 01 Jan 2015 00:00:00 GMT");
        // s has Path=/api and old has an Expires in the past, so neither goes with a request for
        // the root.
        assertEquals("user-id=7;", named.getCookieHeader("https://www.example.org/"));
        // s is Secure, so a plain http request does not carry it even on the matching path.
        assertEquals("", named.getCookieHeader("http://cdn.example.org/api"));
        assertEquals("s=4;", named.getCookieHeader("https://cdn.example.org/api"));
        // Saved and loaded with a long host name.
        String host = "a-rather-long-host-name-for-the-cloud-service.storage.example.org";
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Max-Age keeps the cookie alive across save and load; the long host checks that the saved
        // form keeps the whole name.
        answer(host, "t=6; Max-Age=3600").save(saved);
        CookieManager loaded = new CookieManager();
        loaded.load(new ByteArrayInputStream(saved.toByteArray()));
        assertEquals("t=6;", loaded.getCookieHeader("https://" + host + "/"));
        assertEquals("", loaded.getCookieHeader("https://www." + host + "/"));
    }
}
