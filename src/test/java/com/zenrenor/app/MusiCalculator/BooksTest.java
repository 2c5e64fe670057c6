package com.zenrenor.app.MusiCalculator;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.Overflow;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.widget.MaterialButton;
import com.zenrenor.support.widget.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music books on the main screen: the title spinner and the overflow's book commands, used
 * as a user does, with the files a previous run leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class BooksTest {
    private static final String DEFAULT = "MusiCalculator";
    private MainActivity activity;

    @Test
    public void switchSavesTheOpenBookAndShowsTheChosenOne() throws Exception {
        privateCopy("Second", "5 6");
        start();
        key("1");
        key("2");
        String typed = editor().getText();
        int cursor = editor().getSelectionStart();
        pick("Second");
        assertEquals("5 6", editor().getText());
        assertEquals(typed, read(privateFile(DEFAULT)));
        assertEquals("Second", prefs().getString("current_book", null));
        key("7");
        String second = editor().getText();
        pick(DEFAULT);
        assertEquals(typed, editor().getText());
        assertEquals(cursor, editor().getSelectionStart());
        assertEquals(second, read(privateFile("Second")));
    }

    @Test
    public void newBookOpensEmpty() throws Exception {
        start();
        key("1");
        String typed = editor().getText();
        command(R.string.new_book);
        name("Tune");
        button(R.string.operation_ok);
        assertEquals("Tune", spinner().getSelectedText());
        assertEquals("Tune", MainApplication.instance.getCurrentBook().getBookName());
        assertEquals("", editor().getText());
        assertEquals(typed, read(privateFile(DEFAULT)));
    }

    @Test
    public void renameMovesThePrivateCopyAndTheExport() throws Exception {
        privateCopy("Old", "1 2");
        export("Old.txt", "1 2");
        prefs().edit().putString("current_book", "Old").commit();
        start();
        command(R.string.rename_book);
        name("Renamed");
        button(R.string.operation_ok);
        assertEquals("Renamed", spinner().getSelectedText());
        assertFalse(privateFile("Old").exists());
        assertEquals("1 2", read(privateFile("Renamed")));
        assertFalse(new File(booksDir(), "Old.txt").exists());
        assertEquals("1 2", read(new File(booksDir(), "Renamed.txt")));
        assertEquals("Renamed", prefs().getString("current_book", null));
    }

    @Test
    public void deleteOpensTheNextBookAndTheDefaultComesBack() throws Exception {
        privateCopy(DEFAULT, "1");
        export(DEFAULT + ".txt", "1");
        privateCopy("Other", "2");
        start();
        command(R.string.delete_book);
        button(R.string.operation_delete);
        assertFalse(privateFile(DEFAULT).exists());
        assertFalse(new File(booksDir(), DEFAULT + ".txt").exists());
        assertEquals("Other", spinner().getSelectedText());
        assertEquals("2", editor().getText());
        // The default book is back in the spinner, empty.
        pick(DEFAULT);
        assertEquals("", editor().getText());
    }

    @Test
    public void exportWritesTheTextAndMarksThePrivateCopy() throws Exception {
        start();
        key("3");
        String typed = editor().getText();
        command(R.string.export_book);
        File exported = new File(booksDir(), DEFAULT + ".txt");
        assertEquals(typed, read(exported));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(exported.getAbsolutePath()));
        assertEquals("t" + typed, read(privateFile(DEFAULT)));
        command(R.string.export_book);
        assertEquals(activity.getString(R.string.book_exported_already), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importOpensTheSearchedFileAsABook() throws Exception {
        export("❴120❵Song.txt", "1 2");
        export("Other.txt", "3");
        start();
        command(R.string.import_book);
        assertNotNull(listed("Other.txt"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.search)).setText("song");
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listed("Other.txt") == null;
            }
        });
        tap(listed("❴120❵Song.txt"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Song", spinner().getSelectedText());
        assertEquals("<120>1 2", editor().getText());
    }

    @Test
    public void theOpenBookComesBackAfterARestart() throws Exception {
        privateCopy("Second", "5");
        ActivityController<MainActivity> controller = start();
        pick("Second");
        key("1");
        String typed = editor().getText();
        controller.pause().stop().destroy();
        // What the application's loader does on the next start.
        MainApplication.instance.loadBooks();
        start();
        AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner().getSelectedText().equals("Second");
            }
        });
        assertEquals(typed, editor().getText());
    }

    @Test
    public void takenAndEmptyNamesAndLostFilesAreRefused() throws Exception {
        privateCopy("Second", "5");
        export("Second.txt", "6");
        export("Gone.txt", "7");
        start();
        command(R.string.new_book);
        name("");
        button(R.string.operation_ok);
        assertEquals(activity.getString(R.string.err_book_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        command(R.string.rename_book);
        name("Second");
        button(R.string.operation_ok);
        assertEquals(activity.getString(R.string.err_book_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(DEFAULT, spinner().getSelectedText());
        ShadowDialog.getLatestDialog().dismiss();

        command(R.string.import_book);
        tap(listed("Second.txt"));
        assertEquals(activity.getString(R.string.err_book_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(DEFAULT, MainApplication.instance.getCurrentBook().getBookName());
        assertEquals("5", read(privateFile("Second")));
        // A file removed while the list is open.
        assertTrue(new File(booksDir(), "Gone.txt").delete());
        tap(listed("Gone.txt"));
        assertEquals(activity.getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(DEFAULT, spinner().getSelectedText());
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = AppHost.start(MainActivity.class);
        activity = controller.get();
        return controller;
    }

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("base_data", Context.MODE_PRIVATE);
    }

    private File privateFile(String name) {
        return new File(app().getFilesDir(), "book_" + name);
    }

    private File booksDir() {
        return new File(Environment.getExternalStorageDirectory(), "Musicalculator/music-books");
    }

    private void privateCopy(String name, String text) throws Exception {
        write(privateFile(name), text);
    }

    private void export(String fileName, String text) throws Exception {
        booksDir().mkdirs();
        write(new File(booksDir(), fileName), text);
    }

    private static void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private MusicBookEditor editor() {
        return activity.findViewById(R.id.editor);
    }

    private MaterialSpinner spinner() {
        return activity.getMaterialActionBar().findViewById(R.id.title);
    }

    /** Presses a key on the app's keyboard. */
    private void key(String text) {
        ViewGroup keyboard = activity.findViewById(R.id.keyboard);
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            View key = keyboard.getChildAt(i);
            if (((MaterialButton) key).getText().equals(text)) {
                touch(keyboard, key.getLeft() + key.getWidth() / 2f, key.getTop() + key.getHeight() / 2f);
                return;
            }
        }
        throw new AssertionError("no key " + text);
    }

    /** Chooses a book in the title spinner. */
    private void pick(String name) {
        spinner().performClick();
        AppHost.idle();
        tap(((CardMenuPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()).findItem(name));
    }

    /** Opens the overflow and chooses one of its commands. */
    private void command(int text) {
        Overflow overflow = (Overflow) activity.getMaterialActionBar().getMenuItem(0);
        overflow.performClick();
        AppHost.idle();
        tap(overflow.getMenu().findItem(activity.getString(text)));
    }

    private void name(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.book_name)).setText(text);
    }

    private void button(int text) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(text));
        assertNotNull(button);
        tap(button);
    }

    /** A row of the import list, or null. */
    private View listed(String fileName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View row = find(dialog.findViewById(R.id.book_files), fileName);
        return row instanceof LabelButton ? row : null;
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof MaterialButton && text.equals(((MaterialButton) view).getText())) return view;
        if (view instanceof LabelButton && text.equals(((LabelButton) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A finger down and up in the middle of the view, then the ripple's time. */
    private static void tap(View view) {
        assertNotNull(view);
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        AppHost.idle();
    }
}
