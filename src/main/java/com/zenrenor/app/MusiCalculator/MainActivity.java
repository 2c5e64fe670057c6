/*
 * Runs the main screen, where one keyboard feeds either a music-book editor or a calculator
 * display, and manages the books, playback, sound sets and a side drawer. onAppReady builds every
 * view and then starts a thread that waits for the application's loader. That thread fills the
 * editor on the UI thread and only then marks resources ready, which is the gate saveBook checks
 * before it writes. Book operations share the application's current book, so the editor text is
 * saved into it before anything switches, exports or shares it. Slow work such as listing files,
 * generating the wave set and network calls runs on plain threads and posts results back with
 * runOnUiThread.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenrenor.app.MusiCalculator.OnlineApi.WebService;
import com.zenrenor.app.MusiCalculator.book.Book;
import com.zenrenor.app.MusiCalculator.util.StringFilter;
import com.zenrenor.app.MusiCalculator.util.WaveGenerator;
import com.zenrenor.app.MusiCalculator.widget.CalculatorEditText;
import com.zenrenor.app.MusiCalculator.widget.EditorScrollView;
import com.zenrenor.app.MusiCalculator.widget.Keyboard;
import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;
import com.zenrenor.app.MusiCalculator.widget.SingleFocusRecyclerView;
import com.zenrenor.app.MusiCalculator.widget.SoundTypeView;
import com.zenrenor.app.MusiCalculator.widget.SpeedBar;
import com.zenrenor.app.MusiCalculator.widget.ToolbarScrollView;
import com.zenrenor.support.adapter.StringAdapter;
import com.zenrenor.support.app.ActionBar;
import com.zenrenor.support.app.ActionBarMenuItem2;
import com.zenrenor.support.app.CardMenuItem;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.MaterialDialog;
import com.zenrenor.support.app.MaterialMenu;
import com.zenrenor.support.app.Overflow;
import com.zenrenor.support.io.FileUtils;
import com.zenrenor.support.util.DensityUtils;
import com.zenrenor.support.view.LabelButton;
import com.zenrenor.support.view.PressView;
import com.zenrenor.support.widget.MaterialButton;
import com.zenrenor.support.widget.MaterialEditText;
import com.zenrenor.support.widget.MaterialSpinner;
import com.zenrenor.support.widget.MaterialSwitch;
import com.zenrenor.support.widget.SlidePanel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The main screen: the editor or the calculator display above, the toolbar and the keyboard below,
 * the books and the playback controls in the action bar, and a drawer for the other screens.
 */
public class MainActivity extends LaunchActivity {
    private MusicBookEditor editor;
    private Keyboard keyboard;
    private CalculatorEditText calculatorEditText;
    private View editorScrollView, calculatorScrollView;
    private SpeedBar speedBar;
    private ToolbarScrollView toolbar;
    private SlidePanel panel;
    private SoundTypeView soundTypeView;
    /**
     * calculatorMode picks where keys go, followMode makes keys move the cursor instead of typing,
     * and stopPressed is set by the stop button and read once by getCursorAfterPlayback.
     */
    private boolean calculatorMode, followMode, stopPressed;
    /**
     * Text offset where the last playback began; getCursorAfterPlayback returns it when the cursor
     * should go back to the start.
     */
    private int playStart;
    /**
     * Wave settings the stored wave set was made with, recorded by prepareWaveSet and compared by
     * remakeWaveSet to decide whether a rebuild is needed.
     */
    private int waveForm, waveFadingSpeed;

    /**
     * Posted by lockDrawer with a delay, so the drawer can open again only after typing has
     * paused.
     */
    private final Runnable unlockDrawer = new Runnable() {
        @Override
        public void run() {
            panel.setCanShow(true);
        }
    };

    @Override
    protected void onAppReady(Bundle savedState) {
        setContentView(R.layout.main_layout);
        // The editor scroll view is handed the editor, and the calculator's edit text is created
        // in code and added to its scroll view; setCalculatorMode later shows one of the two.
        editor = (MusicBookEditor) findViewById(R.id.editor);
        editorScrollView = findViewById(R.id.editor_scroll);
        ((EditorScrollView) editorScrollView).setEditor(editor);
        calculatorScrollView = findViewById(R.id.calculator_scroll);
        calculatorEditText = new CalculatorEditText(this);
        ((ScrollView) calculatorScrollView).addView(calculatorEditText);
        speedBar = (SpeedBar) findViewById(R.id.speed_bar);
        // Hidden at start; showSpeedBar and hideSpeedBar toggle it while the editor drives
        // playback.
        speedBar.setVisibility(View.GONE);
        speedBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag has set the play speed by now; the note takes it when the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    editor.setTempo(MainApplication.instance.playSpeed);
                // Returning false leaves the event to the bar's own touch handling, so dragging
                // still moves it.
                return false;
            }
        });

        toolbar = new ToolbarScrollView(this);
        ((ViewGroup) findViewById(R.id.toolbar_container)).addView(toolbar);
        // Toolbar icons feed the editor only, whichever mode is on, so spaces and line breaks
        // never reach the calculator.
        toolbar.addIcon(R.mipmap.ic_space, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.inputKey(" ");
            }
        });
        toolbar.addIcon(R.mipmap.ic_line_break, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.inputKey("\n");
            }
        });
        toolbar.addIcon(R.mipmap.ic_select_previous, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.moveSelectionLeft();
            }
        });
        toolbar.addIcon(R.mipmap.ic_clear_tempo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editor.clearTempo();
            }
        });

        keyboard = (Keyboard) findViewById(R.id.keyboard);
        keyboard.setupKeys(new PressView.OnPressedListener() {
            @Override
            public void onPressed(View view) {
                // The key acts on press rather than on release, so sound and input follow the
                // finger without waiting for the lift.
                onKey(((MaterialButton) view).getText());
            }

            @Override
            public void onReleased(View view) {
            }
        }, null, MainApplication.instance.keyScale, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete key sends a backspace character to the calculator but the "←" key
                // text to the editor, and both lock the drawer as other keys do.
                if (calculatorMode) calculatorEditText.inputText("\b");
                else editor.inputKey("←");
                lockDrawer();
            }
        }, null);

        final ActionBar actionBar = getMaterialActionBar();
        Overflow overflow = new Overflow(this);
        CardMenuPopup menu = new CardMenuPopup(this);
        menu.addItemFromResource(R.string.follow_along, 0);
        menu.addItemFromResource(R.string.new_book, 1);
        menu.addItemFromResource(R.string.rename_book, 2);
        menu.addItemFromResource(R.string.delete_book, 3);
        menu.addItemFromResource(R.string.export_book, 4);
        menu.addItemFromResource(R.string.import_book, 5);
        menu.addItemFromResource(R.string.copy, 6);
        menu.addItemFromResource(R.string.copy_settings, 7);
        menu.addItemFromResource(R.string.paste, 8);
        menu.addItemFromResource(R.string.replace_sound, 9);
        menu.addItemFromResource(R.string.replace_tempo, 10);
        menu.addItemFromResource(R.string.share, 11);
        menu.setOnItemClickListener(new CardMenuPopup.OnItemClickListener() {
            @Override
            public void onItemClick(int id, CardMenuPopup menu, CardMenuItem itemView) {
                // Ids are the numbers given to addItemFromResource above. Sound and tempo replace
                // share one dialog, with id 10 selecting tempo.
                switch (id) {
                    case 0:
                        // Follow-along only flips a flag, and onKey reads it on every key press.
                        followMode = !followMode;
                        MainApplication.instance.showToast(followMode ? R.string.follow_along_on : R.string.follow_along_off, Toast.LENGTH_SHORT);
                        break;
                    case 1:
                        showBookNameDialog(false);
                        break;
                    case 2:
                        showBookNameDialog(true);
                        break;
                    case 3:
                        showDeleteBookDialog();
                        break;
                    case 4:
                        exportBook();
                        break;
                    case 5:
                        showImportDialog();
                        break;
                    case 6:
                        copyBook();
                        break;
                    case 7:
                        showCopySettings();
                        break;
                    case 8:
                        paste();
                        break;
                    case 9:
                    case 10:
                        showReplaceDialog(id == 10);
                        break;
                    case 11:
                        shareBook();
                        break;
                }
            }
        });
        overflow.setMenu(menu);
        actionBar.setMenuItem(0, overflow);
        actionBar.addMenuItem(1, R.mipmap.ic_play_arrow_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While playing, this button passes null to the editor's setOnPlaybackFinished, as
                // the stop button does, but leaves stopPressed false, so the cursor rule in
                // getCursorAfterPlayback treats it as a pause.
                if (MainApplication.instance.isPlaying()) editor.setOnPlaybackFinished(null);
                else {
                    // Starts from the cursor when play-at-point is set, else from offset 0. For
                    // example, with the cursor at 42 and the setting on, playback begins at 42 and
                    // playStart keeps 42.
                    playStart = MainApplication.instance.isPlayAtPoint() ? editor.getSelectionStart() : 0;
                    // Icons change only when the editor reports that playback started, so a failed
                    // start leaves the play icon and a hidden stop button.
                    if (editor.startPlayback(playStart)) {
                        actionBar.getMenuItem(1).setIcon(R.mipmap.ic_pause_white);
                        actionBar.showMenuItem(2, false);
                    }
                }
            }
        });
        actionBar.addMenuItem(2, R.mipmap.ic_stop_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before playback ends so getCursorAfterPlayback, called when it finishes,
                // sends the cursor back to playStart.
                stopPressed = true;
                editor.setOnPlaybackFinished(null);
            }
        });
        // The stop button stays hidden until playback starts.
        actionBar.hideMenuItem(2, true);
        actionBar.addSwitch(getString(R.string.calculator), MainApplication.instance.isCalculatorByDefault(), new MaterialSwitch.OnSwitchStateChangedListener() {
            @Override
            public void onSwitchStateChanged(MaterialSwitch switchView, boolean isOn) {
                setCalculatorMode(isOn);
            }
        });
        // Applies the saved default directly, since the switch was created with the same value and
        // no change event fires for it.
        setCalculatorMode(MainApplication.instance.isCalculatorByDefault());

        panel = SlidePanel.create(this, 1, R.layout.dl_main);
        // Theme type 1 gets a white drawer and any other theme gets the fixed colour.
        panel.setBackgroundColor(getThemeType() == 1 ? Color.WHITE : 0xFF333333);
        soundTypeView = (SoundTypeView) panel.getLayout().findViewById(R.id.sound_type);
        soundTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoundSets();
            }
        });
        MaterialMenu navigationMenu = (MaterialMenu) panel.getLayout().findViewById(R.id.navigation_menu);
        // Only theme type -1 tints the drawer icons with the primary text colour.
        if (getThemeType() == -1) navigationMenu.setIconTint(true, getPrimaryTextColor());
        navigationMenu.addItem(new ActionBarMenuItem2(this, R.mipmap.ic_settings_grey600, R.string.settings, 0));
        navigationMenu.addItem(new ActionBarMenuItem2(this, R.mipmap.ic_queue_music_grey600, R.string.online_content, 1));
        navigationMenu.addItem(new ActionBarMenuItem2(this, R.mipmap.ic_phone_android_grey600, R.string.theme_colour, 2));
        navigationMenu.addItem(new ActionBarMenuItem2(this, R.mipmap.ic_error_grey600, R.string.thanks, 3));
        navigationMenu.setDrawerController(panel);
        navigationMenu.setOnMenuItemSelectedListener(new MaterialMenu.OnMenuItemSelectedListener() {
            @Override
            public boolean onItemSelected(MaterialMenu menuView, ActionBarMenuItem2 item) {
                switch (item.getItemId()) {
                    case 0:
                        // Request codes 0 and 1 both end in onActivityResult, which reads only the
                        // result intent's extras and not the code.
                        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 0);
                        break;
                    case 1:
                        startActivityForResult(new Intent(MainActivity.this, OnlineContentActivity.class), 1);
                        break;
                    case 2:
                        showColorGroups();
                        break;
                    case 3:
                        showDonators();
                        break;
                }
                // Returns false for every item, including the dialog and popup items.
                return false;
            }
        });
        actionBar.setNavigation(panel);
        soundTypeView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the drawer header toggles the experimental settings, and
                // returning true keeps it from also counting as a click.
                toggleExperimental();
                return true;
            }
        });

        // Books, settings and sounds are read by the application's loader; the editor takes input
        // only once they are there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 50 ms until the application has started and is not loading. An
                // interrupt is only printed and the wait goes on.
                while (!MainApplication.instance.started || MainApplication.instance.loading) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // With no stored identity a random UUID is saved, and a stored one is passed to
                // checkUuid instead.
                UUID uuid = MainApplication.instance.loadUuid();
                if (uuid == null) MainApplication.instance.saveUuid(UUID.randomUUID());
                else MainApplication.instance.checkUuid(uuid);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing current book leaves the editor empty, but showBooks below
                        // still reads the current book's name.
                        Book book = MainApplication.instance.getCurrentBook();
                        if (book != null) {
                            editor.setText(book.toString());
                            editor.setSelection(book.position);
                        }
                        soundTypeView.setType(MainApplication.instance.soundType);
                        soundTypeView.setBackgroundType(MainApplication.instance.getThemeBackgroundFile());
                        showBooks();
                        // Marked ready only after the editor holds the book's text, because
                        // saveBook skips its write until then and would otherwise store the empty
                        // editor over the book.
                        MainApplication.instance.setResourcesReady(true);
                        showStartNotices();
                    }
                });
                // Runs after the UI work is posted, on this thread, so wave generation and network
                // calls do not delay the editor. The order among these three is kept by this
                // thread.
                prepareWaveSet();
                notifyUnreadMessages();
                fetchThemePicture();
            }
        }).start();
    }

    private void onKey(String key) {
        // While playing, every key goes to the editor, which sounds it and records nothing; with
        // keys shown pressed, playback's own presses come here and sound that way.
        if (MainApplication.instance.isPlaying()) editor.inputKey(key);
        else if (calculatorMode) {
            // In calculator mode a key is typed into the display and also sounded unless the
            // calculator is set silent.
            calculatorEditText.inputText(key);
            if (!MainApplication.instance.isCalculatorSilent()) playKey(key);
        } else if (followMode) {
            playKey(key);
            // Follow mode sounds the key and moves the editor's cursor to it, so the book is left
            // unchanged.
            editor.moveToKey(key);
        } else editor.inputKey(key);
        lockDrawer();
    }

    /**
     * Plays a key's sound without recording it; keys without a sound stay silent.
     */
    private void playKey(String key) {
        // Key texts are turned into sound ids: "×" plays "mul", "÷" plays "div" and "." plays
        // "dot", while a key such as "7" plays id "7" if that sound exists.
        String id = key.equals("×") ? "mul" : key.equals("÷") ? "div" : key.equals(".") ? "dot" : key;
        if (MainApplication.instance.soundIds.containsKey(id)) MainApplication.instance.playSound(id, 1, 1, 1, 0);
    }

    private void lockDrawer() {
        // A lock time of 0 or less turns locking off. Otherwise each key removes the pending
        // unlock and posts a new one, so with 1000 ms and keys at 0 and 600 ms the drawer opens
        // again at 1600 ms.
        if (MainApplication.instance.getDrawerLockTime() > 0) {
            panel.setCanShow(false);
            panel.removeCallbacks(unlockDrawer);
            panel.postDelayed(unlockDrawer, MainApplication.instance.getDrawerLockTime());
        }
    }

    private void setCalculatorMode(boolean on) {
        // Only visibility changes, so both the editor and the calculator keep their text while
        // hidden.
        calculatorMode = on;
        editorScrollView.setVisibility(on ? View.GONE : View.VISIBLE);
        calculatorScrollView.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the editor's text and cursor into the current book and has the application rewrite
     * it. Checking editor for null covers a pause before onAppReady has run.
     */
    private void saveBook() {
        Book book = MainApplication.instance.getCurrentBook();
        if (editor != null && book != null && MainApplication.instance.isResourcesReady()) {
            book.setContentAt(editor.getText(), editor.getSelectionStart());
            MainApplication.instance.refreshBook(book.getBookName());
        }
    }

    /**
     * Lists the books in the title spinner with the open one selected. Choosing another saves the
     * open one and shows the chosen one, loading it first when it is still a placeholder.
     */
    private void showBooks() {
        // The names are copied into an array when this runs, and the adapter serves that array by
        // position with the position as the id.
        final String[] names = MainApplication.instance.getBookNames().toArray(new String[0]);
        getMaterialActionBar().setTitleAdapter(new MaterialSpinner.SpinnerAdapter() {
            @Override
            public String getItem(int position) {
                return names[position];
            }

            @Override
            public int getCount() {
                return names.length;
            }

            @Override
            public int getId(int position) {
                return position;
            }
        }, MainApplication.instance.getCurrentBook().getBookName(), new MaterialSpinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(String text, CardMenuItem item) {
                openBook(text);
            }
        });
    }

    private void openBook(String name) {
        // Saves first so the open book keeps its edits. If the current book switched before the
        // save, the old book's text would be written into the chosen one.
        saveBook();
        Book book = MainApplication.instance.getBook(name);
        MainApplication.instance.setCurrentBook(name);
        editor.setText(book.toString());
        editor.setSelection(book.position);
        // Stored under "current_book" so the same book opens on the next start.
        MainApplication.instance.getPrefs().edit().putString("current_book", name).apply();
    }

    /**
     * Asks for the name of a new book, or the new name of the open one. An empty name or one
     * that a book has already keeps the dialog open.
     */
    private void showBookNameDialog(final boolean rename) {
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setHeading(rename ? R.string.rename_book : R.string.new_book);
        dialog.setCustomLayout(R.layout.dialog_book_name);
        final EditText nameText = (EditText) dialog.findViewById(R.id.book_name);
        if (rename) nameText.setText(MainApplication.instance.getCurrentBook().getBookName());
        dialog.setPositiveButton(R.string.operation_ok, new MaterialDialog.OnButtonClickListener() {
            @Override
            public boolean onButtonClick(View buttonView) {
                // The name is checked for being empty before any lookup. A rename to the book's
                // own name is refused as taken too, since hasBook finds the current book.
                String name = nameText.getText().toString();
                if (name.length() == 0) {
                    MainApplication.instance.showToast(R.string.err_book_name_empty, Toast.LENGTH_SHORT);
                    return false;
                }
                if (MainApplication.instance.hasBook(name)) {
                    MainApplication.instance.showToast(R.string.err_book_exists, Toast.LENGTH_SHORT);
                    return false;
                }
                if (rename) renameBook(name);
                else {
                    // A new book is created empty, named, and handed to openNewBook, which
                    // registers it before the spinner is told of it.
                    Book book = Book.create(MainActivity.this);
                    book.setBookName(name);
                    openNewBook(name, book);
                }
                return true;
            }
        }, true);
        dialog.setNegativeButton(R.string.operation_cancel, null, false);
        dialog.show();
    }

    /**
     * Puts a book into the spinner and opens it.
     */
    private void openNewBook(String name, Book book) {
        // Registered first so a lookup of the name from the spinner's selection finds the book.
        MainApplication.instance.addBook(name, book);
        getMaterialActionBar().setSubtitle(name);
        getMaterialActionBar().setTitleOption(name);
    }

    /**
     * The private copy follows the name when the book is saved; an export is renamed with it.
     */
    private void renameBook(String name) {
        Book book = MainApplication.instance.getCurrentBook();
        String oldName = book.getBookName();
        // The map key changes with the name: the book is removed under the old name and added back
        // under the new one. For example, "Song" becomes "Tune" and the export "Song.txt" becomes
        // "Tune.txt".
        MainApplication.instance.removeBook(oldName);
        book.setBookName(name);
        MainApplication.instance.addBook(name, book);
        MainApplication.instance.getStorage().renameMusicBook(oldName + ".txt", name + ".txt");
        getMaterialActionBar().setTitleTexts(oldName, name);
        // Saved after the rename, so refreshBook writes it under the new name, and the preference
        // then points at that name.
        saveBook();
        MainApplication.instance.getPrefs().edit().putString("current_book", name).apply();
    }

    private void showDeleteBookDialog() {
        String name = MainApplication.instance.getCurrentBook().getBookName();
        MaterialDialog dialog = new MaterialDialog(this);
        dialog.setHeading(name);
        dialog.setMessage(getString(R.string.confirm_delete, name));
        dialog.setPositiveButton(R.string.operation_delete, new MaterialDialog.OnButtonClickListener() {
            @Override
            public boolean onButtonClick(View buttonView) {
                deleteBook();
                return true;
            }
        }, true);
        dialog.setNegativeButton(R.string.operation_cancel, null, false);
        dialog.show();
    }

    /**
     * Deletes the open book's private copy and export and opens the spinner's next book. The
     * default book comes back, empty, as loadBooks makes it.
     */
    private void deleteBook() {
        // The private copy goes through deleteBook and the export through storage, both by the
        // same name plus ".txt".
        Book book = MainApplication.instance.getCurrentBook();
        String name = book.getBookName();
        book.deleteBook();
        MainApplication.instance.getStorage().deleteMusicBook(name + ".txt");
        MainApplication.instance.removeBook(name);
        // The default book is named by the app name. When it was the deleted one, or is missing
        // for any reason, an empty one marked persisted is added back before the title changes, so
        // a book is always left to open.
        String defaultName = getString(R.string.app_name);
        boolean addDefault = !MainApplication.instance.hasBook(defaultName);
        if (addDefault) {
            Book defaultBook = Book.create(this);
            defaultBook.setBookName(defaultName);
            defaultBook.persisted = true;
            MainApplication.instance.addBook(defaultName, defaultBook);
        }
        // Removing the selected title selects the first one left, which opens it.
        String next = getMaterialActionBar().selectTitle(name);
        if (addDefault) {
            getMaterialActionBar().setSubtitle(defaultName);
            // When selectTitle returns an empty name, no title was left to select, so the new
            // default is added as the spinner's only option.
            if (next.length() == 0) getMaterialActionBar().setTitleOption(defaultName);
        }
    }

    private void exportBook() {
        // Saves first so the export holds the editor's latest text.
        saveBook();
        Book book = MainApplication.instance.getCurrentBook();
        String path = book.saveToFile();
        // Rewrites the private copy with the saved mark.
        MainApplication.instance.refreshBook(book.getBookName());
        // A non-null path means a file was written. With no path, saved shows the export already
        // held this text, and otherwise the export failed.
        if (path != null)
            MainApplication.instance.showToastText(getString(R.string.book_exported, path), Toast.LENGTH_LONG);
        else
            MainApplication.instance.showToast(book.saved ? R.string.book_exported_already : R.string.something_wrong, Toast.LENGTH_SHORT);
    }

    /**
     * Lists the .txt files in the music-books folder; the search field narrows the list off the UI
     * thread. The chosen file opens as a new book.
     */
    private void showImportDialog() {
        // files keeps every name found, while shown is the list the adapter draws and is replaced
        // in place by each search. A folder that cannot be listed gives an empty dialog.
        final ArrayList<String> files = new ArrayList<>();
        File[] list = MainApplication.instance.getStorage().getMusicBooksDir().listFiles();
        if (list != null) for (File f : list)
            if (f.isFile() && f.getName().endsWith(".txt")) files.add(f.getName());
        final ArrayList<String> shown = new ArrayList<>(files);
        final StringAdapter adapter = new StringAdapter(shown, 8 * DensityUtils.getDensity(this));
        final MaterialDialog dialog = new MaterialDialog(this);
        dialog.setHeading(R.string.import_book);
        dialog.setCustomLayout(R.layout.dialog_import_book);
        SingleFocusRecyclerView fileList = (SingleFocusRecyclerView) dialog.findViewById(R.id.book_files);
        fileList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        fileList.setAdapter(adapter);
        adapter.setListener(new StringAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, LabelButton view) {
                // The dialog closes only when the import succeeds, so a refused file leaves the
                // list open to pick another.
                if (importBook(view.getText())) dialog.dismiss();
            }
        });
        final EditText search = (EditText) dialog.findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String key = s.toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each edit starts its own thread. An empty search restores the full list
                        // and any other search filters files, so a name typed quickly spawns
                        // several threads that may finish out of order.
                        final ArrayList<String> result = key.length() == 0 ? files : StringFilter.filter(key, files, false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A search that ends after a newer one is dropped.
                                if (!key.equals(search.getText().toString())) return;
                                shown.clear();
                                shown.addAll(result);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).start();
            }
        });
        dialog.setNegativeButton(R.string.operation_cancel, null, false);
        dialog.show();
    }

    /**
     * Opens an exported file as a book; a file whose book name is taken is refused.
     */
    private boolean importBook(String fileName) {
        // A load status of 2 is treated as a failure. Any other status goes on to the name check.
        Book book = Book.load(this, fileName, false);
        if (book.loadStatus == 2) {
            MainApplication.instance.showToast(R.string.load_fail, Toast.LENGTH_SHORT);
            return false;
        }
        // The name comes from the file's contents as loaded, and a name already in use is refused
        // so the spinner never holds two books with one name.
        if (MainApplication.instance.hasBook(book.getBookName())) {
            MainApplication.instance.showToast(R.string.err_book_exists, Toast.LENGTH_SHORT);
            return false;
        }
        openNewBook(book.getBookName(), book);
        return true;
    }

    /**
     * Copies the book as serialize writes it, bit i of the copy settings for its i-th flag.
     */
    private void copyBook() {
        int settings = MainApplication.instance.getCopySettings();
        // Bits 1, 2, 4, 8, 16 and 32 give the six flags in order. For example, settings 5 (binary
        // 101) turns on only the first and third flags: spaces and merged spaces.
        String text = editor.serialize((settings & 1) != 0, (settings & 2) != 0, (settings & 4) != 0,
                (settings & 8) != 0, (settings & 16) != 0, (settings & 32) != 0);
        MainApplication.instance.getClipboard().setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text));
        MainApplication.instance.showToast(R.string.copied, Toast.LENGTH_SHORT);
    }

    /**
     * One box for each of serialize's flags, in its order.
     */
    private void showCopySettings() {
        final int[] labels = {R.string.copy_spaces, R.string.copy_underscores, R.string.settings_merge_space,
                R.string.copy_line_breaks, R.string.settings_merge_line_feed, R.string.copy_tempos};
        final CheckBox[] boxes = new CheckBox[labels.length];
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int settings = MainApplication.instance.getCopySettings();
        for (int i = 0; i < labels.length; i++) {
            boxes[i] = new CheckBox(this);
            boxes[i].setText(labels[i]);
            boxes[i].setTextColor(getPrimaryTextColor());
            // Shift binds tighter than the AND, so box i tests bit 1 << i; box 3 tests mask 8,
            // matching copyBook's fourth flag.
            boxes[i].setChecked((settings & 1 << i) != 0);
            layout.addView(boxes[i]);
        }
        MaterialDialog dialog = new MaterialDialog(this);
        dialog.setHeading(R.string.copy_settings);
        dialog.setCustomView(layout);
        dialog.setPositiveButton(R.string.operation_cancel, null, false);
        // Cancel sits on the positive button and OK on the neutral one, so the settings are saved
        // only by the neutral button.
        dialog.setNeutralButton(R.string.operation_ok, new MaterialDialog.OnButtonClickListener() {
            @Override
            public boolean onButtonClick(View v) {
                MainApplication.instance.setCopySettings(boxes[0].isChecked(), boxes[1].isChecked(), boxes[2].isChecked(),
                        boxes[3].isChecked(), boxes[4].isChecked(), boxes[5].isChecked());
                return true;
            }
        }, true);
        dialog.show();
    }

    /**
     * Pastes the clipboard's text at the cursor with the auto-replace pairs applied.
     */
    private void paste() {
        ClipData clip = MainApplication.instance.getClipboard().getPrimaryClip();
        // Returns with nothing pasted when there is no clip, it has no items, or its first item
        // has no text.
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return;
        String text = clip.getItemAt(0).getText().toString();
        // Each pair replaces every occurrence across the whole text, in the map's iteration order,
        // so a later pair can rewrite what an earlier one produced.
        for (Map.Entry<String, String> pair : MainApplication.instance.loadReplacements().entrySet())
            text = text.replace(pair.getKey(), pair.getValue());
        // A result of 1 means the editor refused to paste inside a chord and gets a toast. Any
        // other result is silent.
        if (editor.insertPending(text) == 1)
            MainApplication.instance.showToast(R.string.cant_paste_inside_chord, Toast.LENGTH_SHORT);
    }

    /**
     * Replaces a sound or a tempo in the whole book; a refused pair keeps the dialog open.
     */
    private void showReplaceDialog(final boolean tempo) {
        MaterialDialog dialog = new MaterialDialog(this);
        dialog.setHeading(tempo ? R.string.replace_tempo : R.string.replace_sound);
        dialog.setCustomLayout(R.layout.dialog_replace_text);
        final MaterialEditText originText = (MaterialEditText) dialog.findViewById(R.id.origin_text);
        final MaterialEditText newText = (MaterialEditText) dialog.findViewById(R.id.new_text);
        dialog.setPositiveButton(R.string.operation_cancel, null, false);
        dialog.setNeutralButton(R.string.operation_ok, new MaterialDialog.OnButtonClickListener() {
            @Override
            public boolean onButtonClick(View v) {
                String origin = originText.getText().toString(), with = newText.getText().toString();
                // Returning the check's result keeps the dialog open when a pair is refused.
                return tempo ? replaceTempo(origin, with) : replaceSound(origin, with);
            }
        }, true);
        dialog.show();
    }

    private boolean replaceSound(String origin, String with) {
        // Only the sound to find must be present.
        if (origin.length() == 0) {
            MainApplication.instance.showToast(R.string.err_origin_text_cant_be_empty, Toast.LENGTH_LONG);
            return false;
        }
        // An empty replacement deletes the sound.
        editor.replaceSound(origin, with);
        return true;
    }

    /**
     * Both tempos must lie in 50 to 1000, the range a book's tempo marks take.
     */
    private boolean replaceTempo(String origin, String with) {
        int from, to;
        // Both fields must parse as integers; for example, "120" and "fast" gives the invalid-data
        // toast and the dialog stays.
        try {
            from = Integer.parseInt(origin);
            to = Integer.parseInt(with);
        } catch (NumberFormatException e) {
            MainApplication.instance.showToast(R.string.err_invalid_data, Toast.LENGTH_LONG);
            return false;
        }
        // Bounds are inclusive, so 120 to 180 is accepted and 120 to 2000 is refused as out of
        // range.
        if (from < 50 || from > 1000 || to < 50 || to > 1000) {
            MainApplication.instance.showToast(R.string.err_out_of_range, Toast.LENGTH_LONG);
            return false;
        }
        editor.replaceTempo(from, to);
        return true;
    }

    /**
     * Exports the open book and hands the file to a share intent.
     */
    private void shareBook() {
        // Saves first so the shared file holds the latest text.
        saveBook();
        Book book = MainApplication.instance.getCurrentBook();
        String path = book.saveToFile();
        // Nothing is written when the export already holds the text; that export is shared then.
        File file = path != null ? new File(path) : new File(MainApplication.instance.getStorage().getMusicBooksDir(), book.getBookName() + ".txt");
        // When neither the new export nor an earlier one exists, a toast replaces the share.
        if (file.exists())
            FileUtils.shareFileWithProvider(this, "com.example.app.MusiCalculator.fileProvider", file, "text/plain", getString(R.string.share));
        else MainApplication.instance.showToast(R.string.something_wrong, Toast.LENGTH_SHORT);
    }

    /**
     * Lists "New B", the installed packs and the wave set below the drawer header.
     */
    private void showSoundSets() {
        // The pack folder is read off the UI thread, and the popup is built back on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> types = new ArrayList<>();
                types.add("New B");
                File[] packs = MainApplication.instance.getStorage().listSoundPacks("default");
                if (packs != null) for (File pack : packs)
                    if (pack.isDirectory() && !pack.getName().equals(WaveGenerator.TYPE)) types.add(pack.getName());
                types.add(WaveGenerator.TYPE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CardMenuPopup popup = new CardMenuPopup(MainActivity.this);
                        popup.setItems(new CardMenuPopup.ArrayItemSource(MainActivity.this, popup, types.toArray(new String[types.size()])) {
                            @Override
                            public int getItemId(int position) {
                                // Ids equal positions, so the click handler can index types
                                // directly.
                                return position;
                            }
                        });
                        popup.setOnItemClickListener(new CardMenuPopup.OnItemClickListener() {
                            @Override
                            public void onItemClick(int id, CardMenuPopup menu, CardMenuItem itemView) {
                                chooseSoundSet(types.get(id));
                            }
                        });
                        popup.show(soundTypeView);
                    }
                });
            }
        }).start();
    }

    /**
     * Loads the set, keeps it for the next start and shows its letter in the drawer header.
     */
    private void chooseSoundSet(String type) {
        // The action bar is passed along with the type, as reloadSounds gets it elsewhere.
        MainApplication.instance.changeSoundSet(type, getMaterialActionBar());
        // Kept under "type" so the set is chosen again on the next start.
        MainApplication.instance.getPrefs().edit().putString("type", type).apply();
        soundTypeView.setType(type);
    }

    /**
     * Runs on the start thread: makes the wave set when it is missing, and notes the wave settings
     * the set on storage was made with.
     */
    private void prepareWaveSet() {
        // Recorded even when no generation happens, so remakeWaveSet compares against the settings
        // in force at start.
        waveForm = MainApplication.instance.getWaveForm();
        waveFadingSpeed = MainApplication.instance.getWaveFadingSpeed();
        // Generates only when the wave set's folder is missing. The key mapping is copied into a
        // new map so the generator gets its own copy.
        if (!new File(MainApplication.instance.getStorage().getSoundPack("default"), WaveGenerator.TYPE).isDirectory())
            makeWaveSet(new HashMap<>(MainApplication.instance.loadKeyMapping()), waveForm, waveFadingSpeed);
    }

    /**
     * Makes the wave set again, on a thread of its own, when Settings changed the key mapping or a
     * wave setting.
     */
    private void remakeWaveSet(Intent data) {
        // Returns at once unless Settings reported a key-mapping change or either wave setting
        // differs from the recorded one.
        if (!data.getBooleanExtra("keyMappingChanged", false) && waveForm == MainApplication.instance.getWaveForm()
                && waveFadingSpeed == MainApplication.instance.getWaveFadingSpeed())
            return;
        waveForm = MainApplication.instance.getWaveForm();
        waveFadingSpeed = MainApplication.instance.getWaveFadingSpeed();
        final HashMap<String, String> keyMapping = new HashMap<>(MainApplication.instance.loadKeyMapping());
        // Copies into locals so a later change to the fields does not alter a build already
        // running.
        final int form = waveForm, fadingSpeed = waveFadingSpeed;
        new Thread(new Runnable() {
            @Override
            public void run() {
                makeWaveSet(keyMapping, form, fadingSpeed);
            }
        }).start();
    }

    /**
     * Writes the wave set, then reloads it when it is the set in use.
     */
    private void makeWaveSet(HashMap<String, String> keyMapping, int form, int fadingSpeed) {
        // Locking on the class keeps the start thread and a Settings rebuild from writing the wave
        // folder at the same time.
        synchronized (WaveGenerator.class) {
            WaveGenerator.generate(new File(MainApplication.instance.getStorage().getSoundPack("default"), WaveGenerator.TYPE), keyMapping, form, fadingSpeed);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a reload of the wave set in use is needed; other sets are untouched by
                // generation.
                if (WaveGenerator.TYPE.equals(MainApplication.instance.soundType))
                    MainApplication.instance.reloadSounds(getMaterialActionBar());
            }
        });
    }

    /**
     * The 20 colour groups, each in its primary colour; the chosen one colours the app from now on.
     */
    private void showColorGroups() {
        CardMenuPopup popup = new CardMenuPopup(this);
        String[] names = getResources().getStringArray(R.array.color_groups);
        // Popup item ids are group indices, and each label is drawn in primaryColors at the same
        // index.
        for (int i = 0; i < names.length; i++) {
            popup.addItemWithId(names[i], i);
            popup.getItemView(i).setTextColor(primaryColors[i]);
        }
        popup.setOnItemClickListener(new CardMenuPopup.OnItemClickListener() {
            @Override
            public void onItemClick(int id, CardMenuPopup menu, CardMenuItem itemView) {
                // The group is set, saved, then the activity is recreated so every view is built
                // again in the new colours.
                MainApplication.instance.setColorGroup(id);
                MainApplication.instance.saveColorGroup();
                recreate();
            }
        });
        popup.show(getMaterialActionBar());
    }

    /**
     * Turning the experimental settings off also takes back the language they offered.
     */
    private void toggleExperimental() {
        // Flips the stored flag, and the toast reports the new state.
        boolean on = !MainApplication.instance.isExperimentalEnabled();
        MainApplication.instance.setExperimentalEnabled(on);
        if (!on) MainApplication.instance.resetLocale();
        MainApplication.instance.showToast(on ? R.string.experimental_settings_on : R.string.experimental_settings_off, Toast.LENGTH_SHORT);
    }

    /**
     * The help on the first start, and the report of the last crash once.
     */
    private void showStartNotices() {
        if (!MainApplication.instance.isHelpShown()) {
            MaterialDialog help = new MaterialDialog(this);
            help.setHeading(R.string.help);
            help.setMessage(R.string.help_text);
            help.setPositiveButton(R.string.operation_ok, null, true);
            help.show();
            // Marked shown right after the dialog opens, so the help appears once even if the app
            // closes before OK.
            MainApplication.instance.markHelpShown();
        }
        String report = MainApplication.instance.exceptionHandler.readException();
        if (report != null) {
            MaterialDialog crash = new MaterialDialog(this);
            crash.setHeading(R.string.exception_title);
            crash.setMessage(report);
            // The report is cleared only by OK, so it is read again on the next start until then.
            crash.setPositiveButton(R.string.operation_ok, new MaterialDialog.OnButtonClickListener() {
                @Override
                public boolean onButtonClick(View v) {
                    MainApplication.instance.exceptionHandler.clearException();
                    return true;
                }
            }, true);
            crash.show();
        }
    }

    /**
     * Runs on the start thread: unread messages give a notification that opens the messages.
     */
    private void notifyUnreadMessages() {
        if (MainApplication.instance.getUnreadMessages().isEmpty()) return;
        Notification.Builder builder;
        // From Android O on, a notification needs a channel, so a "messages" channel is created
        // and the builder is bound to it; older versions use the builder without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            MainApplication.instance.createChannel(new NotificationChannel("messages", getString(R.string.messages), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, "messages");
        } else builder = new Notification.Builder(this);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.new_messages))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MessageActivity.class), PendingIntent.FLAG_IMMUTABLE));
        MainApplication.instance.notify(1, builder.build());
    }

    /**
     * Runs on the start thread: without a theme picture, the server's one is fetched into the
     * temp folder and shown in the drawer header.
     */
    private void fetchThemePicture() {
        File picture = MainApplication.instance.getThemeBackgroundFile();
        // A picture already on disk stops the fetch, so the download runs only when none is set or
        // its file is gone.
        if (picture != null && picture.exists()) return;
        String path = WebService.getBackgroundPath();
        if (path == null) return;
        String name = WebService.downloadFile(path, MainApplication.instance.getStorage().getTempDir().getAbsolutePath());
        // downloadFile returns the saved file's name, or "fail", in which case no name is stored.
        if (name.equals("fail")) return;
        MainApplication.instance.setThemeBackgroundName(name);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Header views are touched only on the UI thread, so the update is posted there.
                soundTypeView.setBackgroundType(MainApplication.instance.getThemeBackgroundFile());
            }
        });
    }

    private void showDonators() {
        // The list is fetched off the UI thread, and a null answer gives the load-failure toast
        // instead of a dialog.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String donators = WebService.getDonators();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (donators == null) {
                            MainApplication.instance.showToast(R.string.load_fail, Toast.LENGTH_SHORT);
                            return;
                        }
                        MaterialDialog dialog = new MaterialDialog(MainActivity.this);
                        dialog.setHeading(R.string.thanks);
                        dialog.setMessage(donators);
                        dialog.setPositiveButton(R.string.operation_ok, null, true);
                        dialog.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the key as pressed on the keyboard, as playback reaches it.
     */
    public void showKeyPressed(String key) {
        keyboard.pressKey(key);
        // Let go at once, as a tap does, so the key does not stay shown pressed after playback.
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            MaterialButton button = (MaterialButton) keyboard.getChildAt(i);
            // Releases every child whose text matches the key, at its centre: a 120 by 80 px
            // button is let go at (60, 40).
            if (button.getText().equals(key)) button.release(MotionEvent.ACTION_UP, false, button.getWidth() >> 1, button.getHeight() >> 1);
        }
    }

    /**
     * Where the cursor goes after playback: where it began when stopped or when the start point is
     * remembered, else where it stopped.
     */
    public int getCursorAfterPlayback() {
        // Stop or the remember-start-point setting sends the cursor back to playStart, otherwise
        // it stays at the selection end. The flag is reset so it counts for one playback only.
        final boolean toStart = stopPressed || MainApplication.instance.isRememberStartPoint();
        stopPressed = false;
        return toStart ? playStart : editor.getSelectionEnd();
    }

    public void setEditControlsEnabled(boolean enabled) {
        // Walks the toolbar icons until getIcon returns null, then enables or disables the
        // overflow menu, item 0.
        for (int i = 0; toolbar.getIcon(i) != null; i++) toolbar.getIcon(i).setEnabled(enabled);
        getMaterialActionBar().getMenuItem(0).setEnabled(enabled);
        // The calculator switch row sits in the action bar's cover: its label and its switch.
        ViewGroup switchRow = (ViewGroup) ((ViewGroup) getMaterialActionBar().getChildAt(1)).getChildAt(0);
        for (int i = 0; i < switchRow.getChildCount(); i++) switchRow.getChildAt(i).setEnabled(enabled);
    }

    public void showSpeedBar(int tempo) {
        // A tempo of 0 or less keeps the current play speed and only shows the bar.
        if (tempo > 0) MainApplication.instance.setPlaySpeedRaw(tempo);
        speedBar.setVisibility(View.VISIBLE);
    }

    public void hideSpeedBar() {
        speedBar.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both screens answer RESULT_CANCELED with extras on the intent they were started with.
        if (data == null) return;
        // Runs first so a changed wave setting starts its rebuild before any reload or restart
        // below.
        remakeWaveSet(data);
        // recreate() keeps the application's sound pool, so a reload is needed with a restart too.
        if (data.getBooleanExtra("needReload", false))
            MainApplication.instance.reloadSounds(getMaterialActionBar());
        if (data.getBooleanExtra("needRestart", false)) {
            // Saves before recreate so the new activity reopens the book with the latest text.
            saveBook();
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause writes the editor back into the book, provided resources are ready.
        saveBook();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the identity on every destroy, including those from recreate.
        MainApplication.instance.saveIdentity();
    }
}
