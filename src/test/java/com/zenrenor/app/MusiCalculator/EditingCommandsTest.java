package com.zenrenor.app.MusiCalculator;

import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;
import com.zenrenor.support.app.Overflow;
import com.zenrenor.support.widget.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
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
    private static final String TRAILER = "\n来自Musicalculator";
    private MainActivity activity;
    private MusicBookEditor editor;

    @Before
    public void setUp() {
        activity = AppHost.start(MainActivity.class).get();
        editor = activity.findViewById(R.id.editor);
    }

    @Test
    public void copyWritesTheBookWithTheStoredSettings() {
        editor.setText("<120>1  2\n\n3");
        pick(R.string.copy);
        assertEquals("<120>1  2\n\n3" + TRAILER, clip());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copySettingsShowTheStoredBitsAndRuleTheNextCopy() {
        editor.setText("<120>1  2\n\n3");
        pick(R.string.copy_settings);
        List<CheckBox> boxes = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), CheckBox.class);
        String shown = "";
        for (CheckBox box : boxes) shown += box.isChecked() ? 1 : 0;
        assertEquals("100101", shown);
        // Spaces as underscores, merged spaces, merged line breaks, no tempos.
        tap(boxes.get(1));
        tap(boxes.get(2));
        tap(boxes.get(4));
        tap(boxes.get(5));
        button(R.string.operation_ok);
        pick(R.string.copy);
        assertEquals("1_2\n3" + TRAILER, clip());
    }

    @Test
    public void pasteAppliesEveryAutoReplacePairAtTheCursor() {
        MainApplication.instance.loadReplacements().put("do", "1");
        editor.setText("45");
        editor.setSelection(1);
        setClip("do*2/3");
        pick(R.string.paste);
        assertEquals("41×2÷35", editor.getText());
    }

    @Test
    public void pasteInsideAChordOrFromAnEmptyClipboardChangesNothing() {
        editor.setText("[12]");
        editor.setSelection(1);
        setClip("3");
        pick(R.string.paste);
        assertEquals("[12]", editor.getText());
        assertEquals(activity.getString(R.string.cant_paste_inside_chord), ShadowToast.getTextOfLatestToast());
        editor.setSelection(2);
        MainApplication.instance.getClipboard().clearPrimaryClip();
        pick(R.string.paste);
        assertEquals("[12]", editor.getText());
    }

    @Test
    public void replaceSoundAppliesToTheWholeBook() {
        editor.setText("1213");
        replace(R.string.replace_sound, "1", "5");
        assertEquals("5253", editor.getText());
    }

    @Test
    public void replaceSoundDeletesOnAnEmptyReplacementAndRefusesAnEmptyOrigin() {
        editor.setText("1213");
        replace(R.string.replace_sound, "1", "");
        assertEquals("23", editor.getText());
        replace(R.string.replace_sound, "", "5");
        assertEquals("23", editor.getText());
        assertEquals(activity.getString(R.string.err_origin_text_cant_be_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replaceTempoAppliesToTheWholeBook() {
        editor.setText("<120>1<200>2<120>3");
        replace(R.string.replace_tempo, "120", "300");
        assertEquals("<300>1<200>2<300>3", editor.getText());
    }

    @Test
    public void replaceTempoRefusesATempoOutside50To1000() {
        editor.setText("<120>1");
        replace(R.string.replace_tempo, "120", "1001");
        assertEquals("<120>1", editor.getText());
        assertEquals(activity.getString(R.string.err_out_of_range), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        replace(R.string.replace_tempo, "49", "120");
        assertEquals(activity.getString(R.string.err_out_of_range), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareHandsTheExportedBookToAShareIntent() throws Exception {
        editor.setText("123");
        pick(R.string.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.example.app.MusiCalculator.fileProvider", uri.getAuthority());
        // Read as the receiving app reads it; the host's descriptor is left open, since closing it
        // needs java.io opened to Robolectric.
        InputStream in = activity.getContentResolver().openInputStream(uri);
        assertEquals("123", new Scanner(in).useDelimiter("\\A").next());
        // Unchanged, the book is not written again: the export already there is shared.
        pick(R.string.share);
        assertEquals(uri, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Opens the overflow and picks the item, as a finger does. */
    private void pick(int item) {
        Overflow overflow = (Overflow) activity.getMaterialActionBar().getMenuItem(0);
        tap(overflow);
        tap(overflow.getMenu().findItem(activity.getString(item)));
    }

    private void replace(int item, String origin, String with) {
        pick(item);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.origin_text)).setText(origin);
        ((EditText) dialog.findViewById(R.id.new_text)).setText(with);
        button(R.string.operation_ok);
    }

    private void button(int text) {
        for (MaterialButton button : find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), MaterialButton.class))
            if (button.getText().equals(activity.getString(text))) tap(button);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The ripple has to end before a menu item reports its release.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    private static void setClip(String text) {
        MainApplication.instance.getClipboard().setPrimaryClip(ClipData.newPlainText("", text));
    }

    private static String clip() {
        return MainApplication.instance.getClipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }
}
