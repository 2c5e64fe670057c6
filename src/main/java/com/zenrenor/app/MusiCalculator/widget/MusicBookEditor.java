/*
 * Holds a sequence of notes (single sounds, chord members, runs of spaces and runs of line breaks)
 * and draws it as a grid of cells with a tempo strip under each row. Key presses, pasted text,
 * taps and long clicks edit the shared notes list and the selection, and every edit clears
 * textCacheValid so that getText rebuilds the text form that parseText reads. Playback runs Player
 * on a background thread that walks the same list, posts sounds and selection changes to the UI
 * thread, and stops through the static stopRequested flag. The hosting Context must be a
 * MainActivity, and setEditorScrollView must be called before the view draws, because drawing and
 * scrolling read the scroll view directly.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.zenrenor.app.MusiCalculator.MainActivity;
import com.zenrenor.app.MusiCalculator.MainApplication;
import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.ActionBar;
import com.zenrenor.support.util.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each note fills one grid cell. The selection is the index range from selectionStart up to but
 * not including selectionEnd, and equal ends mean a caret placed before that index.
 */
public class MusicBookEditor extends View {

    /**
     * The name of a SOUND note is the key passed to the sound lookup, and its value is what is
     * drawn, written out and matched by moveToKey. For example, '×' has the name "mul" and the
     * value "×".
     */
    private class Note {
        final NoteType type;
        String name;
        String value;
        /**
         * Number of cells a SPACE or NEW_LINE note stands for after adjacent input has been merged
         * into it. Playback waits this many beats on a SPACE.
         */
        int repeat;
        /**
         * -1 or any value of zero or less means no tempo mark. A positive value becomes the play
         * speed when playback reaches the note.
         */
        int tempo = -1;
        /**
         * A chord is a tie 2 note followed by every consecutive tie 1 SOUND note. Playback,
         * moveToKey, moveSelectionLeft, getText and serialize all find chord bounds by walking
         * this run.
         */
        int tie = 0; // 0: single note, 1: continues the chord before it, 2: starts a chord

        private Note(NoteType type) {
            this.type = type;
        }
    }

    enum NoteType {
        SOUND, SPACE, NEW_LINE
    }

    /**
     * Runs on the thread made in startPlayback. Each pass of the loop handles one note or one
     * whole chord, posts its sound and highlight to the UI thread, then sleeps for the note's
     * beats so that each step takes beats times playSpeed milliseconds.
     */
    private class Player implements Runnable {
        /**
         * The one-element array is both the lock and the current position, so a tap on the UI
         * thread can move playback through setIndex between two steps.
         */
        private final int[] index = new int[1];

        private void setIndex(int index) {
            synchronized(this.index) {
                this.index[0] = index;
            }
        }

        @Override
        public void run() {
            // stopRequested is static. It is set here at the end of the notes and by
            // setOnPlaybackFinished from the UI thread.
            while (!stopRequested) {
                final long startTime = System.currentTimeMillis();
                int beats;
                synchronized (index) {
                    // The index can be past the end after a tap places the caret behind the last
                    // note while playback is controllable.
                    if (index[0] >= notes.size()) {
                        stopRequested = true;
                        beats = 1;
                    } else {
                        int size;
                        // Line breaks take no time. They are skipped in the same pass while any
                        // tempo they carry is applied, and a trailing line break ends playback.
                        for (size = notes.size(); !stopRequested && notes.get(index[0]).type == NoteType.NEW_LINE; ) {
                            if (notes.get(index[0]).tempo > 0) MainApplication.instance.setPlaySpeedRaw(notes.get(index[0]).tempo);
                            if (++index[0] >= size) stopRequested = true;
                        }
                        if (!stopRequested) {
                            if (notes.get(index[0]).tempo > 0) MainApplication.instance.setPlaySpeedRaw(notes.get(index[0]).tempo);
                            switch (notes.get(index[0]).type) {
                                case SOUND:
                                    // For a chord start, the values of the following tie 1 notes
                                    // are collected into a map so each distinct sound is triggered
                                    // once, and the whole chord takes a single beat.
                                    if (notes.get(index[0]).tie == 2) {
                                        final HashMap<String, Object> map = new HashMap<>();
                                        map.put(notes.get(index[0]).value, null);

                                        int i;
                                        int size1 = notes.size();
                                        for (i = index[0] + 1; i < size1; ++i) {
                                            if (notes.get(i).type == NoteType.SOUND && notes.get(i).tie == 1) map.put(notes.get(i).value, null);
                                            else break;
                                        }

                                        final int start = index[0];
                                        // end is the exclusive bound of the chord, and the index
                                        // is left on the last member so the increment below steps
                                        // past the chord. Example: a chord at 4 with members 5 and
                                        // 6 and a single note at 7 leaves i at 7, so end is 7, the
                                        // index becomes 6, and then 7.
                                        final int end = i--;
                                        index[0] = i;

                                        // The sound and the view changes are posted because they
                                        // run on the UI thread. inputKey goes through insertKey,
                                        // which plays any registered sound before it checks
                                        // whether editing is allowed.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (MainApplication.instance.isShowKeyPressed()) {
                                                    for (String key : map.keySet()) activity.showKeyPressed(key);
                                                } else {
                                                    for (String key : map.keySet()) inputKey(key);
                                                }

                                                int length = getLength();
                                                // The notes may have changed between posting and
                                                // running, so the highlight is applied only while
                                                // the range still fits.
                                                if (start < length && end <= length) setSelectionRange(start, end);
                                                map.clear();
                                            }
                                        });
                                        beats = 1;
                                        break;
                                    }
                                    // The note and its position are captured now because the index
                                    // moves on before the posted code runs.
                                    final Note note = notes.get(index[0]);
                                    final int start = index[0];
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (MainApplication.instance.isShowKeyPressed()) {
                                                activity.showKeyPressed(note.value);
                                            } else {
                                                inputKey(note.value);
                                            }

                                            if (start < getLength()) setSelectionRange(start, start + 1);
                                        }
                                    });
                                    beats = 1;
                                    break;
                                case SPACE:
                                    // A space waits repeat beats. For example, repeat 3 at
                                    // playSpeed 200 sleeps about 600 ms.
                                    beats = notes.get(index[0]).repeat;
                                    break;
                                default:
                                    beats = 1;
                            }
                            if (++index[0] >= notes.size()) stopRequested = true;
                        } else {
                            beats = 1;
                        }
                    }
                }
                if (!stopRequested) {
                    // The time already spent in this step is subtracted. For example, 2 beats at
                    // 250 with 20 ms elapsed sleeps 480 ms. An interrupt from
                    // setOnPlaybackFinished cuts the sleep short, and the loop condition then sees
                    // stopRequested.
                    long sleepMs = beats * MainApplication.instance.playSpeed + startTime - System.currentTimeMillis();
                    if (sleepMs > 0) {
                        try {
                            Thread.sleep(sleepMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Reached once per run of the thread, whether playback hit the end or was stopped.
            onPlaybackEnded();
        }
    }

    /**
     * While textCacheValid is true, getText returns cachedText without rebuilding it. Every change
     * to the notes sets it to false.
     */
    private boolean textCacheValid = true, cursorHidden;
    /**
     * A scroll is recorded here and carried out by the next onDraw, not at once.
     */
    private boolean scrollRequested;
    /**
     * touchDownIndex is the cell index under the last ACTION_DOWN. The tap handler and the
     * long-click tie toggle both use it.
     */
    private int selectionStart = 0, selectionEnd = 0, touchDownIndex, scrollTarget;
    /**
     * columns, columnWidth and rowCount come from onMeasure. The row and text heights come from
     * initPaints. A columns value of 0 means no layout has happened yet.
     */
    private int columns, rowCount, columnWidth, soundRowHeight, smallRowHeight, textHeight, smallTextHeight;
    /**
     * Set by every selection change and consumed by onDraw, which scrolls the caret's row into
     * view.
     */
    boolean scrollToCursor = false;
    private Paint cellPaint, cursorPaint, gridPaint, textPaint, smallTextPaint;
    /**
     * pendingNotes is a scratch list that insertPending reuses and empties after each paste.
     */
    private ArrayList<Note> notes, pendingNotes;
    /**
     * Chord members that moveToKey has not matched yet. setSelectionRange drops them, so any other
     * selection change ends the chord matching.
     */
    private HashMap<String, Object> pendingSounds;
    private float density;
    private MainActivity activity;
    private EditorScrollView scrollView;
    private Player player;
    private String cachedText;
    private int blinkCount;
    /**
     * Static, so the flag is shared by every editor instance. startPlayback clears it before
     * starting a thread.
     */
    private static boolean stopRequested;
    /**
     * Restarted by setSelectionRange, and only for a caret. A range selection never blinks.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // The cursor toggles 12 times at 500 ms, about 6 seconds, then stops. cursorHidden is
            // left false, which onDraw treats as drawing the cursor.
            if (blinkCount++ < 12) {
                cursorHidden = !cursorHidden;
                postDelayed(this, 500);
                invalidate();
            } else {
                cursorHidden = false;
                invalidate();
            }
        }
    };
    /**
     * Puts the caret after the last note. moveToKey posts it with a delay after the last sound is
     * matched and cancels it when it jumps to the end directly.
     */
    private final Runnable scrollToEnd = new Runnable() {
        @Override
        public void run() {
            setSelection(notes.size());
        }
    };
    /**
     * Stored by setOnPlaybackFinished, run once on the UI thread when playback ends, then cleared.
     */
    private static Runnable onPlaybackFinished;

    /**
     * Each constructor ends in init, which casts the context to MainActivity.
     */
    public MusicBookEditor(Context context) {
        super(context);
        init();
    }

    public MusicBookEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MusicBookEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Replaces the range with one note and leaves the caret after it. When the insertion point
     * sits inside a chord (a tie 1 note after a tied note), a non-SOUND note is dropped and a
     * SOUND note joins the chord as tie 1. Example: with the chord [123] at 0 to 2 and the caret
     * at 1, a space is refused and "4" becomes a member.
     */
    private void insertNote(int start, int end, Note note) {
        if (start != end) deleteRange(start, end);
        // The check runs after deleteRange, which may already have made the note at start a chord
        // start.
        if (start > 0 && start < notes.size() && notes.get(start).tie == 1 && notes.get(start - 1).tie != 0) {
            if (note.type != NoteType.SOUND) return;
            else note.tie = 1;
        }
        // With the auto-fill option on, the first note of an empty list takes the current speed as
        // its tempo, so the text records the speed.
        if (notes.size() == 0 && MainApplication.instance.isAutoFillSpeed()) note.tempo = MainApplication.instance.playSpeed;
        notes.add(start, note);
        textCacheValid = false;
        setSelection(start + 1);
        refreshLayout();
    }

    /**
     * key names the sound and value is the shown character. A registered sound is always played,
     * but a note is added only when resources are ready and nothing is playing. A key without a
     * sound becomes a line break when newLine is set and a space otherwise, so "%" without a sound
     * inserts a line break.
     */
    private void insertKey(String key, String value, boolean newLine) {
        boolean canOperate = MainApplication.instance.resourcesReady && !MainApplication.instance.isPlaying();
        if (MainApplication.instance.soundIds.containsKey(key)) {
            MainApplication.instance.playSound(key, 1, 1, 1, 0);
            if (canOperate) {
                Note note = new Note(NoteType.SOUND);
                note.name = key;
                note.value = value;
                insertNote(selectionStart, selectionEnd, note);
                textCacheValid = false;
                refreshLayout();
            }
        } else if (canOperate) {
            if (newLine) {
                // Merging applies only with a caret, a non-empty list and the merge option on. The
                // run after the caret is extended first, then the run before it, and otherwise a
                // new note is made.
                if (!MainApplication.instance.isMergeLineFeed() || notes.size() <= 0 || selectionStart != selectionEnd) {
                    Note note = new Note(NoteType.NEW_LINE);
                    note.repeat = 1;
                    insertNote(selectionStart, selectionEnd, note);
                } else if (selectionStart < notes.size() && notes.get(selectionStart).type == NoteType.NEW_LINE
                        && notes.get(selectionStart).tempo <= 0) {
                    notes.get(selectionStart).repeat++;
                } else if (selectionStart > 0 && notes.get(selectionStart - 1).type == NoteType.NEW_LINE) {
                    notes.get(selectionStart - 1).repeat++;
                } else {
                    Note note = new Note(NoteType.NEW_LINE);
                    note.repeat = 1;
                    insertNote(selectionStart, selectionEnd, note);
                }
                textCacheValid = false;
            } else if (MainApplication.instance.isMergeSpace() && notes.size() > 0 && selectionStart == selectionEnd) {
                if (selectionStart < notes.size() && notes.get(selectionStart).type == NoteType.SPACE
                        && notes.get(selectionStart).tempo <= 0) {
                    notes.get(selectionStart).repeat++;
                } else if (selectionStart > 0 && notes.get(selectionStart - 1).type == NoteType.SPACE) {
                    notes.get(selectionStart - 1).repeat++;
                } else {
                    Note note = new Note(NoteType.SPACE);
                    note.repeat = 1;
                    insertNote(selectionStart, selectionEnd, note);
                }
                textCacheValid = false;
            } else {
                Note note = new Note(NoteType.SPACE);
                note.repeat = 1;
                insertNote(selectionStart, selectionEnd, note);
            }
            textCacheValid = false;
            refreshLayout();
        }
    }

    /**
     * Appends the notes read from the input to the given list. Digits and operators each make a
     * sound, "(00)" makes the sound "00", "<n>" holds a tempo for the next note, "[...]" makes a
     * chord, '\n' a line break, and any other character a space. A '(', '<' or '[' that does not
     * start a valid form counts as one space, and parsing resumes at the next character. For
     * example, "<12x" gives a space, the sounds 1 and 2, and a space.
     */
    private void parseText(String input, ArrayList<Note> notes) {
        int len = input.length();
        // tempoPending is attached to the next note created and then reset. A space or line break
        // is never merged while a tempo is pending, so the tempo lands on its own new note.
        int tempoPending = -1;
        // Maps each chord key to the order of its first appearance in the brackets, so duplicates
        // are dropped. It is emptied after each bracket.
        HashMap<String, Object> soundContained = new HashMap<>();
        for (int i = 0; i < len; ++i) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9' || c == '+' || c == '-' || c == '×' || c == '÷' || c == '=' || c == '.' || c == '%') {
                Note note = new Note(NoteType.SOUND);
                String key = c + "";
                switch (c) {
                    case '×':
                        note.name = "mul";
                        break;
                    case '÷':
                        note.name = "div";
                        break;
                    case '.':
                        note.name = "dot";
                        break;
                    default:
                        note.name = key;
                }
                note.value = key;
                notes.add(note);
                if (tempoPending > 0) {
                    note.tempo = tempoPending;
                    tempoPending = -1;
                }
            } else if (c == '(') {
                // The bound check makes sure all three characters after '(' exist before they are
                // read.
                if (i + 3 < len && input.charAt(i + 1) == '0' && input.charAt(i + 2) == '0'
                        && input.charAt(i + 3) == ')') {
                    Note note = new Note(NoteType.SOUND);
                    note.name = "00";
                    note.value = "00";
                    notes.add(note);
                    if (tempoPending > 0) {
                        note.tempo = tempoPending;
                        tempoPending = -1;
                    }
                    i += 3;
                } else if (MainApplication.instance.isMergeSpace() && tempoPending <= 0
                        && notes.size() > 0 && notes.get(notes.size() - 1).type == NoteType.SPACE) {
                    notes.get(notes.size() - 1).repeat++;
                } else {
                    Note note = new Note(NoteType.SPACE);
                    note.repeat = 1;
                    notes.add(note);
                    if (tempoPending > 0) {
                        note.tempo = tempoPending;
                        tempoPending = -1;
                    }
                }
            } else if (c == '<') {
                // "<n>" sets the tempo of the next note, clamped to 50..1000
                int tempo = 0;
                char t;
                int j;
                boolean end = false;
                // Digits build the number until '>'. Any other character ends the scan with end
                // still false. For example, "<1500>" sets 1000, and "<>" reads 0 and so sets 50.
                for (j = i +1; j < len && !end; ++j) {
                    if ((t = input.charAt(j)) >= '0' && t <= '9') {
                        tempo = tempo * 10 + t - '0';
                    } else if (t == '>') {
                        end = true;
                        i = j;
                    } else break;
                }
                if (end) tempoPending = Math.max(Math.min(1000, tempo), 50);
                else if (MainApplication.instance.isMergeSpace() && tempoPending <= 0
                        && notes.size() > 0 && notes.get(notes.size() - 1).type == NoteType.SPACE) {
                    notes.get(notes.size() - 1).repeat++;
                } else {
                    Note note = new Note(NoteType.SPACE);
                    note.repeat = 1;
                    notes.add(note);
                    if (tempoPending > 0) {
                        note.tempo = tempoPending;
                        tempoPending = -1;
                    }
                }
            } else if (c == '[') {
                // "[...]" groups distinct sounds into one chord
                int j;
                boolean end = false;
                int index = 0;
                char t;
                // Inside brackets, a '(' that does not start "(00)" is skipped, so "[1(2]" reads
                // as the chord 1, 2. Any other character aborts the chord, and the '[' then counts
                // as a space.
                for (j = i + 1; !end && j < len; ++j) {
                    if (((t = input.charAt(j)) >= '0' && t <= '9') || t == '+' || t == '-' || t == '×' || t == '÷' || t == '=' || t == '.' || t == '%') {
                        String key = t + "";
                        if (!soundContained.containsKey(key)){
                            soundContained.put(key, index++);
                        }
                    } else if (t == ']') {
                        end = true;
                        i = j;
                    } else if (t == '(') {
                        if (j + 3 < len && input.charAt(j + 1) == '0' && input.charAt(j + 2) == '0' && input.charAt(j + 3) == ')') {
                            if (!soundContained.containsKey("00")) soundContained.put("00", index++);
                            j += 3;
                        }
                    } else break;
                }
                if (end) {
                    int start = notes.size();
                    int size = soundContained.size();
                    // The slots are filled by first-appearance order because HashMap iteration
                    // order is not that order. For example, "[313]" gives 3 as tie 2 followed by 1
                    // as tie 1.
                    for (j = 0; j < size; ++j) notes.add(null);
                    Note note;
                    String key;
                    for (Map.Entry<String, Object> entry : soundContained.entrySet()) {
                        note = new Note(NoteType.SOUND);
                        key = entry.getKey();
                        if (key.length() == 1) {
                            switch (key.charAt(0)) {
                                case '×':
                                    note.name = "mul";
                                    note.value = key;
                                    break;
                                case '÷':
                                    note.name = "div";
                                    note.value = key;
                                    break;
                                case '.':
                                    note.name = "dot";
                                    note.value = key;
                                    break;
                                default:
                                    note.value = key;
                                    note.name = key;
                            }
                        } else {
                            note.value = key;
                            note.name = key;
                        }
                        int p = (int) entry.getValue();
                        notes.set(p + start, note);
                        // The first member starts the chord and takes any pending tempo. "[]" adds
                        // nothing and keeps the pending tempo, and "[5]" gives a one-note chord
                        // marked tie 2.
                        if (p == 0) {
                            note.tie = 2;
                            if (tempoPending > 0) {
                                note.tempo = tempoPending;
                                tempoPending = -1;
                            }
                        } else note.tie = 1;
                    }
                } else if (MainApplication.instance.isMergeSpace() && tempoPending <= 0
                        && notes.size() > 0 && notes.get(notes.size() - 1).type == NoteType.SPACE) {
                    notes.get(notes.size() - 1).repeat++;
                } else {
                    Note note = new Note(NoteType.SPACE);
                    note.repeat = 1;
                    notes.add(note);
                    if (tempoPending > 0) {
                        note.tempo = tempoPending;
                        tempoPending = -1;
                    }
                }
                soundContained.clear();
            } else if (c == '\n') {
                if (MainApplication.instance.isMergeLineFeed() && tempoPending <= 0
                        && notes.size() > 0 && notes.get(notes.size() - 1).type == NoteType.NEW_LINE) {
                    notes.get(notes.size() - 1).repeat++;
                } else {
                    Note note = new Note(NoteType.NEW_LINE);
                    note.repeat = 1;
                    notes.add(note);
                    if (tempoPending > 0) {
                        note.tempo = tempoPending;
                        tempoPending = -1;
                    }
                }
            } else {
                if (MainApplication.instance.isMergeSpace() && tempoPending <= 0
                        && notes.size() > 0 && notes.get(notes.size() - 1).type == NoteType.SPACE) {
                    notes.get(notes.size() - 1).repeat++;
                } else {
                    Note note = new Note(NoteType.SPACE);
                    note.repeat = 1;
                    notes.add(note);
                    if (tempoPending > 0) {
                        note.tempo = tempoPending;
                        tempoPending = -1;
                    }
                }
            }
        }
    }

    /**
     * True when any SOUND note exists at or after from.
     */
    private boolean hasSoundFrom(int from) {
        int size = notes.size();
        for (int i = from; i < size; ++i) {
            if (notes.get(i).type == NoteType.SOUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns from itself when no sound follows, so callers then work with that index.
     */
    private int nextSoundIndex(int from) {
        int size = notes.size();
        for (int i = from; i < size; ++i) {
            if (notes.get(i).type == NoteType.SOUND) {
                return i;
            }
        }
        return from;
    }

    /**
     * Only records the target. onDraw performs the smooth scroll, so the view must be invalidated
     * afterwards, which setSelectionRange does.
     */
    private void requestScroll(int position) {
        scrollTarget = position;
        scrollRequested = true;
    }

    /**
     * The order matters: the list must exist before setSelection, and activity must be set before
     * initPaints reads the theme colors.
     */
    private void init() {
        this.notes = new ArrayList<>(50);
        this.activity = (MainActivity) getContext();
        initListeners();
        initPaints();
        setFocusable(true);
        setFocusableInTouchMode(true);
        setSelection(0);
    }

    /**
     * Returning true marks the long click as handled, which lets the framework give haptic
     * feedback. That happens only when a tie actually changed and the vibrate option is on.
     */
    private void initListeners() {
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return toggleTie(touchDownIndex) && MainApplication.instance.isVibrateOnLongClick();
            }
        });
    }

    /**
     * Posted to the UI thread because it touches the window and the action bar. It restores the
     * caret position the activity supplies, lets the screen turn off, puts the play icon back,
     * shows the menu items again, re-enables editing, and runs the finish callback once.
     */
    private void onPlaybackEnded() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setSelection(activity.getCursorAfterPlayback());

                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                ActionBar ab = activity.getMaterialActionBar();
                ab.getMenuItem(1).setIcon(R.mipmap.ic_play_arrow_white);
                if (getLength() == 0) {
                    ab.hideMenuItem(1, false);
                }
                ab.hideMenuItem(2, false);
                activity.setEditControlsEnabled(true);

                if (onPlaybackFinished != null) {
                    onPlaybackFinished.run();
                    onPlaybackFinished = null;
                }
                // Clearing playThread last marks playback as over only after the callback has run.
                MainApplication.instance.playThread = null;
            }
        });
    }

    /**
     * Compares the height that the current note count needs with the measured height. It relayouts
     * when they differ and otherwise only redraws. For example, 10 notes in 4 columns need 3 rows.
     */
    private void refreshLayout() {
        if (columns == 0 || (notes.size() / columns + (notes.size() % columns == 0 ? 0 : 1))
                * (soundRowHeight + smallRowHeight) != getMeasuredHeight()) requestLayout();
        else invalidate();
    }

    /**
     * Text sizes follow the scaled density and the app's display scale. Each row height is the
     * text height above the baseline (minus ascent, since ascent is negative) plus 8 dp.
     * textHeight is the full glyph height and is used to centre text vertically.
     */
    private void initPaints() {
        density = DensityUtils.getDensity(activity);

        gridPaint = new Paint();
        cursorPaint = new Paint();
        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        smallTextPaint = new Paint();

        cellPaint = new Paint();

        gridPaint.setColor(0xFF808080);
        gridPaint.setStrokeWidth(1);

        cellPaint.setColor(activity.getThemeType() == 1 ? 0x7FDDDDDD : 0x7F7F7F7F);

        cursorPaint.setColor(activity.getAccentColor());

        textPaint.setColor(activity.getPrimaryTextColor());
        textPaint.setTextSize(48 * DensityUtils.getScaledDensity(activity) * MainApplication.instance.displayScale);

        smallTextPaint.setColor(activity.getSecondaryTextColor());
        smallTextPaint.setTextSize(12 * DensityUtils.getScaledDensity(activity) * MainApplication.instance.displayScale);

        soundRowHeight = (int) (8 * density - textPaint.ascent());
        smallRowHeight = (int) (8 * density - smallTextPaint.ascent());
        textHeight = (int) -(textPaint.ascent() + textPaint.descent());
        smallTextHeight = (int) -(smallTextPaint.ascent() + smallTextPaint.descent());
    }

    /**
     * "←" deletes one unit. On a merged space or line-break run it only lowers the count, so a run
     * of 3 before the caret becomes 2, and otherwise it calls deleteBackward. Operator keys are
     * mapped to their sound names, single digits pass through, and any other string is ignored.
     */
    public void inputKey(String key) {
        switch (key) {
            case "←":
                if (MainApplication.instance.resourcesReady && !MainApplication.instance.isPlaying()) {
                    if (selectionStart == selectionEnd && selectionStart > 0
                            && (notes.get(selectionStart - 1).type == NoteType.SPACE || notes.get(selectionStart - 1).type == NoteType.NEW_LINE)
                            && notes.get(selectionStart - 1).repeat > 1) {
                        // The cell count is unchanged, so a redraw is enough and no relayout is
                        // needed.
                        --notes.get(selectionStart - 1).repeat;
                        invalidate();
                        textCacheValid = false;
                    } else {
                        deleteBackward();
                    }
                }
                break;
            case " ":
                if (MainApplication.instance.resourcesReady && !MainApplication.instance.isPlaying()) {
                    // Same merge rule as insertKey: with a caret and the option on, extend the
                    // space after the caret if it has no tempo mark, else the one before, else
                    // insert a new one.
                    if (!MainApplication.instance.isMergeSpace() || notes.size() <= 0 || selectionStart != selectionEnd) {
                        Note note = new Note(NoteType.SPACE);
                        note.repeat = 1;
                        insertNote(selectionStart, selectionEnd, note);
                    } else if (selectionStart < notes.size() && notes.get(selectionStart).type == NoteType.SPACE && notes.get(selectionStart).tempo <= 0) {
                        ++notes.get(selectionStart).repeat;
                        textCacheValid = false;
                        invalidate();
                    } else if (selectionStart > 0 && notes.get(selectionStart - 1).type == NoteType.SPACE) {
                        ++notes.get(selectionStart - 1).repeat;
                        textCacheValid = false;
                        invalidate();
                    } else {
                        Note note = new Note(NoteType.SPACE);
                        note.repeat = 1;
                        insertNote(selectionStart, selectionEnd, note);
                    }
                }
                break;
            case "\n":
                if (MainApplication.instance.resourcesReady && !MainApplication.instance.isPlaying()) {
                    if (!MainApplication.instance.isMergeLineFeed() || notes.size() <= 0 || selectionStart != selectionEnd) {
                        Note note = new Note(NoteType.NEW_LINE);
                        note.repeat = 1;
                        insertNote(selectionStart, selectionEnd, note);
                    } else if (selectionStart < notes.size() && notes.get(selectionStart).type == NoteType.NEW_LINE
                        && notes.get(selectionStart).tempo <= 0) {
                        ++notes.get(selectionStart).repeat;
                        textCacheValid = false;
                        invalidate();
                    } else if (selectionStart > 0 && notes.get(selectionStart - 1).type == NoteType.NEW_LINE) {
                        ++notes.get(selectionStart - 1).repeat;
                        textCacheValid = false;
                        invalidate();
                    } else {
                        Note note = new Note(NoteType.NEW_LINE);
                        note.repeat = 1;
                        insertNote(selectionStart, selectionEnd, note);
                    }
                }
                break;
            case ".":
                insertKey("dot", key, false);
                break;
            case "%":
                insertKey(key, key, true);
                break;
            case "=":
            case "+":
            case "00":
            case "-":
                insertKey(key, key, false);
                break;
            case "÷":
                insertKey("div", key, false);
                break;
            case "×":
                insertKey("mul", key, false);
                break;
            default:
                if (key.length() == 1 && key.charAt(0) >= '0' && key.charAt(0) <= '9') insertKey(key, key, false);
        }
    }

    /**
     * Both ends are clamped to 0 to size and then ordered. For example, (7, 2) with 5 notes
     * becomes 2 to 5. The method also asks for a scroll to the caret and restarts the blink only
     * for a caret.
     */
    public void setSelectionRange(int start, int end) {
        int l = notes.size();
        if (start < 0) start = 0;
        else if (start > l) start = l;
        if (end < 0) end = 0;
        else if (end > l) end = l;

        // Any selection change ends chord matching. moveToKey sets pendingSounds again after
        // calling this.
        if (pendingSounds != null) {
            pendingSounds.clear();
            pendingSounds = null;
        }

        if (start > end) {
            selectionStart = end;
            selectionEnd = start;
        } else {
            selectionStart = start;
            selectionEnd = end;
        }
        scrollToCursor = true;

        removeCallbacks(blinkRunnable);
        if (start == end) {
            cursorHidden = false;
            blinkCount = 0;
            postDelayed(blinkRunnable, 500);
        }
        invalidate();
    }

    /**
     * The given text is kept as the cache, so getText returns it exactly as given until the next
     * edit, not in rebuilt form. Null leaves the list empty, and getText then returns "".
     */
    public void setText(String text) {
        cachedText = text;
        textCacheValid = true;
        notes.clear();
        if (text != null) parseText(text, notes);
        setSelection(0);
        refreshLayout();
    }

    /**
     * An empty with removes every SOUND note whose value is key, passing its tempo on to the
     * following note when that note has none. Otherwise the method renames the value and the sound
     * name of each match.
     */
    public void replaceSound(String key, String with) {
        if (with.length() == 0) {
            int l = notes.size();
            // The index is not advanced after a removal because the next note has moved into slot
            // i.
            for (int i = 0; i < l; ) {
                Note note = notes.get(i);
                if (note.type == NoteType.SOUND && note.value.equals(key)) {
                    --l;
                    notes.remove(i);
                    textCacheValid = false;
                    if (note.tempo > 0 && i < l && notes.get(i).tempo <= 0) notes.get(i).tempo = note.tempo;
                    // As in deleteRange, a tie 1 note left without a tied SOUND note before it
                    // becomes a chord start.
                    if (i < l && notes.get(i).tie == 1 && (i == 0 || notes.get(i - 1).type != NoteType.SOUND || notes.get(i - 1).tie == 0))
                        notes.get(i).tie = 2;
                } else ++i;
            }
            // Only the end is checked. If it lies past the shortened list, the selection collapses
            // to a caret at the end.
            if (selectionEnd > l) setSelection(l);
            refreshLayout();
        } else {
            for (Note note : notes) {
                if (note.type == NoteType.SOUND && note.value.equals(key)) {
                    note.value = with;
                    if (with.length() == 1) {
                        switch (with.charAt(0)) {
                            case '×':
                                note.name = "mul";
                                break;
                            case '÷':
                                note.name = "div";
                                break;
                            case '.':
                                note.name = "dot";
                                break;
                            default:
                                note.name = with;
                        }
                    } else {
                        note.name = with;
                    }
                    textCacheValid = false;
                }
            }
            // Renaming keeps the cell count, so a redraw is enough.
            invalidate();
        }
    }

    /**
     * Sets the tempo to with on each note whose tempo equals the given value. A value outside 50
     * to 1000 returns at once unless it is exactly -1.
     */
    public void replaceTempo(int tempo, int with) {
        if (tempo < 50 || tempo > 1000) {
            if (tempo != -1) return;
        }
        for (Note note : notes) {
            if (note.tempo >= 0 && note.tempo == tempo) {
                note.tempo = with;
                textCacheValid = false;
            }
        }

        invalidate();
    }

    /**
     * Empties the notes, and the cache is left valid so getText returns "".
     */
    public void clear() {
        this.cachedText = null;
        this.textCacheValid = true;
        this.notes.clear();
        setSelection(0);
        refreshLayout();
    }

    /**
     * Returns false while playing or when from is outside the notes. For a later start, it applies
     * the nearest tempo at or before from and moves a start inside a chord back to the chord
     * start. Example: tie 2 at 3 and tie 1 at 4 and 5, with from at 5, scans 4 and then 3, so
     * playback starts at 3.
     */
    public boolean startPlayback(int from) {
        if (MainApplication.instance.isPlaying() || from < 0 || from >= notes.size()) return false;
        // Must be cleared before the thread starts, or the loop would end at once.
        stopRequested = false;
        activity.setEditControlsEnabled(false);
        if (MainApplication.instance.isKeepScreenOn()) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // One Player is reused across runs, and its position is set before its thread starts.
        if (player == null) player = new Player();
        if (from != 0) {
            for (int i = from; i >= 0; --i) {
                if (notes.get(i).tempo > 0) {
                    MainApplication.instance.setPlaySpeedRaw(notes.get(i).tempo);
                    break;
                }
            }
            if (notes.get(from).tie == 1) {
                boolean found = false;
                for (int i = from - 1; !found && i >= 0; --i) {
                    if (notes.get(i).tie == 0) {
                        found = true;
                        from = i + 1;
                    } else if (notes.get(i).tie == 2) {
                        found = true;
                        from = i;
                    }
                }
                if (!found) from = 0;
            }
        }
        player.setIndex(from);
        MainApplication.instance.playThread = new Thread(player);
        MainApplication.instance.playThread.start();
        return true;
    }

    /**
     * Besides storing the callback, this stops playback and interrupts the player's sleep so the
     * end comes promptly. The callback stays stored until a playback run ends.
     */
    public void setOnPlaybackFinished(Runnable runnable) {
        onPlaybackFinished = runnable;
        stopRequested = true;
        if (MainApplication.instance.playThread != null) MainApplication.instance.playThread.interrupt();
    }

    /**
     * Advances the selection to the next sound when the pressed key matches it. Only the first
     * SOUND note at or after selectionEnd is checked, so a wrong key changes nothing. A matched
     * chord is selected whole, and its other members are then consumed one key at a time without
     * moving the selection.
     */
    public void moveToKey(String key) {
        int size = notes.size();
        if (selectionEnd != size) {
            if (pendingSounds != null) {
                // An empty pending set means the chord was completed, so the next key searches
                // past it again.
                if (pendingSounds.isEmpty()) {
                    pendingSounds = null;
                    if (!hasSoundFrom(selectionEnd)) {
                        // Nothing is left to match once the cursor is at the end.
                        scrollToEnd.run();
                        return;
                    }
                } else if(pendingSounds.containsKey(key)) {
                    pendingSounds.remove(key);
                    return;
                }
            }

            // If the selection ends inside a chord, the caret is moved back to the chord start and
            // the search is repeated from there.
            if (notes.get(selectionEnd).tie == 1) {
                for(int i = selectionEnd - 1; i >= 0; --i) {
                    if (notes.get(i).tie == 2) {
                        setSelection(i);
                        break;
                    }
                }

                moveToKey(key);
                return;
            }

            boolean found = false;
            int rs = -1;
            int row;
            HashMap<String, Object> map;
            for (int i = selectionEnd; i < size; ++i) {
                if (notes.get(i).type == NoteType.SOUND) {
                    if (notes.get(i).tie == 2) {
                        map = new HashMap<>();
                        map.put(notes.get(i).value, null);
                        rs = -1;
                        for (int j = i + 1; j < size; ++j) {
                            if (notes.get(j).type == NoteType.SOUND && notes.get(j).tie == 1) {
                                map.put(notes.get(j).value, null);
                            } else {
                                rs = j;
                                break;
                            }
                        }
                        if (rs == -1) rs = size;
                        if (map.containsKey(key)) {
                            setSelectionRange(i, rs);
                            found = true;
                            // keep the row of the next sound visible
                            if (scrollView.getHeight() - getPaddingTop() >= (soundRowHeight << 1) + smallRowHeight && (row = i / columns) < rowCount + 1
                                    || (row = nextSoundIndex(rs) / columns - 1) < rowCount) {
                                if ((rs = scrollView.getScrollY() + scrollView.getHeight() - (soundRowHeight + smallRowHeight) * (row + 1) - getPaddingTop()) < soundRowHeight) {
                                    // setSelectionRange has just set scrollToCursor. It is turned
                                    // off so that onDraw's own caret scroll does not replace this
                                    // one.
                                    scrollToCursor = false;
                                    requestScroll(scrollView.getScrollY() + soundRowHeight - rs);
                                }
                            }
                            // The key just pressed is already matched. The remaining members are
                            // stored only after setSelectionRange has cleared the old set.
                            map.remove(key);
                            if (pendingSounds != null) pendingSounds.clear();
                            pendingSounds = map;
                        }
                        else map.clear();
                    } else if (notes.get(i).value.equals(key)) {
                        setSelectionRange(i, i + 1);
                        found = true;
                        // After the last sound, the caret jumps to the end one second later.
                        if (!hasSoundFrom(i + 1)) postDelayed(scrollToEnd, 1000);
                        if (scrollView.getHeight() - getPaddingTop() >= (soundRowHeight << 1) + smallRowHeight && (row = i / columns) < rowCount + 1
                                || (row = nextSoundIndex(i + 1) / columns - 1) < rowCount) {
                            if ((rs = scrollView.getScrollY() + scrollView.getHeight() - (soundRowHeight + smallRowHeight) * (row + 1) - getPaddingTop()) < soundRowHeight) {
                                scrollToCursor = false;
                                requestScroll(scrollView.getScrollY() + soundRowHeight - rs);
                            }
                        }
                        if (pendingSounds != null) {
                            pendingSounds.clear();
                            pendingSounds = null;
                        }
                    }
                    // The search stops at the first SOUND note whether or not it matched.
                    break;
                }
            }
            // When no sound is left, the caret goes straight to the end and any delayed jump is
            // cancelled.
            if(!found && !hasSoundFrom(selectionEnd)) {
                removeCallbacks(scrollToEnd);
                setSelection(notes.size());
            }
        } else if (selectionStart != size) {
            setSelection(size);
            if (pendingSounds != null) {
                pendingSounds.clear();
                pendingSounds = null;
            }
        }
    }

    /**
     * With a caret, deletes the note before it. With a range, deletes the range. A caret at 0
     * calls deleteRange with equal bounds, which does nothing.
     */
    public void deleteBackward() {
        if (selectionStart == selectionEnd && selectionStart > 0) {
            deleteRange(selectionStart - 1, selectionStart);
        } else {
            deleteRange(selectionStart, selectionEnd);
        }
    }

    /**
     * Accepts the bounds in either order and throws when they leave the list. After removal, a tie
     * 1 note that now follows something other than a tied SOUND becomes a chord start. Example: in
     * the chord 2, 3, 4, deleting the note at 2 leaves 3 at index 2, which becomes tie 2 if the
     * note before it is not tied.
     */
    public void deleteRange(int start, int end) {
        if (start == end) return;
        int s;
        if (start > end) {
            s = end;
            end = start;
        } else s = start;
        if (s < 0 || end > notes.size()) throw new IndexOutOfBoundsException();
        // Each removal shifts the rest left, so slot s is removed end minus s times.
        for (int i = s; i < end; ++i) notes.remove(s);
        if (s < notes.size() && notes.get(s).tie == 1 && (s - 1 < 0 || notes.get(s - 1).type != NoteType.SOUND || notes.get(s - 1).tie == 0))
            notes.get(s).tie = 2;
        textCacheValid = false;
        setSelection(s);
        refreshLayout();
    }

    /**
     * Cycles one SOUND note's tie: a member becomes a new chord start, a chord start becomes
     * single and hands the start to the next member, and a single note joins the preceding chord
     * or else starts a chord. It returns true only when something changed, and only while idle
     * with resources ready.
     */
    public boolean toggleTie(int index) {
        if (!MainApplication.instance.isPlaying() && MainApplication.instance.resourcesReady &&
                index < notes.size() && notes.get(index).type == NoteType.SOUND) {
            textCacheValid = false;
            if (notes.get(index).tie == 1) {
                notes.get(index).tie = 2;
            } else if (notes.get(index).tie == 2) {
                notes.get(index).tie = 0;
                if (index + 1 < notes.size() && notes.get(index + 1).tie == 1) notes.get(index + 1).tie = 2;
            } else if (notes.get(index).tie == 0) {
                if (index > 0 && notes.get(index - 1).tie != 0) {
                    notes.get(index).tie = 1;
                    // A note joining a chord gives its tempo to the chord start if that start has
                    // none, and then loses it, because getText and serialize write no tempo for a
                    // chord member.
                    if (notes.get(index).tempo > 0) {
                        for (int i = index - 1; i >= 0; --i) {
                            if (notes.get(i).tie == 2) {
                                if (notes.get(i).tempo <= 0) notes.get(i).tempo = notes.get(index).tempo;
                                break;
                            }
                        }
                        notes.get(index).tempo = -1;
                    }
                } else notes.get(index).tie = 2;
            }
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Selects the nearest sound before selectionStart. If that sound is tied, the whole chord
     * around it is selected. With no sound before, the caret goes to 0.
     */
    public void moveSelectionLeft() {
        if (selectionStart == 0) {
            if (selectionEnd != 0) setSelection(0);
        } else {
            int i = selectionStart - 1;
            int start = -1;
            int end = -1;
            for(; i >= 0; --i) {
                if (notes.get(i).type == NoteType.SOUND) {
                    if (notes.get(i).tie != 0) {
                        if (notes.get(i).tie == 1) {
                            // walk back to the start of the chord
                            for (int j = i - 1; j >= 0; --j) {
                                if (notes.get(j).type != NoteType.SOUND || notes.get(j).tie == 0) {
                                    start = j + 1;
                                    break;
                                }
                                if (notes.get(j).tie == 2) {
                                    start = j;
                                    break;
                                }
                            }
                        } else {
                            start = i;
                        }
                        int size = notes.size();
                        end = size;
                        // The chord extends over every following tie 1 SOUND note, up to the end
                        // of the list.
                        for (int j = i + 1; j < size; ++j) {
                            if (notes.get(j).type == NoteType.SOUND && notes.get(j).tie == 1) continue;
                            end = j;
                            break;
                        }
                    } else {
                        start = i;
                        end = i + 1;
                    }
                    break;
                }
            }

            if (start >= 0) setSelectionRange(start, end);
            else setSelection(0);
        }
    }

    /**
     * Places a caret before the note, or before the start of its chord, and opens the speed bar
     * with that note's tempo. It returns false for an index outside the notes, so the tap places a
     * caret instead.
     */
    public boolean selectNote(int index) {
        if(index >= 0 && index < notes.size()) {
            if (notes.get(index).tie == 1) {
                boolean found = false;
                int i = index - 1;
                while(!found) {
                    if (notes.get(i).tie == 0) {
                        found = true;
                        ++i;
                    } else if (notes.get(i).tie == 2) {
                        found = true;
                    } else {
                        --i;
                        if (i < 0) {
                            found = true;
                            i = 0;
                        }
                    }
                }
                index = i;
            }
            setSelection(index);
            activity.showSpeedBar(notes.get(index).tempo);
            return true;
        }
        return false;
    }

    /**
     * Only with a caret before an existing note. The value is stored as given, without the 50 to
     * 1000 clamp that parseText applies.
     */
    public boolean setTempo(int tempo) {
        if (selectionStart == selectionEnd && selectionStart < notes.size()) {
            textCacheValid = false;
            notes.get(selectionStart).tempo = tempo;
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Returns false when there is no caret on a note or the note has no tempo, so the caller can
     * tell nothing was cleared.
     */
    public boolean clearTempo() {
        if (selectionStart == selectionEnd && selectionStart < notes.size() && notes.get(selectionStart).tempo > 0) {
            textCacheValid = false;
            notes.get(selectionStart).tempo = -1;
            invalidate();
            return true;
        }

        return false;
    }

    /**
     * Pastes parsed text at the selection and returns 1 without changing anything when the caret
     * sits inside a chord, and 0 otherwise. An empty parse still removes a selected range.
     */
    public int insertPending(String text) {
        if (selectionStart == selectionEnd && selectionStart > 0 && selectionStart < notes.size()
                && notes.get(selectionStart - 1).tie != 0 && notes.get(selectionStart).tie == 1) {
            return 1;
        } else {
            if (selectionStart != selectionEnd) {
                deleteRange(selectionStart, selectionEnd);
            }

            if (pendingNotes == null) pendingNotes = new ArrayList<>();
            if (text != null) parseText(text, pendingNotes);

            if (pendingNotes.size() <= 0) return 0;

            // The note after the paste point gets the nearest earlier tempo, so tempos from the
            // pasted text do not change the speed of the notes that follow.
            if (selectionStart < notes.size() && notes.get(selectionStart).tempo <= 0) {
                for (int i = selectionStart - 1; i >= 0; --i) {
                    if (notes.get(i).tempo > 0) {
                        notes.get(selectionStart).tempo = notes.get(i).tempo;
                        break;
                    }
                }
            }

            notes.addAll(selectionStart, pendingNotes);
            // selectionStart is read before setSelection changes it, so the caret lands right
            // after the pasted notes.
            setSelection(selectionStart + pendingNotes.size());

            pendingNotes.clear();
            refreshLayout();
            textCacheValid = false;
        }
        return 0;
    }

    public int getLength() {
        return notes.size();
    }

    public int getSelectionStart() {
        return selectionStart;
    }

    public int getSelectionEnd() {
        return selectionEnd;
    }

    /**
     * Rebuilds the text in the form parseText reads: "<n>" before a note with a tempo, brackets
     * around chords, "(00)" for the double zero, and repeat copies of each space or line break.
     * Example: 1 with tempo 120, a chord 2 3, and a space run of 2 give "<120>1[23]  ".
     */
    public String getText() {
        if (textCacheValid) return cachedText == null ? "" : cachedText;

        StringBuilder stringBuilder = new StringBuilder();

        boolean inChord = false;
        for (Note note : notes) {
            if (note.type == NoteType.SOUND) {
                if (!inChord) {
                    if (note.tempo > 0) {
                        stringBuilder.append('<');
                        stringBuilder.append(note.tempo);
                        stringBuilder.append('>');
                    }
                    if (note.tie != 0) {
                        stringBuilder.append('[');
                        inChord = true;
                    }
                } else if (note.tie == 0) {
                    if (note.tempo > 0) {
                        stringBuilder.append("]<");
                        stringBuilder.append(note.tempo);
                        stringBuilder.append('>');
                    } else stringBuilder.append(']');
                    inChord = false;
                } else if (note.tie == 2) {
                    if (note.tempo > 0) {
                        stringBuilder.append("]<");
                        stringBuilder.append(note.tempo);
                        stringBuilder.append(">[");
                    } else stringBuilder.append("][");
                }
                if (note.value.equals("00")) stringBuilder.append('(').append(note.value).append(')');
                else stringBuilder.append(note.value);
            } else {
                char separator;
                if (note.type == NoteType.SPACE) {
                    separator = ' ';
                } else {
                    separator = '\n';
                }
                // A space or line break always closes an open chord first.
                if (inChord) {
                    inChord = false;
                    stringBuilder.append(']');
                }
                if (note.tempo > 0) {
                    stringBuilder.append('<').append(note.tempo).append('>');
                }
                for (int j = 0; j < note.repeat; ++j) {
                    stringBuilder.append(separator);
                }
            }
        }

        // Closes a chord that runs to the last note.
        if (inChord) stringBuilder.append(']');

        cachedText = stringBuilder.toString();
        textCacheValid = true;
        return cachedText;
    }

    /**
     * Builds the same text as getText but with options: tempo tags only with writeTempo, '_' for
     * spaces when asked (parseText also reads it as a space), spaces and line breaks left out when
     * their emit flag is off, and a run written as one character when its merge flag is on. An
     * empty list gives "" with no trailer.
     */
    public String serialize(boolean emitSpace, boolean underscore, boolean mergeSpace, boolean emitLf, boolean mergeLf, boolean writeTempo) {
        if (notes.size() == 0) return "";

        StringBuilder stringBuilder = new StringBuilder();
        char spaceChar = underscore ? '_' : ' ';

        boolean inChord = false;
        for (Note note : notes) {
            if (note.type == NoteType.SOUND) {
                if (!inChord) {
                    if (writeTempo && note.tempo > 0) {
                        stringBuilder.append('<');
                        stringBuilder.append(note.tempo);
                        stringBuilder.append('>');
                    }
                    if (note.tie != 0) {
                        stringBuilder.append('[');
                        inChord = true;
                    }
                } else if (note.tie == 0) {
                    if (writeTempo && note.tempo > 0) {
                        stringBuilder.append("]<");
                        stringBuilder.append(note.tempo);
                        stringBuilder.append('>');
                    } else stringBuilder.append(']');
                    inChord = false;
                } else if (note.tie == 2) {
                    if (writeTempo && note.tempo > 0) {
                        stringBuilder.append("]<");
                        stringBuilder.append(note.tempo);
                        stringBuilder.append(">[");
                    } else {
                        stringBuilder.append("][");
                    }
                }
                if (note.value.equals("00")) stringBuilder.append('(').append(note.value).append(')');
                else stringBuilder.append(note.value);
            } else {
                boolean merge;
                boolean emit;
                char c;
                if (note.type == NoteType.SPACE) {
                    c = spaceChar;
                    merge = mergeSpace;
                    emit = emitSpace;
                } else {
                    c = '\n';
                    merge = mergeLf;
                    emit = emitLf;
                }
                if (inChord) {
                    inChord = false;
                    stringBuilder.append(']');
                }
                if (writeTempo && note.tempo > 0) {
                    stringBuilder.append('<');
                    stringBuilder.append(note.tempo);
                    stringBuilder.append('>');
                }
                if (emit) {
                    if (!merge) {
                        for (int j = 0; j < note.repeat; ++j) {
                            stringBuilder.append(c);
                        }
                    } else {
                        // Merging also collapses separate runs that touch in the output. A tempo
                        // tag between them keeps both runs.
                        if (stringBuilder.length() == 0 || stringBuilder.charAt(stringBuilder.length() - 1) != c) {
                            stringBuilder.append(c);
                        }
                    }
                }
            }
        }

        if (inChord) stringBuilder.append(']');

        // A fixed trailer line is added to every non-empty result.
        stringBuilder.append("\n来自Musicalculator");
        return stringBuilder.toString();
    }

    /**
     * First carries out pending scrolls, then draws only the visible rows. Each row has a tinted
     * tempo strip under its sound band. A range is shaded, and a caret is a 2 dp bar. Sounds are
     * centred in their cells, two-character values at half width; members get one bar and chord
     * starts a second.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (scrollToCursor) {
            if (columns > 0) {
                int row = selectionStart / columns;
                // Above the viewport, the row's top is scrolled into view. Below it, the row's
                // bottom is aligned with the viewport bottom. Example: row height 100, row 5,
                // scrollY 700 gives a target of 500.
                if ((soundRowHeight + smallRowHeight) * row < scrollView.getScrollY()) {
                    requestScroll((soundRowHeight + smallRowHeight) * row);
                } else if ((soundRowHeight + smallRowHeight) * (row + 1) + getPaddingTop() > scrollView.getScrollY() + scrollView.getHeight()) {
                    requestScroll((soundRowHeight + smallRowHeight) * (row + 1) + getPaddingTop() - scrollView.getHeight());
                }
            }
            scrollToCursor = false;
        }

        if (scrollRequested) {
            scrollView.smoothScrollTo(0, scrollTarget);
            scrollRequested = false;
        }

        super.onDraw(canvas);

        if (columns == 0) return;

        canvas.save();

        canvas.translate(0, getPaddingTop());
        // The canvas is shifted by the padding, so scrollY is turned into the same shifted
        // coordinates before the first and last visible rows are worked out.
        final int scrollY = scrollView.getScrollY() - getPaddingTop();
        final int rowHeight = soundRowHeight + smallRowHeight;
        int start = Math.max(0, scrollY / rowHeight);
        final int end = Math.min(rowCount - 1, (scrollY + scrollView.getHeight()) / rowHeight);

        final int startIndex = start * columns;
        final int endIndex = Math.min((end + 1) * columns, notes.size());
        for (int i = start; i <= end; ++i) {
            canvas.drawRect(0, i * rowHeight + soundRowHeight, getWidth(), (i + 1) * rowHeight, cellPaint);
        }

        for (int i = 1; i < columns; ++i) {
            canvas.drawLine(columnWidth * i, Math.max(scrollY, 0), columnWidth * i, scrollView.getHeight() + scrollY, gridPaint);
        }

        int rangeStart = Math.max(selectionStart, startIndex);
        int rangeEnd = Math.min(selectionEnd, endIndex);
        if (rangeStart != rangeEnd) {
            cursorPaint.setAlpha(127);
            for (int i = rangeStart; i < rangeEnd; ++i) {
                canvas.drawRect(columnWidth * (i % columns), i / columns * rowHeight,
                        (i % columns + 1) * columnWidth, i / columns * rowHeight + soundRowHeight, cursorPaint);
            }
        } else if (selectionStart == selectionEnd && !cursorHidden) {
            // endIndex is included so that a caret after the last visible note is still drawn.
            if (selectionStart >= startIndex && selectionStart <= endIndex) {
                cursorPaint.setAlpha(255);
                canvas.drawRect(columnWidth * (selectionStart % columns), selectionStart / columns * rowHeight,
                        columnWidth * (selectionStart % columns) + 2 * density, selectionStart / columns * rowHeight + soundRowHeight, cursorPaint);
            }
        }

        Note note;
        int x = 0;
        // x is the column and start is reused as the current row, so every position comes from
        // those two and not from i.
        for (int i = startIndex; i < endIndex; ++i) {
            note = notes.get(i);
            switch (note.type) {
                case NEW_LINE:
                    // The shifts bind after the sums, so the text is centred horizontally in the
                    // cell and its baseline sits halfway down the band plus half the text height.
                    // For example, a band of 80 with text height 40 puts the baseline at 60.
                    canvas.drawText("↙", x * columnWidth + (columnWidth - (int) smallTextPaint.measureText("↙") >> 1), start * rowHeight + (soundRowHeight + smallTextHeight >> 1), smallTextPaint);
                    if (note.repeat > 1) {
                        canvas.drawText("x" + note.repeat, (x + 1) * columnWidth - (int) smallTextPaint.measureText("x" + note.repeat) - 2 * density, start * rowHeight + soundRowHeight - 2 * density, smallTextPaint);
                    }
                    break;
                case SOUND:
                    if (note.value.length() == 1)
                        canvas.drawText(note.value, columnWidth * x + (columnWidth - (int) textPaint.measureText(note.value) >> 1), start * rowHeight + (soundRowHeight + textHeight >> 1), textPaint);
                    else if (note.value.length() == 2) {
                        // The paint is shared, so the half-width scale is reset right after
                        // drawing.
                        textPaint.setTextScaleX(0.5f);
                        canvas.drawText(note.value, columnWidth * x + (columnWidth - (int) textPaint.measureText(note.value) >> 1), start * rowHeight + (soundRowHeight + textHeight >> 1), textPaint);
                        textPaint.setTextScaleX(1);
                    }
                    if (note.tie != 0) {
                        canvas.drawRect(x * columnWidth, start * rowHeight + soundRowHeight - 6 * density, (x + 1) * columnWidth, start * rowHeight + soundRowHeight - 4 * density, textPaint);
                        if (note.tie == 2)
                            canvas.drawRect(x * columnWidth, start * rowHeight + soundRowHeight - 2 * density, (x + 1) * columnWidth, start * rowHeight + soundRowHeight, textPaint);
                    }
                    break;
                case SPACE:
                    if (note.repeat > 1) {
                        canvas.drawText("x" + note.repeat, (x + 1) * columnWidth - (int) smallTextPaint.measureText("x" + note.repeat) - 2 * density, start * rowHeight + soundRowHeight - 2 * density, smallTextPaint);
                    }
                    break;
            }
            if (note.tempo > 0) {
                // The tempo number is centred vertically in the strip below the note.
                canvas.drawText(note.tempo + "", columnWidth * x + 2 * density, (start + 1) * rowHeight - (smallRowHeight - smallTextHeight >> 1), smallTextPaint);
            }
            if (++x >= columns) {
                x = 0;
                ++start;
                // Stops once the last visible row is done.
                if (start > end) break;
            }
        }

        canvas.restore();
    }

    /**
     * A cell is as wide as "0" plus 8 dp, with at least one column, and the columns are then
     * widened to share the full width. Example: a width of 1080 with cells of 100 gives 10 columns
     * of 108. The row count always has one row more than the full rows.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // A zero width means nothing can be laid out, so columns stays at its last value.
        if (w == 0) {
            setMeasuredDimension(0, 0);
        } else {
            columnWidth = (int) (textPaint.measureText("0") + 8 * density);
            columns = w / columnWidth;
            if (columns == 0) columns = 1;
            columnWidth = w / columns;
            rowCount = notes.size() / columns + 1;
            setMeasuredDimension(w, rowCount * (soundRowHeight + smallRowHeight) + getPaddingTop());
        }
    }

    /**
     * A tap counts only when down and up land on the same cell. A tap on a tempo strip selects
     * that note; otherwise the caret goes before or after the cell depending on which half was
     * hit, and playback jumps there when that is allowed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (columns <= 0) return false;
        int col = (int) (event.getX() / columnWidth);
        int row = (int) ((event.getY() - getPaddingTop()) / (soundRowHeight + smallRowHeight));

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownIndex = col + row * columns;
                break;
            case MotionEvent.ACTION_UP:
                int index = row * columns + col;
                if (touchDownIndex == index) {
                    boolean placeCursor = true;
                    if (MainApplication.instance.resourcesReady && !MainApplication.instance.isPlaying()) {
                        // a tap on the tempo strip below a note selects that note
                        if (event.getY() + smallRowHeight > (row + 1) * (soundRowHeight + smallRowHeight) + getPaddingTop()) {
                            placeCursor = !selectNote(touchDownIndex);
                        }
                    }
                    if (placeCursor) {
                        // Example: columnWidth 108 in column 2 puts the split at 270.
                        if (event.getX() < col * columnWidth + (columnWidth >> 1)) {
                            index = touchDownIndex;
                        } else {
                            index = touchDownIndex + 1;
                        }
                        if (index > notes.size()) index = notes.size();
                        setSelection(index);
                        activity.hideSpeedBar();
                        if (MainApplication.instance.isPlaying()) {
                            if (MainApplication.instance.isPlayControllable()) {
                                if (player != null) player.setIndex(index);
                            }
                        }
                    }
                }
                break;
        }
        // The framework still sees the event so it can detect a long click, and returning true
        // keeps the following events of the gesture coming to this view.
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        scrollView = null;
    }

    /**
     * Must be set before the first draw or the first moveToKey, since both read it without a null
     * check.
     */
    public void setEditorScrollView(EditorScrollView scrollView) {
        this.scrollView = scrollView;
    }

    public void setSelection(int index) {
        setSelectionRange(index, index);
    }

    /**
     * Drops the notes and the activity, so any later call that reaches activity can no longer run.
     */
    public void release() {
        notes.clear();
        activity = null;
        player = null;
    }
}
