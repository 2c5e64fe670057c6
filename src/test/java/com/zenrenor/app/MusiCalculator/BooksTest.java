/*
 * Robolectric tests that drive MainActivity through its title spinner, overflow commands, dialogs
 * and raw touch events, then check the book files on disk. Each test first writes the files a
 * previous run would leave: private copies named book_ plus the book name in the app's files
 * folder, and exported .txt files in the external music-books folder. It then calls start and acts
 * through TestUi. Assertions read back the editor, the spinner, the base_data preferences and
 * those files. restart destroys the activity and reloads the books to model a fresh launch.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenrenor.app.MusiCalculator.util.StringFilter;
import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.Overflow;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.widget.MaterialSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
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
    /**
     * The book shown when the preferences name no other, as
     * takenAndEmptyNamesAndLostFilesAreRefused expects. It reappears in the spinner even after
     * deletion.
     */
    private static final String DEFAULT = "MusiCalculator";
    /**
     * Set by start and replaced on every restart, so the helpers always read the current screen.
     */
    private MainActivity activity;

    @Test
    public void switchSavesTheOpenBookAndShowsTheChosenOne() throws Exception {
        privateCopy("Second", "5 6");
        start();
        // The expected text is read back from the editor rather than written out, so the
        // assertions do not depend on how keys turn into text.
        TestUi.key(activity, "1", "2");
        String typed = editor().getText();
        int cursor = editor().getSelectionStart();
        pick("Second");
        assertEquals("5 6", editor().getText());
        // Switching away wrote the outgoing book's text to its private copy.
        assertEquals(typed, TestUi.read(privateFile(DEFAULT)));
        assertEquals("Second", prefs().getString("current_book", null));
        TestUi.key(activity, "7");
        String second = editor().getText();
        pick(DEFAULT);
        assertEquals(typed, editor().getText());
        // Returning restores the cursor as well as the text.
        assertEquals(cursor, editor().getSelectionStart());
        assertEquals(second, TestUi.read(privateFile("Second")));
    }

    @Test
    public void newBookOpensEmpty() throws Exception {
        start();
        TestUi.key(activity, "1");
        String typed = editor().getText();
        TestUi.command(activity, R.string.new_book);
        name("Tune");
        TestUi.press(activity.getString(R.string.operation_ok));
        assertEquals("Tune", spinner().getSelectedText());
        assertEquals("Tune", MainApplication.instance.getCurrentBook().getBookName());
        assertEquals("", editor().getText());
        // Creating a book saved the one that was open.
        assertEquals(typed, TestUi.read(privateFile(DEFAULT)));
    }

    @Test
    public void renameMovesThePrivateCopyAndTheExport() throws Exception {
        privateCopy("Old", "1 2");
        export("Old.txt", "1 2");
        // Committed synchronously before start, so the activity opens Old as the current book.
        prefs().edit().putString("current_book", "Old").commit();
        start();
        TestUi.command(activity, R.string.rename_book);
        name("Renamed");
        TestUi.press(activity.getString(R.string.operation_ok));
        assertEquals("Renamed", spinner().getSelectedText());
        assertFalse(privateFile("Old").exists());
        assertEquals("1 2", TestUi.read(privateFile("Renamed")));
        // Rename moves the export too; no copy is left under the old name.
        assertFalse(new File(booksDir(), "Old.txt").exists());
        assertEquals("1 2", TestUi.read(new File(booksDir(), "Renamed.txt")));
        assertEquals("Renamed", prefs().getString("current_book", null));
    }

    @Test
    public void deleteOpensTheNextBookAndTheDefaultComesBack() throws Exception {
        privateCopy(DEFAULT, "1");
        export(DEFAULT + ".txt", "1");
        privateCopy("Other", "2");
        start();
        TestUi.command(activity, R.string.delete_book);
        // The confirmation names the book; pressing delete in it removes both its private copy and
        // its export.
        TestUi.await("Delete " + DEFAULT + "?", true);
        TestUi.press(activity.getString(R.string.operation_delete));
        assertFalse(privateFile(DEFAULT).exists());
        assertFalse(new File(booksDir(), DEFAULT + ".txt").exists());
        // After deletion the remaining book, Other, is opened.
        assertEquals("Other", spinner().getSelectedText());
        assertEquals("2", editor().getText());
        // The default book is back in the spinner, empty.
        pick(DEFAULT);
        assertEquals("", editor().getText());
    }

    @Test
    public void exportWritesTheTextAndMarksThePrivateCopy() throws Exception {
        start();
        TestUi.key(activity, "3");
        String typed = editor().getText();
        TestUi.command(activity, R.string.export_book);
        File exported = new File(booksDir(), DEFAULT + ".txt");
        assertEquals(typed, TestUi.read(exported));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(exported.getAbsolutePath()));
        // The private copy carries a leading t as the export mark, while the exported file holds
        // the text alone. If the editor holds X, the export holds X and book_MusiCalculator holds
        // tX.
        assertEquals("t" + typed, TestUi.read(privateFile(DEFAULT)));
        TestUi.command(activity, R.string.export_book);
        // A second export of an unchanged, already exported book only shows a toast.
        assertEquals(activity.getString(R.string.book_exported_already), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importOpensTheSearchedFileAsABook() throws Exception {
        export("❴120❵Song.txt", "1 2");
        export("Other.txt", "3");
        start();
        TestUi.command(activity, R.string.import_book);
        assertNotNull(listed("Other.txt"));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.search)).setText("song");
        // Filtering is not immediate, so the test polls until Other.txt has left the list.
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listed("Other.txt") == null;
            }
        });
        TestUi.tap(listed("❴120❵Song.txt"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The bracketed prefix of the file name is not part of the book's name; it appears at the
        // start of the editor text instead.
        assertEquals("Song", spinner().getSelectedText());
        assertEquals("<120>1 2", editor().getText());
        // the book is not the page-limit file: Export writes it under its own name, Share shares it
        TestUi.command(activity, R.string.export_book);
        assertEquals("<120>1 2", TestUi.read(new File(booksDir(), "Song.txt")));
        TestUi.command(activity, R.string.share);
        // Sharing starts an activity for the imported book.
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theOpenBookComesBackAfterARestart() throws Exception {
        privateCopy("Second", "5");
        ActivityController<MainActivity> controller = start();
        pick("Second");
        TestUi.key(activity, "1");
        String typed = editor().getText();
        // The book chosen and edited last is the one reopened after the restart.
        restart(controller, "Second");
        assertEquals(typed, editor().getText());
    }

    /** Over a thousand files are searched another way, which must find the same files. */
    @Test
    public void theSearchOfALongListFindsAFileWhereTheKeyStartsOver() throws Exception {
        // 1001 songs plus Tattattoo make 1002 files, over the thousand that switches the search.
        for (int i = 0; i < 1001; i++) export("Song " + i + ".txt", "1");
        export("Tattattoo.txt", "2");
        start();
        TestUi.command(activity, R.string.import_book);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.search)).setText("tattoo");
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Fewer than all 1002 rows means the filter has run.
                return ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.book_files)).getAdapter().getItemCount() < 1002;
            }
        });
        TestUi.idle(0);
        assertNotNull(listed("Tattattoo.txt"));
    }

    /**
     * An empty key keeps every file. The import search keeps the list itself for it, so the
     * filter is called directly.
     */
    @Test
    public void anEmptyKeyKeepsAllOfALongList() {
        start();
        ArrayList<String> files = new ArrayList<>();
        for (int i = 0; i < 1001; i++) files.add("Song " + i + ".txt");
        // The result must equal the input in content and order.
        assertEquals(files, StringFilter.filter("", files, false));
    }

    /** A book's own text may begin with the letter the private copy uses to mark an export. */
    @Test
    public void aTextStartingWithTComesBackWhole() throws Exception {
        // The text begins with t, the same letter as the export mark. Import, rename and restart
        // must not strip it.
        export("Tune.txt", "tune 1 2");
        ActivityController<MainActivity> controller = start();
        TestUi.command(activity, R.string.import_book);
        TestUi.tap(listed("Tune.txt"));
        TestUi.command(activity, R.string.rename_book);
        name("Song");
        TestUi.press(activity.getString(R.string.operation_ok));
        restart(controller, "Song");
        assertEquals("tune 1 2", editor().getText());
    }

    @Test
    public void takenAndEmptyNamesAndLostFilesAreRefused() throws Exception {
        privateCopy("Second", "5");
        export("Second.txt", "6");
        export("Gone.txt", "7");
        start();
        TestUi.command(activity, R.string.new_book);
        // An empty name is refused with a toast, and the dialog stays open for correction.
        name("");
        TestUi.press(activity.getString(R.string.operation_ok));
        assertEquals(activity.getString(R.string.err_book_name_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        TestUi.command(activity, R.string.rename_book);
        // Second already exists as a private copy, so renaming to it is refused and the open book
        // stays the default.
        name("Second");
        TestUi.press(activity.getString(R.string.operation_ok));
        assertEquals(activity.getString(R.string.err_book_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(DEFAULT, spinner().getSelectedText());
        ShadowDialog.getLatestDialog().dismiss();

        TestUi.command(activity, R.string.import_book);
        // Importing a file whose name matches an existing book is refused. The private copy keeps
        // its own text, 5, not the file's 6.
        TestUi.tap(listed("Second.txt"));
        assertEquals(activity.getString(R.string.err_book_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(DEFAULT, MainApplication.instance.getCurrentBook().getBookName());
        assertEquals("5", TestUi.read(privateFile("Second")));
        // A file removed while the list is open.
        assertTrue(new File(booksDir(), "Gone.txt").delete());
        TestUi.tap(listed("Gone.txt"));
        assertEquals(activity.getString(R.string.load_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(DEFAULT, spinner().getSelectedText());
    }

    /** Held, the overflow opens its menu; a release beside its list closes it, and a tap opens it again. */
    @Test
    public void theOverflowHeldOrTakenBackOpensItsMenuOnlyOnce() {
        start();
        Overflow overflow = (Overflow) activity.getMaterialActionBar().getMenuItem(0);
        CardMenuPopup menu = overflow.getMenu();
        // the bar takes the touch back before the hold time: no menu
        long t = SystemClock.uptimeMillis();
        // Down then cancel 100 ms later: even after a second of idling, no menu opens.
        touch(overflow, t, t, MotionEvent.ACTION_DOWN, 28, 28);
        touch(overflow, t, t + 100, MotionEvent.ACTION_CANCEL, 28, 28);
        TestUi.idle(1000);
        assertFalse(menu.isShowing());
        // held until the menu opens, then released on the overflow's corner, beside the list
        t = SystemClock.uptimeMillis();
        touch(overflow, t, t, MotionEvent.ACTION_DOWN, 2, 2);
        // A hold of 300 ms is enough to open the menu without a release.
        TestUi.idle(300);
        assertTrue(menu.isShowing());
        // Releasing at the corner, outside the menu's list, closes the menu and chooses nothing.
        touch(overflow, t, t + 300, MotionEvent.ACTION_UP, 2, 2);
        TestUi.idle(1000);
        assertFalse(menu.isShowing());
        // After the held open and close, a plain tap still opens the menu.
        TestUi.tap(overflow);
        assertTrue(menu.isShowing());
    }

    /** The same for the title spinner's list of books. */
    @Test
    public void theTitleHeldOrTakenBackOpensItsListOnlyOnce() throws Exception {
        privateCopy("Second", "5 6");
        start();
        MaterialSpinner title = spinner();
        long t = SystemClock.uptimeMillis();
        touch(title, t, t, MotionEvent.ACTION_DOWN, 28, 28);
        touch(title, t, t + 100, MotionEvent.ACTION_CANCEL, 28, 28);
        TestUi.idle(1000);
        // The books' popup may not have been created yet, so both null and hidden count as closed.
        assertTrue(TestUi.popup() == null || !TestUi.popup().isShowing());
        // released at the spinner's right end, beyond the books' list
        float right = title.getWidth() - 2;
        t = SystemClock.uptimeMillis();
        touch(title, t, t, MotionEvent.ACTION_DOWN, right, 28);
        TestUi.idle(300);
        CardMenuPopup books = TestUi.popup();
        assertTrue(books.isShowing());
        touch(title, t, t + 300, MotionEvent.ACTION_UP, right, 28);
        TestUi.idle(1000);
        assertFalse(books.isShowing());
        TestUi.tap(title);
        assertTrue(books.isShowing());
        TestUi.pick("Second");
        assertEquals("5 6", editor().getText());
    }

    /** Closes the screen and starts the app again, until it shows the book named. */
    private void restart(ActivityController<MainActivity> controller, final String book) {
        // The whole lifecycle down to destroy, as when the screen is closed.
        controller.pause().stop().destroy();
        // What the application's loader does on the next start.
        MainApplication.instance.loadBooks();
        start();
        // The spinner may show the book only some time after start returns, so this polls until it
        // names the expected book.
        TestUi.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return spinner().getSelectedText().equals(book);
            }
        });
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = TestUi.start(MainActivity.class);
        activity = controller.get();
        return controller;
    }

    private android.content.SharedPreferences prefs() {
        // base_data is where current_book is kept.
        return TestUi.app().getSharedPreferences("base_data", Context.MODE_PRIVATE);
    }

    private File privateFile(String name) {
        // For example, the book Second is stored as book_Second.
        return new File(TestUi.app().getFilesDir(), "book_" + name);
    }

    private File booksDir() {
        // Exported books are written here as name plus .txt, and imports are listed from here.
        return new File(Environment.getExternalStorageDirectory(), "Musicalculator/music-books");
    }

    private void privateCopy(String name, String text) throws Exception {
        TestUi.write(privateFile(name), text);
    }

    private void export(String fileName, String text) throws Exception {
        TestUi.write(new File(booksDir(), fileName), text);
    }

    private MusicBookEditor editor() {
        return activity.findViewById(R.id.editor);
    }

    private MaterialSpinner spinner() {
        return activity.getMaterialActionBar().findViewById(R.id.title);
    }

    /** Chooses a book in the title spinner. */
    private void pick(String name) {
        spinner().performClick();
        // Lets the popup open before the book is picked from it.
        TestUi.idle(0);
        TestUi.pick(name);
    }

    private void name(String text) {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.book_name)).setText(text);
    }

    /** A touch at (x, y) on v, with the screen coordinates a device gives as its raw ones. */
    private static void touch(View v, long down, long at, int action, float x, float y) {
        int[] screen = new int[2];
        v.getLocationOnScreen(screen);
        // The event is built at screen coordinates, so its raw x and y are screen positions.
        // offsetLocation then shifts the local ones back: for a view at (100, 50) with x 2, raw x
        // is 102 and local x is 2.
        MotionEvent event = MotionEvent.obtain(down, at, action, screen[0] + x, screen[1] + y, 0);
        event.offsetLocation(-screen[0], -screen[1]);
        v.dispatchTouchEvent(event);
    }

    /** A row of the import list, or null. */
    private View listed(String fileName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View row = TestUi.find(dialog.findViewById(R.id.book_files), fileName, true);
        // Only a LabelButton counts as a row, so a match on any other view gives null.
        return row instanceof LabelButton ? row : null;
    }
}
