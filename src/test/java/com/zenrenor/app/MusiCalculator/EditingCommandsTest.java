/*
 * Drives the overflow-menu editing commands of MainActivity through TestUi and checks what each
 * one leaves behind: the book text, the clipboard held on MainApplication.instance and the latest
 * toast. Each test starts a fresh MainActivity in setUp, puts text into its MusicBookEditor with
 * setText and then issues a command by its string id. Dialogs are reached through ShadowDialog's
 * latest dialog and confirmed by pressing the OK label. The helpers replace, setClip and clip wrap
 * the dialog fill-in and the shared clipboard, so one clip can carry from one command to the next
 * within a test.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editing commands of the overflow menu: copy, copy settings, paste, replace sound and tempo,
 * share.
 */
@RunWith(RobolectricTestRunner.class)
public class EditingCommandsTest {
    /**
     * Suffix the copy command appends after the book text; the copy assertion adds it to the
     * expected text instead of spelling it out.
     */
    private static final String TRAILER = "\n来自Musicalculator";
    private MainActivity activity;
    private MusicBookEditor editor;

    @Before
    public void setUp() {
        // TestUi.start returns a controller, and get() gives the running activity; its editor is
        // looked up once for the test.
        activity = TestUi.start(MainActivity.class).get();
        editor = activity.findViewById(R.id.editor);
    }

    @Test
    public void copySettingsShowTheStoredBitsAndRuleTheNextCopy() {
        // Two spaces between 1 and 2 and a blank line before 3 give the merge settings something
        // to merge, and the tempo mark gives the tempo setting something to drop.
        editor.setText("<120>1  2\n\n3");
        TestUi.command(activity, R.string.copy_settings);
        // The boxes come back in layout order, so indices 0 to 5 follow the order of the six
        // settings in the dialog.
        List<CheckBox> boxes = TestUi.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class);
        String shown = "";
        // One digit per box, so the stored state is checked in a single assert: "100101" means
        // boxes 0, 3 and 5 are on.
        for (CheckBox box : boxes) shown += box.isChecked() ? 1 : 0;
        assertEquals("100101", shown);
        // Spaces as underscores, merged spaces, merged line breaks, no tempos.
        TestUi.tap(boxes.get(1));
        // Each tap toggles a box: 1, 2 and 4 go from off to on and 5 from on to off, which leaves
        // the state 111110.
        TestUi.tap(boxes.get(2));
        TestUi.tap(boxes.get(4));
        TestUi.tap(boxes.get(5));
        TestUi.press(activity.getString(R.string.operation_ok));
        TestUi.command(activity, R.string.copy);
        // With those settings, "<120>1  2\n\n3" copies as "1_2\n3": the tempo mark is gone, the
        // two spaces become one underscore and the two line breaks become one.
        assertEquals("1_2\n3" + TRAILER, clip());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pasteAppliesEveryAutoReplacePairAtTheCursor() {
        // The pair is added to the replacement map held on MainApplication.instance, not on the
        // activity, and paste is expected to apply it.
        MainApplication.instance.loadReplacements().put("do", "1");
        editor.setText("45");
        // Cursor between 4 and 5, so the pasted text must land in the middle.
        editor.setSelection(1);
        setClip("do*2/3");
        TestUi.command(activity, R.string.paste);
        // Traced: the added pair turns "do" into 1, and * and / become × and ÷, giving "1×2÷3",
        // which is inserted at offset 1 of "45".
        assertEquals("41×2÷35", editor.getText());
    }

    @Test
    public void pasteInsideAChordOrFromAnEmptyClipboardChangesNothing() {
        editor.setText("[12]");
        // Offset 1 falls inside the brackets, so the paste is refused with a toast.
        editor.setSelection(1);
        setClip("3");
        TestUi.command(activity, R.string.paste);
        assertEquals("[12]", editor.getText());
        assertEquals(activity.getString(R.string.cant_paste_inside_chord), ShadowToast.getTextOfLatestToast());
        // Offset 2 is still within "[12]"; with the primary clip then cleared, only the unchanged
        // text is checked, not a toast.
        editor.setSelection(2);
        MainApplication.instance.getClipboard().clearPrimaryClip();
        TestUi.command(activity, R.string.paste);
        assertEquals("[12]", editor.getText());
    }

    @Test
    public void replaceSoundAppliesToTheWholeBook() {
        editor.setText("1213");
        // Every 1 in the book changes, not just the first one or the one at the cursor.
        replace(R.string.replace_sound, "1", "5");
        assertEquals("5253", editor.getText());
    }

    @Test
    public void replaceSoundDeletesOnAnEmptyReplacementAndRefusesAnEmptyOrigin() {
        editor.setText("1213");
        // An empty replacement deletes each 1, so "1213" becomes "23".
        replace(R.string.replace_sound, "1", "");
        assertEquals("23", editor.getText());
        // An empty origin is refused with a toast, and the text stays as the previous step left
        // it.
        replace(R.string.replace_sound, "", "5");
        assertEquals("23", editor.getText());
        assertEquals(activity.getString(R.string.err_origin_text_cant_be_empty), ShadowToast.getTextOfLatestToast());
    }

    /** Deleting a chord's first sound leaves the rest a chord, which follow-along then matches. */
    @Test
    public void replaceSoundDeletingAChordStartKeepsTheChord() {
        editor.setText("1[23]");
        replace(R.string.replace_sound, "2", "");
        // After the delete the book is "1[3]"; follow-along is switched on before any key, so the
        // keys below are matched against notes instead of typed.
        TestUi.command(activity, R.string.follow_along);
        TestUi.key(activity, "1", "3");
        // After keying 1 and then 3, the selection is checked to be 1 to 2.
        assertEquals(1, editor.getSelectionStart());
        assertEquals(2, editor.getSelectionEnd());
    }

    @Test
    public void replaceTempoAppliesToTheWholeBook() {
        editor.setText("<120>1<200>2<120>3");
        // Only tempos equal to 120 change; the 200 between them stays.
        replace(R.string.replace_tempo, "120", "300");
        assertEquals("<300>1<200>2<300>3", editor.getText());
    }

    @Test
    public void replaceTempoRefusesATempoOutside50To1000() {
        editor.setText("<120>1");
        // 1001 is one past the top of the range, so the book keeps 120 and an out-of-range toast
        // is shown.
        replace(R.string.replace_tempo, "120", "1001");
        assertEquals("<120>1", editor.getText());
        assertEquals(activity.getString(R.string.err_out_of_range), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsTheExportedBookToAShareIntent() throws Exception {
        editor.setText("123");
        TestUi.command(activity, R.string.share);
        // Share starts a chooser; the share intent itself is the chooser's EXTRA_INTENT, and the
        // exported book is that intent's EXTRA_STREAM uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The uri has to carry the app's file-provider authority, which the content resolver below
        // uses to open it.
        assertEquals("com.example.app.MusiCalculator.fileProvider", uri.getAuthority());
        // Read as the receiving app reads it; the host's descriptor is left open, since closing it
        // needs java.io opened to Robolectric.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        // The \\A delimiter makes Scanner return the whole stream as a single token, so the token
        // is the full exported text.
        assertEquals("123", new Scanner(in).useDelimiter("\\A").next());
        // Unchanged, the book is not written again: the export already there is shared.
        TestUi.command(activity, R.string.share);
        // The uri from the second chooser is compared with the first one.
        assertEquals(uri, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Opens the replace dialog for the given menu item, fills its origin and new-text fields by id
     * and presses OK. It relies on the command showing a new dialog, since the latest dialog is
     * the one that gets filled.
     */
    private void replace(int item, String origin, String with) {
        TestUi.command(activity, item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.origin_text)).setText(origin);
        ((EditText) dialog.findViewById(R.id.new_text)).setText(with);
        TestUi.press(activity.getString(R.string.operation_ok));
    }

    private static void setClip(String text) {
        // Replaces the primary clip of the app's clipboard with a single plain-text item that has
        // an empty label.
        MainApplication.instance.getClipboard().setPrimaryClip(ClipData.newPlainText("", text));
    }

    private static String clip() {
        // Returns the text of the first item of the primary clip; with no primary clip, the
        // chained call throws a NullPointerException.
        return MainApplication.instance.getClipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }
}
