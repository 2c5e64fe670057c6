package com.zenrenor.app.MusiCalculator;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import com.zenrenor.app.MusiCalculator.book.Book;
import com.zenrenor.app.MusiCalculator.widget.CalculatorEditText;
import com.zenrenor.app.MusiCalculator.widget.EditorScrollView;
import com.zenrenor.app.MusiCalculator.widget.Keyboard;
import com.zenrenor.app.MusiCalculator.widget.MusicBookEditor;
import com.zenrenor.app.MusiCalculator.widget.SoundTypeView;
import com.zenrenor.app.MusiCalculator.widget.SpeedBar;
import com.zenrenor.app.MusiCalculator.widget.ToolbarScrollView;
import com.zenrenor.support.app.ActionBar;
import com.zenrenor.support.app.ActionBarMenuItem2;
import com.zenrenor.support.app.CardMenuItem;
import com.zenrenor.support.app.CardMenuPopup;
import com.zenrenor.support.app.MaterialMenu;
import com.zenrenor.support.app.Overflow;
import com.zenrenor.support.view.PressView;
import com.zenrenor.support.widget.MaterialButton;
import com.zenrenor.support.widget.MaterialSwitch;
import com.zenrenor.support.widget.SlidePanel;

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
    private boolean calculatorMode, followMode, stopPressed;
    private int playStart;

    private final Runnable unlockDrawer = new Runnable() {
        @Override
        public void run() {
            panel.setCanShow(true);
        }
    };

    @Override
    protected void onAppReady(Bundle savedState) {
        setContentView(R.layout.main_layout);
        editor = findViewById(R.id.editor);
        ((EditorScrollView) findViewById(R.id.editor_scroll)).setEditor(editor);
        editorScrollView = findViewById(R.id.editor_scroll);
        calculatorScrollView = findViewById(R.id.calculator_scroll);
        calculatorEditText = new CalculatorEditText(this);
        ((ScrollView) calculatorScrollView).addView(calculatorEditText);
        speedBar = findViewById(R.id.speed_bar);
        speedBar.setVisibility(View.GONE);
        speedBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The drag has set the play speed by now; the note takes it when the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_UP)
                    editor.setTempo(MainApplication.instance.playSpeed);
                return false;
            }
        });

        toolbar = new ToolbarScrollView(this);
        ((ViewGroup) findViewById(R.id.toolbar_container)).addView(toolbar);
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

        keyboard = findViewById(R.id.keyboard);
        keyboard.setupKeys(new PressView.OnPressedListener() {
            @Override
            public void onPressed(View view) {
                onKey(((MaterialButton) view).getText());
            }

            @Override
            public void onReleased(View view) {
            }
        }, null, MainApplication.instance.keyScale, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (calculatorMode) calculatorEditText.inputText("\b");
                else editor.inputKey("←");
                lockDrawer();
            }
        }, null);

        final ActionBar actionBar = getMaterialActionBar();
        Overflow overflow = new Overflow(this);
        CardMenuPopup menu = new CardMenuPopup(this);
        menu.addItemFromResource(R.string.follow_along, 0);
        menu.setOnItemClickListener(new CardMenuPopup.OnItemClickListener() {
            @Override
            public void onItemClick(int id, CardMenuPopup menu, CardMenuItem itemView) {
                switch (id) {
                    case 0:
                        followMode = !followMode;
                        MainApplication.instance.showToast(followMode ? R.string.follow_along_on : R.string.follow_along_off, Toast.LENGTH_SHORT);
                        break;
                }
            }
        });
        overflow.setMenu(menu);
        actionBar.setMenuItem(0, overflow);
        actionBar.addMenuItem(1, R.mipmap.ic_play_arrow_white, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.instance.isPlaying()) editor.setOnPlaybackFinished(null);
                else {
                    playStart = MainApplication.instance.isPlayAtPoint() ? editor.getSelectionStart() : 0;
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
                stopPressed = true;
                editor.setOnPlaybackFinished(null);
            }
        });
        actionBar.hideMenuItem(2, true);
        actionBar.addSwitch(getString(R.string.calculator), MainApplication.instance.isCalculatorByDefault(), new MaterialSwitch.OnSwitchStateChangedListener() {
            @Override
            public void onSwitchStateChanged(MaterialSwitch kpSwitch, boolean isOn) {
                setCalculatorMode(isOn);
            }
        });
        setCalculatorMode(MainApplication.instance.isCalculatorByDefault());

        panel = SlidePanel.create(this, 1, R.layout.dl_main);
        panel.setBackgroundColor(getThemeType() == 1 ? Color.WHITE : 0xFF333333);
        soundTypeView = (SoundTypeView) panel.getLayout().findViewById(R.id.sound_type);
        MaterialMenu navigationMenu = (MaterialMenu) panel.getLayout().findViewById(R.id.navigation_menu);
        if (getThemeType() == -1) navigationMenu.setIconTint(true, getPrimaryTextColor());
        navigationMenu.addItem(new ActionBarMenuItem2(this, R.mipmap.ic_settings_grey600, R.string.settings, 0));
        navigationMenu.addItem(new ActionBarMenuItem2(this, R.mipmap.ic_queue_music_grey600, R.string.online_content, 1));
        navigationMenu.setDrawerController(panel);
        navigationMenu.setOnMenuItemSelectedListener(new MaterialMenu.OnMenuItemSelectedListener() {
            @Override
            public boolean onItemSelected(MaterialMenu menuView, ActionBarMenuItem2 item) {
                switch (item.getItemId()) {
                    case 0:
                        startActivityForResult(new Intent(MainActivity.this, SettingsActivity.class), 0);
                        break;
                    case 1:
                        startActivityForResult(new Intent(MainActivity.this, OnlineContentActivity.class), 1);
                        break;
                }
                return false;
            }
        });
        actionBar.setNavigation(panel);

        // Books, settings and sounds are read by the application's loader; the editor takes input
        // only once they are there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!MainApplication.instance.started || MainApplication.instance.loading) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                UUID uuid = MainApplication.instance.loadUuid();
                if (uuid == null) MainApplication.instance.saveUuid(UUID.randomUUID());
                else MainApplication.instance.checkUuid(uuid);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Book book = MainApplication.instance.getCurrentBook();
                        if (book != null) {
                            editor.setText(book.toString());
                            editor.setSelection(book.position);
                        }
                        soundTypeView.setType(MainApplication.instance.soundType);
                        MainApplication.instance.setResourcesReady(true);
                    }
                });
            }
        }).start();
    }

    private void onKey(String key) {
        if (calculatorMode) {
            calculatorEditText.inputText(key);
            if (!MainApplication.instance.isCalculatorSilent()) playKey(key);
        } else if (followMode) {
            playKey(key);
            editor.moveToKey(key);
        } else editor.inputKey(key);
        lockDrawer();
    }

    /**
     * Plays a key's sound without recording it; keys without a sound stay silent.
     */
    private void playKey(String key) {
        String id = key.equals("×") ? "mul" : key.equals("÷") ? "div" : key.equals(".") ? "dot" : key;
        if (MainApplication.instance.soundIds.containsKey(id)) MainApplication.instance.playSound(id, 1, 1, 1, 0);
    }

    private void lockDrawer() {
        if (MainApplication.instance.getDrawerLockTime() > 0) {
            panel.setCanShow(false);
            panel.removeCallbacks(unlockDrawer);
            panel.postDelayed(unlockDrawer, MainApplication.instance.getDrawerLockTime());
        }
    }

    private void setCalculatorMode(boolean on) {
        calculatorMode = on;
        editorScrollView.setVisibility(on ? View.GONE : View.VISIBLE);
        calculatorScrollView.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void saveBook() {
        Book book = MainApplication.instance.getCurrentBook();
        if (editor != null && book != null && MainApplication.instance.isResourcesReady()) {
            book.setContentAt(editor.getText(), editor.getSelectionStart());
            MainApplication.instance.refreshBook(book.getBookName());
        }
    }

    /**
     * Shows the key as pressed on the keyboard, as playback reaches it.
     */
    public void showMessage(String key) {
        keyboard.pressKey(key);
        // Let go at once, as a tap does, so the key does not stay shown pressed after playback.
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            MaterialButton button = (MaterialButton) keyboard.getChildAt(i);
            if (button.getText().equals(key)) button.release(MotionEvent.ACTION_UP, false, button.getWidth() >> 1, button.getHeight() >> 1);
        }
    }

    /**
     * Where the cursor goes after playback: where it began when stopped or when the start point is
     * remembered, else where it stopped.
     */
    public int getCursorAfterPlayback() {
        final boolean toStart = stopPressed || MainApplication.instance.isRememberStartPoint();
        stopPressed = false;
        return toStart ? playStart : editor.getSelectionEnd();
    }

    public void setEditControlsEnabled(boolean enabled) {
        for (int i = 0; toolbar.getIcon(i) != null; i++) toolbar.getIcon(i).setEnabled(enabled);
        getMaterialActionBar().getMenuItem(0).setEnabled(enabled);
        // The calculator switch row sits in the action bar's cover: its label and its switch.
        ViewGroup switchRow = (ViewGroup) ((ViewGroup) getMaterialActionBar().getChildAt(1)).getChildAt(0);
        for (int i = 0; i < switchRow.getChildCount(); i++) switchRow.getChildAt(i).setEnabled(enabled);
    }

    public void showSpeedBar(int tempo) {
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
        if (data.getBooleanExtra("needRestart", false)) {
            saveBook();
            recreate();
        } else if (data.getBooleanExtra("needReload", false))
            MainApplication.instance.reloadSounds(getMaterialActionBar());
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveBook();
    }
}
