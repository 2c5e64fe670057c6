/*
 * Holds the process-wide state of a calculator-keyed music app. This state covers the user
 * settings mirrored in the "base_data" SharedPreferences, a map of books, the SoundPool of note
 * samples, the key-to-note and text-replacement maps kept in private files, and the message,
 * read-id and identity data exchanged through WebService. onCreate publishes the static instance,
 * reads a few visual settings, and starts a background thread. That thread waits for storage,
 * reads the remaining settings, loads books and then starts loading samples. Callers tell these
 * stages apart through started and loading. Setters update a field and apply the matching pref at
 * once, while several getters read their pref lazily behind a sentinel; the file-backed maps are
 * read on first use and written only by their save methods.
 */
package com.zenrenor.app.MusiCalculator;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.widget.Toast;

import com.zenrenor.app.MusiCalculator.OnlineApi.WebService;
import com.zenrenor.app.MusiCalculator.book.Book;
import com.zenrenor.app.MusiCalculator.util.StorageManager;
import com.zenrenor.support.app.ActionBar;
import com.zenrenor.support.cookie.CookieManager;
import com.zenrenor.support.util.CrashHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * As an Application subclass it exists once per process, and onCreate stores it in the static
 * instance field so code without a Context can reach the shared state.
 */
public class MainApplication extends Application
{
    public boolean resourcesReady;

    private boolean autoFillSpeed, allowGlissando, mergeSpace, mergeLineFeed;
    private boolean playAtPoint, showKeyPressed, playControllable, rememberStartPoint, keepScreenOn;
    private boolean keepColor, showDonation, allowMultiSounds, vibrateOnLongClick;
    private boolean experimentalEnabled, copySettingsLoaded, calculatorByDefault, calculatorSilent;

    /**
     * Null until saveUuid runs or loadUuid reads a consistent copy from storage.
     */
    private UUID uuid = null;
    /**
     * waveForm and waveFadingSpeed start at -1 to mean "not yet read from prefs"; their getters
     * replace the sentinel on first call.
     */
    private int themeBase, waveForm = -1, waveFadingSpeed = -1, copySettings;
    /**
     * Same -1 sentinel: resolveLocaleIndex and getDrawerLockTime read the pref only while the
     * field still holds it.
     */
    private int localeIndex = -1, drawerLockTime = -1;
    /**
     * Both default to 1 and are filled by the onCreate background thread, so they read 0 until it
     * runs.
     */
    public float displayScale, keyScale;

    private File themeBackgroundFile;
    private String contact, themeBackgroundName;
    /**
     * Name of the current sample set: "New B" is read from the APK assets folder of that name; any
     * other name is a folder inside the storage sound pack.
     */
    public String soundType;
    private Locale locale;

    private SoundPool soundPool;
    private ClipboardManager clipboard;
    private NotificationManager notificationManager;
    private StorageManager storage;

    /**
     * loading is raised in onCreate and again by each loadSounds call, and cleared only when every
     * sample of the set has reported loaded.
     */
    public boolean loading, ready;
    /**
     * Non-null exactly while a playback thread is registered; isPlaying reports only this.
     */
    public Thread playThread;

    /**
     * Labels of the 18 calculator keys, digits first, then the operators and percent;
     * resetKeyMapping gives 14 of them a note.
     */
    public static final String[] keys = {
            "0", "00", ".", "1", "2", "3", "4", "5", "6", "7", "8", "9", "+", "-", "\u00D7", "\u00F7", "=", "%"
    };
    public void setResourcesReady(boolean resourcesReady)
    {
        this.resourcesReady = resourcesReady;
    }
    public boolean isPlaying()
    {
        return playThread != null;
    }
    /**
     * Filled from "play_speed" (default 90) by the startup thread.
     */
    public int playSpeed;
    /**
     * Persists the speed; setPlaySpeedRaw below changes only the in-memory value, so that change
     * is lost on restart.
     */
    public void setPlaySpeed(int playSpeed)
    {
        this.playSpeed = playSpeed;
        getPrefs().edit().putInt("play_speed", this.playSpeed).apply();
    }
    public void setPlaySpeedRaw(int playSpeed)
    {
        this.playSpeed = playSpeed;
    }
    /**
     * Opened first thing in onCreate; every setter writes through it, so none may be called before
     * onCreate has run.
     */
    SharedPreferences prefs;
    public SharedPreferences getPrefs()
    {
        return prefs;
    }
    /**
     * Set by the startup thread after settings and books are loaded, before the samples have
     * finished loading.
     */
    public boolean started = false;

    /**
     * Lazily built by getIdentity and guarded by the "identity" string lock shared with
     * saveIdentity.
     */
    private CookieManager identity;
    AssetManager assetManager;

    public void setThemeBase(int themeBase)
    {
        this.themeBase = themeBase;
        prefs.edit().putInt("theme_base", themeBase).apply();
    }
    public int getThemeBase()
    {
        return this.themeBase;
    }

    /**
     * Lets isExperimentalEnabled read the pref once; a setter call also marks it loaded so the
     * pref is not re-read over the new value.
     */
    private boolean experimentalLoaded = false;
    public void setExperimentalEnabled(boolean experimentalEnabled)
    {
        this.experimentalEnabled = experimentalEnabled;
        this.experimentalLoaded = true;
        prefs.edit().putBoolean("experimental_settings_enabled", experimentalEnabled).apply();
    }
    public boolean isExperimentalEnabled()
    {
        if (!experimentalLoaded)
        {
            experimentalEnabled = prefs.getBoolean("experimental_settings_enabled", false);
            experimentalLoaded = true;
        }
        return experimentalEnabled;
    }

    public static MainApplication instance;
    CrashHandler exceptionHandler;

    /**
     * Once true it stays true, so the pref is consulted only while it is still false.
     */
    private boolean helpShown = false;
    public void markHelpShown()
    {
        helpShown = true;
        prefs.edit().putBoolean("show_help", true).apply();
    }
    public boolean isHelpShown()
    {
        if (!helpShown)
        {
            helpShown = prefs.getBoolean("show_help", false);
        }
        return helpShown;
    }

    /**
     * A stored value of 0 is cached, while a negative value keeps the sentinel and is re-read each
     * call.
     */
    public int getDrawerLockTime()
    {
        if (drawerLockTime < 0)
            drawerLockTime = prefs.getInt("drawer_lock_time", 0);
        return drawerLockTime;
    }
    public void setDrawerLockTime(int drawerLockTime)
    {
        this.drawerLockTime = drawerLockTime;
        prefs.edit().putInt("drawer_lock_time", drawerLockTime).apply();
    }

    /**
     * Restores the built-in layout in place: keys 1 to 9 and the five operators map to the strings
     * c1 to b2 in order, while 0, 00, the decimal point and % stay unmapped.
     */
    public void resetKeyMapping()
    {
        keyMapping.clear();
        keyMapping.put("1", "c1");
        keyMapping.put("2", "d1");
        keyMapping.put("3", "e1");
        keyMapping.put("4", "f1");
        keyMapping.put("5", "g1");
        keyMapping.put("6", "a1");
        keyMapping.put("7", "b1");
        keyMapping.put("8", "c2");
        keyMapping.put("9", "d2");
        keyMapping.put("+", "e2");
        keyMapping.put("-", "f2");
        keyMapping.put("\u00D7", "g2");
        keyMapping.put("\u00F7", "a2");
        keyMapping.put("=", "b2");
    }
    /**
     * Null until loadKeyMapping; deleteKeyMapping and resetKeyMapping expect it to have been
     * loaded.
     */
    private HashMap<String, String> keyMapping;
    /**
     * Resets the in-memory map first so callers keep a usable layout, then removes the saved file
     * so the next process start also gets defaults.
     */
    public void deleteKeyMapping()
    {
        resetKeyMapping();
        deleteFile("keyMapping");
    }
    /**
     * Reads the "keyMapping" file once and caches the result; later calls return the same map,
     * including any unsaved edits.
     */
    public HashMap<String, String> loadKeyMapping()
    {
        if (keyMapping == null)
        {
            keyMapping = new HashMap<String, String>();
            try
            {
                FileInputStream inputStream = openFileInput("keyMapping");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String key, value;
                // The file alternates a key line and a value line, the layout saveKeyMapping
                // writes.
                while ((key = bufferedReader.readLine()) != null)
                {
                    // A blank key line ends the mapping early, even if more lines follow.
                    if (key.length() <= 0)
                        break;
                    // If the file ends right after a key, readLine gives null and that key maps to
                    // null.
                    value = bufferedReader.readLine();
                    keyMapping.put(key, value);
                }

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
            }
            catch (IOException e)
            {
                // Any read failure, a missing file included, discards what was read and falls back
                // to the built-in layout, because resetKeyMapping clears the map first.
                resetKeyMapping();
            }
        }
        return keyMapping;
    }
    /**
     * Replaces the cached map only; nothing reaches the file until saveKeyMapping.
     */
    public void setKeyMapping(HashMap<String, String> keyMapping)
    {this.keyMapping = keyMapping;}
    /**
     * Rewrites the whole file in map iteration order, so the order of pairs can change between
     * saves without affecting loading.
     */
    public void saveKeyMapping()
    {
        if (keyMapping != null)
        {
            try
            {
                FileOutputStream outputStream = openFileOutput("keyMapping", MODE_PRIVATE);
                for (Map.Entry<String, String> entry: keyMapping.entrySet())
                {
                    String value = entry.getValue();
                    // Entries with a null value are skipped as a whole pair, which keeps the
                    // key/value line alternation intact for the loader.
                    if (value != null)
                    {
                        outputStream.write(entry.getKey().getBytes());
                        outputStream.write('\n');
                        outputStream.write(value.getBytes());
                        outputStream.write('\n');
                    }
                }

                outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public boolean isVibrateOnLongClick()
    {
        return vibrateOnLongClick;
    }
    public void setVibrateOnLongClick(boolean vibrateOnLongClick)
    {
        this.vibrateOnLongClick = vibrateOnLongClick;
        prefs.edit().putBoolean("vibrate_on_long_click", vibrateOnLongClick).apply();
    }

    public boolean isMergeSpace()
    {
        return mergeSpace;
    }
    public void setMergeSpace(boolean mergeSpace)
    {
        this.mergeSpace = mergeSpace;
        prefs.edit().putBoolean("merge_space", mergeSpace).apply();
    }
    public boolean isMergeLineFeed()
    {
        return mergeLineFeed;
    }
    public void setMergeLineFeed(boolean mergeLineFeed)
    {
        this.mergeLineFeed = mergeLineFeed;
        prefs.edit().putBoolean("merge_line_feed", mergeLineFeed).apply();
    }

    /**
     * Bit flags built by setCopySettings; the default 41 is binary 101001, so flags 0, 3 and 5 are
     * on.
     */
    public int getCopySettings()
    {
        if (!copySettingsLoaded)
        {
            copySettings = prefs.getInt("copy_settings", 41);
            copySettingsLoaded = true;
        }
        return copySettings;
    }
    /**
     * Bit i is set when argument i is true: (true, false, false, true, false, true) gives 1 + 8 +
     * 32 = 41, the same as the unset default. Arguments past the 32nd would wrap around the int
     * shift.
     */
    public void setCopySettings(boolean... val)
    {
        copySettings = 0;
        for (int i = 0; i<val.length; i++)
            if (val[i])
                copySettings |= 01 << i;
        prefs.edit().putInt("copy_settings", copySettings).apply();
    }

    /**
     * Drops the cache and the file, so the next loadReplacements hits a missing file and rebuilds
     * the two default entries.
     */
    public void resetReplacements()
    {
        replaceMap.clear();
        replaceMap = null;
        deleteFile("replace");
        showToast(R.string.reset_success, Toast.LENGTH_SHORT);
    }
    private HashMap<String, String> replaceMap;
    /**
     * Each line of the "replace" file is a key, the marker "$t", then the value; the result is
     * cached after the first call.
     */
    public HashMap<String, String> loadReplacements()
    {
        if (replaceMap == null)
        {
            replaceMap = new HashMap<>();
            try
            {
                FileInputStream inputStream = openFileInput("replace");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String s, key, value;
                int index;
                while ((s = bufferedReader.readLine()) != null)
                {
                    // Only the first marker splits the line, so a value may itself contain "$t".
                    index = s.indexOf("$t");
                    // index > 0 needs a non-empty key: a line starting with the marker or lacking
                    // it is ignored.
                    if (index>0)
                    {
                        key = s.substring(0, index);
                        value = s.substring(index+2);
                        replaceMap.put(key, value);
                    }
                }

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
            }
            catch (IOException e)
            {
                // Reached on a missing file as well, which gives first-time users two operator
                // replacements; on a mid-read failure these are added to whatever was already
                // parsed.
                replaceMap.put("*", "\u00D7");
                replaceMap.put("/", "\u00F7");
                e.printStackTrace();
            }
        }
        return replaceMap;
    }
    /**
     * Writes one key "$t" value line per entry; a key containing "$t" would be split differently
     * when read back.
     */
    public void saveReplacements()
    {
        if (replaceMap != null)
        {
            try
            {
                FileOutputStream outputStream = openFileOutput("replace", MODE_PRIVATE);
                StringBuilder stringBuilder = new StringBuilder();
                for (Map.Entry<String, String> entry: replaceMap.entrySet())
                {
                    stringBuilder.append(entry.getKey());
                    stringBuilder.append("$t");
                    stringBuilder.append(entry.getValue());
                    stringBuilder.append("\n");
                }
                stringBuilder.trimToSize();
                outputStream.write(stringBuilder.toString().getBytes());

                outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public Locale getLocale()
    {
        return locale;
    }

    /**
     * Index 0 means following the locale captured from the system configuration.
     */
    public void resetLocale()
    {
        setLocaleIndex(0);
    }
    public void setLocaleIndex(int localeIndex)
    {
        this.localeIndex = localeIndex;
        prefs.edit().putInt("locale", localeIndex).apply();
    }
    /**
     * Must run before getLocale gives a non-null result, because the first call is where the
     * system locale is captured.
     */
    public int resolveLocaleIndex(Configuration configuration)
    {
        if (localeIndex == -1)
        {
            // Captured before applyLocale changes the configuration, so it keeps the system locale
            // that index 0 later restores.
            locale = configuration.locale;

            localeIndex = prefs.getInt("locale", 0);
        }
        return localeIndex;
    }

    public void setAllowGlissando(boolean allowGlissando)
    {
        this.allowGlissando = allowGlissando;
        prefs.edit().putBoolean("allow_glissando", allowGlissando).apply();
    }
    public boolean isAllowGlissando()
    {
        return allowGlissando;
    }
    /**
     * Forces the chosen language into the given configuration: 0 restores the captured system
     * locale, 1 simplified Chinese, 2 US English.
     */
    @SuppressWarnings({"unused", "deprecation"})
    public void applyLocale(Resources resources, Configuration configuration)
    {
        switch (resolveLocaleIndex(configuration))
        {
            case 0:
                // Each case updates the configuration only when its locale differs, which avoids a
                // needless updateConfiguration on every call.
                if (!configuration.locale.equals(getLocale())) {
                    // setLocale exists from API 17; older releases only have the public locale
                    // field.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        configuration.setLocale(getLocale());
                    else
                        configuration.locale = getLocale();

                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                }
                break;
            case 1:
                if (!configuration.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        configuration.setLocale(Locale.SIMPLIFIED_CHINESE);
                    else
                        configuration.locale = Locale.SIMPLIFIED_CHINESE;
                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                }
                break;
            case 2:
                if (!configuration.locale.equals(Locale.US)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                        configuration.setLocale(Locale.US);
                    else
                        configuration.locale = Locale.US;
                    resources.updateConfiguration(configuration, resources.getDisplayMetrics());
                }
                break;
            // Any other stored index leaves the configuration as it is.
            default:
                break;
        }
    }

    public void setAllowMultiSounds(boolean allowMultiSounds)
    {
        this.allowMultiSounds = allowMultiSounds;
        prefs.edit().putBoolean("allow_multi_sounds", allowMultiSounds).apply();
    }
    public boolean isAllowMultiSounds()
    {
        return allowMultiSounds;
    }
    /**
     * Needed after allowMultiSounds changes, since the stream count is fixed when the pool is
     * built.
     */
    public void reloadSounds(final ActionBar actionBar) {
        soundIds.clear();
        // Ids are cleared with the old pool because they are valid only for the pool that issued
        // them.
        soundPool.release();
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadSounds(soundType, true, actionBar);
            }
        }).start();
    }

    public void setPlayControllable(boolean playControllable)
    {
        this.playControllable = playControllable;
        prefs.edit().putBoolean("play_controllable", playControllable).apply();
    }
    public boolean isPlayControllable()
    {
        return playControllable;
    }

    public void setRememberStartPoint(boolean rememberStartPoint)
    {
        this.rememberStartPoint = rememberStartPoint;
        prefs.edit().putBoolean("remember_start_point", rememberStartPoint).apply();
    }
    public boolean isRememberStartPoint()
    {
        return rememberStartPoint;
    }

    public void setWaveForm(int waveForm)
    {
        this.waveForm = waveForm;
        prefs.edit().putInt("wave_form", waveForm).apply();
    }
    public int getWaveForm()
    {
        if (waveForm < 0)
            waveForm = prefs.getInt("wave_form", 0);
        return waveForm;
    }
    public void setWaveFadingSpeed(int waveFadingSpeed)
    {
        this.waveFadingSpeed = waveFadingSpeed;
        prefs.edit().putInt("wave_fading_speed", waveFadingSpeed).apply();
    }
    /**
     * Only -1 triggers the pref read (default 2), unlike getWaveForm, which treats any negative
     * value as unread.
     */
    public int getWaveFadingSpeed()
    {
        if (waveFadingSpeed == -1)
            waveFadingSpeed = prefs.getInt("wave_fading_speed", 2);
        return waveFadingSpeed;
    }

    public void setAutoFillSpeed(boolean autoFillSpeed)
    {
        this.autoFillSpeed = autoFillSpeed;
        prefs.edit().putBoolean("auto_fill_speed", autoFillSpeed).apply();
    }
    public boolean isAutoFillSpeed()
    {
        return autoFillSpeed;
    }
    public void setShowKeyPressed(boolean showKeyPressed)
    {
        this.showKeyPressed = showKeyPressed;
        prefs.edit().putBoolean("show_key_pressed", this.showKeyPressed).apply();
    }
    public boolean isShowKeyPressed()
    {
        return showKeyPressed;
    }
    public void setKeepColor(boolean keepColor)
    {
        this.keepColor = keepColor;
        prefs.edit().putBoolean("keep_color", keepColor).apply();
    }
    public boolean isKeepColor()
    {
        return keepColor;
    }
    public void setKeepScreenOn(boolean keepScreenOn)
    {
        this.keepScreenOn = keepScreenOn;
        prefs.edit().putBoolean("keep_screen_on", keepScreenOn).apply();
    }
    public boolean isKeepScreenOn()
    {
        return keepScreenOn;
    }
    public void setPlayAtPoint(boolean playAtPoint)
    {
        this.playAtPoint = playAtPoint;
        prefs.edit().putBoolean("play_at_point", playAtPoint).apply();
    }
    public boolean isPlayAtPoint()
    {
        return playAtPoint;
    }
    public void setShowDonation(boolean showDonation)
    {
        this.showDonation = showDonation;
        prefs.edit().putBoolean("show_donation", showDonation).apply();
    }
    public boolean isShowDonation()
    {
        return showDonation;
    }

    public void setCalculatorByDefault(boolean calculatorByDefault)
    {
        this.calculatorByDefault = calculatorByDefault;
        prefs.edit().putBoolean("calculator_by_default", calculatorByDefault).apply();
    }
    public boolean isCalculatorByDefault()
    {
        return calculatorByDefault;
    }

    public void setCalculatorSilent(boolean silent) {
        this.calculatorSilent = silent;
        prefs.edit().putBoolean("calculator_silent", silent).apply();
    }


    /**
     * Returns the live key set of books, so later adds and removals show through it, including
     * names whose books are not loaded.
     */
    public Set<String> getBookNames()
    {
        return books.keySet();
    }
    public String getThemeBackgroundName()
    {
        if (themeBackgroundName == null)
            themeBackgroundName = prefs.getString("theme_background_name", "");
        return themeBackgroundName;
    }
    /**
     * Built once under the storage temp directory and cached; returns null while no background
     * name is stored.
     */
    public File getThemeBackgroundFile()
    {
        if (themeBackgroundFile == null) {
            String n = getThemeBackgroundName();
            if (n.length() == 0)
                return null;
            themeBackgroundFile = new File(storage.getTempDir(), n);
        }
        return themeBackgroundFile;
    }
    /**
     * A null name removes the pref and caches "", so getThemeBackgroundName then returns ""
     * without touching prefs.
     */
    public void setThemeBackgroundName(String themeBackgroundName)
    {
        if (themeBackgroundName == null)
        {
            prefs.edit().remove("theme_background_name").apply();
            this.themeBackgroundName = "";
        }
        else
        {
            this.themeBackgroundName = themeBackgroundName;
            prefs.edit().putString("theme_background_name", this.themeBackgroundName).apply();
        }
        // Dropping the cached file makes the next getThemeBackgroundFile rebuild it from the new
        // name.
        this.themeBackgroundFile = null;
    }

    /**
     * Sample name to SoundPool id for the current set; cleared whenever its pool is released.
     */
    public final HashMap<String, Integer> soundIds = new HashMap<>();
    /**
     * Stored as a divisor: playSound passes 1/soundRate as the playback rate.
     */
    public float soundRate = 1.0f;

    public int colorGroup;

    /**
     * A key with a null value marks a book found on disk by loadBooks but not read yet.
     */
    private HashMap<String, Book> books;
    /**
     * Returns null for unknown names, loads an unread book on first request as file "book_" +
     * name, and otherwise returns the cached instance.
     */
    public Book getBook(String name)
    {
        Book book = null;
        if (books.containsKey(name))
            if (books.get(name) == null)
            {
                // A book with load status 2 is deleted and its map entry stays null, yet the
                // object is still returned to the caller.
                book = Book.load(this, "book_" + name, true);
                // status 2: the book could not be loaded
                if (book.loadStatus == 2)
                    book.deleteBook();
                else
                    books.put(name, book);
            }
            else
                book = books.get(name);
        return book;
    }
    /**
     * Replaces any book already stored under the name.
     */
    public void addBook(String name, Book book)
    {
        books.put(name, book);
    }
    /**
     * Saves the book only if it is loaded; an unread entry has nothing in memory to write.
     */
    public void refreshBook(String name)
    {
        if (books.containsKey(name))
        {
            Book book = books.get(name);
            if (book != null)
                book.saveBook();
        }
    }
    public boolean hasBook(String name)
    {
        return books.containsKey(name);
    }
    /**
     * Removes only the map entry; no book file is touched here.
     */
    public void removeBook(String name)
    {
        if (books.containsKey(name))
            books.remove(name);
    }
    private Book currentBook;
    /**
     * Gives null for an unknown name and for a name whose book is not loaded yet, since books.get
     * returns null in both cases.
     */
    public void setCurrentBook(String bookName)
    {
        currentBook = books.get(bookName);
    }
    public Book getCurrentBook()
    {
        return currentBook;
    }

    public void setSoundRate(float rate)
    {
        this.soundRate = rate;
        prefs.edit().putFloat("sound_rate", rate).apply();
    }
    public void setScales(float displayScale, float keyScale)
    {
        this.displayScale = displayScale;
        this.keyScale = keyScale;
        getPrefs().edit().putFloat("display_scale", this.displayScale).putFloat("key_scale", this.keyScale).apply();
    }
    /**
     * Only marks the group dirty; it reaches prefs when saveColorGroup is called.
     */
    public void setColorGroup(int group) {
        this.colorGroup = group;
        this.colorGroupDirty = true;
    }
    private boolean colorGroupDirty;

    public int getColorGroup()
    {return colorGroup;}

    /**
     * The dirty flag skips the write when the group was never changed in this process.
     */
    public void saveColorGroup()
    {
        if (colorGroupDirty)
            prefs.edit().putInt("color_group", colorGroup).apply();
    }

    public StorageManager getStorage()
    {
        return storage;
    }

    /**
     * Reuses one Toast, so a new message replaces the text and duration of the one on screen.
     */
    public void showToast(int msg, int duration)
    {
        if (toast == null)
            toast = Toast.makeText(this, msg, duration);
        else {
            toast.setText(msg);
            toast.setDuration(duration);
        }
        toast.show();
    }
    private Toast toast;
    public void showToastText(CharSequence msgText, int duration) {
        if (toast == null)
            toast = Toast.makeText(this, msgText, duration);
        else {
            toast.setText(msgText);
            toast.setDuration(duration);
        }
        toast.show();
    }

    public ClipboardManager getClipboard() {
        if (clipboard == null)
            clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        return clipboard;
    }

    /**
     * Fetches the notification service lazily and logs instead of throwing when the service is
     * missing.
     */
    public void notify(int id, Notification notification)
    {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.notify(id, notification);
        else
            System.err.println("Failed to get notification service");
    }
    /**
     * Channels exist only from API 26, so on older releases the call does nothing.
     */
    public void createChannel(NotificationChannel channel)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (notificationManager == null)
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
            else
                System.err.println("Failed to get notification service");
        }
    }
    public void cancelNotifications()
    {
        if (notificationManager == null)
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancelAll();
        else
            System.err.println("Failed to get notification service");
    }

    public void setContact(String contact)
    {
        this.contact = contact;
        prefs.edit().putString("contact", contact).apply();
    }
    /**
     * A missing pref leaves contact null, so the pref is read again on every call until setContact
     * stores one.
     */
    public String getContact()
    {
        if (this.contact == null)
            contact = prefs.getString("contact", null);
        return contact;
    }

    /**
     * Rebuilds the books map and picks currentBook. A leftover "cache" file wins: its text becomes
     * the current book and the book files are not listed. Otherwise each "book_" file is
     * registered, and only the one named by the "current_book" pref is loaded now. Finally a book
     * under the app name is guaranteed.
     */
    public void loadBooks()
    {
        books = new HashMap<>();
        File cacheFile = new File(getFilesDir(), "cache");
        String defaultName = getString(R.string.app_name);
        String bookName = prefs.getString("current_book", defaultName);
        // The cache text is read whole, with lines rejoined by newlines.
        if (cacheFile.exists())
        {
            try
            {
                FileInputStream inputStream = openFileInput("cache");
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                StringBuilder builder = new StringBuilder();
                String s;
                while ((s = bufferedReader.readLine()) != null)
                {
                    builder.append(s);
                    builder.append("\n");
                }
                // Drops the newline added after the last line, so the text matches the file.
                if (builder.length() > 0)
                    builder.delete(builder.length() - 1, builder.length());

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();

                currentBook = Book.create(this);
                currentBook.setBookName(prefs.getString("openedFile", defaultName));
                currentBook.setContentAt(builder.toString(), -1);
                books.put(currentBook.getBookName(), currentBook);

                // The "openedFile" pref is removed only once the cache file is gone, so a failed
                // delete keeps both together.
                if (cacheFile.delete())
                    prefs.edit().remove("openedFile").apply();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else
            for (File f : getFilesDir().listFiles())
                if (f.getName().startsWith("book_"))
                {
                    // Matches exactly "book_" + bookName: for "Song", "book_Song" has length 4 + 5
                    // = 9 with "Song" at index 5, while "book_Songs" fails the length test.
                    if ((f.getName().length() == bookName.length() + 5) && (f.getName().indexOf(bookName, 5) == 5))
                    {
                        Book book = Book.load(this, f.getName(), true);
                        if (book.loadStatus == 2)
                            book.deleteBook();
                        else
                        {
                            currentBook = book;
                            books.put(book.getBookName(), book);
                        }
                    }
                    else
                        books.put(f.getName().substring(5), null);
                }
        // The book named after the app always exists: a fresh one is made when missing, and it
        // becomes current if nothing else was chosen.
        if (!books.containsKey(defaultName))
        {
            Book book = Book.create(this);
            book.setBookName(defaultName);
            book.persisted = true;
            books.put(defaultName, book);
            if (currentBook == null)
                currentBook = book;
        }
        else if (currentBook == null)
        {
            currentBook = books.get(defaultName);
            if (currentBook == null)
            {
                Book book = Book.load(this, "book_" + defaultName, true);
                if (book.loadStatus == 2)
                {
                    book.deleteBook();
                    book = Book.create(this);
                    book.setBookName(defaultName);
                    book.persisted = true;
                }
                currentBook = book;
                books.put(defaultName, currentBook);
            }
        }
    }

    /**
     * Little-endian: byte i lands at bits 8i to 8i+7, so bytes 01 02 followed by six zeros give
     * 0x0201 = 513. The mask stops sign extension of negative bytes.
     */
    private long readLong(byte[] bytes, int off){
        long res = 0;
        for (int i = 0; i<8; i++)
            res |= ((long) (bytes[off + i] & 0xFF)) << (8 * i);
        return res;
    }
    /**
     * Inverse of readLong, lowest byte first.
     */
    private void writeLong(byte[] bytes, int off, long l){
        for (int i = 0; i<8; i++)
            bytes[off + i] = (byte) ((l >> (8*i)) & 0xFF);
    }

    /**
     * Writes 16 binary bytes (the most then the least significant half) and then the 36-character
     * text form, 52 bytes in all; prefs get a copy of both halves.
     */
    public boolean saveUuid(UUID uuid)
    {
        boolean flag = false;
        this.uuid = uuid;
        try
        {
            FileOutputStream outputStream = new FileOutputStream(storage.getNoMediaFile());
            byte[] bytes = new byte[16];
            writeLong(bytes, 0, uuid.getMostSignificantBits());
            writeLong(bytes, 8, uuid.getLeastSignificantBits());
            outputStream.write(bytes);
            outputStream.write(uuid.toString().getBytes());
            outputStream.close();
            prefs.edit().putLong("uuid_most", uuid.getMostSignificantBits()).putLong("uuid_least", uuid.getLeastSignificantBits()).apply();
            flag = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return flag;
    }
    /**
     * Returns the cached id, or reads the storage file; a wrong size, short read, parse error or
     * mismatch between the binary and text forms leaves null.
     */
    public UUID loadUuid()
    {
        if (uuid == null)
            try
            {
                FileInputStream inputStream = new FileInputStream(storage.getNoMediaFile());
                // 52 is the 16 binary bytes plus the 36-character text form that saveUuid writes.
                if (inputStream.available() == 52)
                {
                    byte[] bytes = new byte[52];
                    if (inputStream.read(bytes, 0, 52) == 52)
                    {
                        long most = readLong(bytes, 0), least = readLong(bytes, 8);
                        uuid = UUID.fromString(new String(bytes, 16, 36));
                        // Both encodings must agree, so a file altered in only one part is
                        // rejected.
                        if ((uuid.getMostSignificantBits() != most) || (uuid.getLeastSignificantBits() != least))
                            uuid = null;
                    }
                }
                inputStream.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        return uuid;
    }
    /**
     * Compares with the halves kept in prefs; on a mismatch it stores the new id and returns
     * false, so a second call with the same id returns true.
     */
    public boolean checkUuid(UUID uuid)
    {
        long most = prefs.getLong("uuid_most", 0x0L), least = prefs.getLong("uuid_least", 0x0L);
        if ((uuid.getMostSignificantBits() == most) && (uuid.getLeastSignificantBits() == least))
            return true;
        else
            prefs.edit().putLong("uuid_most", uuid.getMostSignificantBits()).putLong("uuid_least", uuid.getLeastSignificantBits()).apply();
        return false;
    }

    /**
     * The startup thread deletes this path on the next launch and clears the pref only when the
     * delete succeeds.
     */
    public void setDeleteFile(String path)
    {
        prefs.edit().putString("delete_file", path).apply();
    }

    /**
     * Loads the saved cookie store from the "identity" file. If WebService.checkDirectoryExists
     * rejects it, three remote addresses are tried in turn and the first one that passes is kept.
     * When none passes, null is left so the next call tries again.
     */
    public CookieManager getIdentity()
    {
        // The interned literal is the same object as in saveIdentity, so the two never run at
        // once.
        synchronized ("identity")
        {
            if (identity == null)
            {
                identity = new CookieManager();
                if (new File(getFilesDir() + "/identity").exists())
                    try
                    {
                        FileInputStream inputStream = openFileInput("identity");
                        identity.load(inputStream);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                if (!WebService.checkDirectoryExists(identity))
                {
                    for (String url : new String[]{"https://app-host.example/musicalculator-identity", "https://tieba.baidu.com/mo/q----,sz@320_240-1-3---2/m?kz=4339911204", "https://tieba.baidu.com/p/4339911204"})
                    {
                        // Each address starts from an empty store, so cookies from a failed
                        // attempt do not mix in.
                        identity.clear();
                        byte[] content = WebService.fetchBytes(url);
                        if (content != null)
                        {
                            ByteArrayInputStream inputStream = new ByteArrayInputStream(content);
                            try
                            {
                                identity.load(inputStream);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            // Returns early with the accepted store still cached in the field.
                            if (WebService.checkDirectoryExists(identity))
                                return identity;
                        }
                    }
                    identity = null;
                }
            }
            return identity;
        }
    }
    /**
     * Writes nothing while no identity has been built or fetched.
     */
    public void saveIdentity()
    {
        synchronized ("identity")
        {
            if (identity != null)
                try
                {
                    FileOutputStream outputStream = openFileOutput("identity", MODE_PRIVATE);
                    identity.save(outputStream);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Null content gives "fail" without any upload; otherwise the content bytes are uploaded under
     * fileName.
     */
    public String verifyInput(String uploadUrl, String fileName, String content, CookieManager cookieManager)
    {
        return content!=null?WebService.uploadFile(new ByteArrayInputStream(content.getBytes()), uploadUrl, fileName, cookieManager):"fail";
    }

    public AssetManager getAssetManager()
    {
        return assetManager;
    }

    /**
     * Builds a new SoundPool and starts loading every sample of the set, recording ids in
     * soundIds. Loading finishes later in the listener, which clears loading and, when asked,
     * hides the progress and shows a toast. Callers must clear soundIds and release the old pool
     * first, as changeSoundSet does.
     */
    public synchronized void loadSounds(String type, boolean showWhenFinish, ActionBar actionBar)
    {
        loading = true;
        if (actionBar != null)
        {
            // Posted to the action bar's view so the progress change runs on the UI thread even
            // when loadSounds runs on a worker.
            actionBar.post(new Runnable()
            {
                @Override
                public void run()
                {
                    actionBar.showProgress();
                }
            });
        }
        // API 21 and later use the builder with audio attributes; earlier releases use the
        // constructor.
        if (Build.VERSION.SDK_INT > 20)
        {
            SoundPool.Builder builder = new SoundPool.Builder();
            // One stream when multiple sounds are off, so a new note cuts the previous one.
            builder.setMaxStreams(allowMultiSounds?8:1);
            AudioAttributes.Builder attributesBuilder = new AudioAttributes.Builder();
            attributesBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
            attributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            attributesBuilder.setUsage(AudioAttributes.USAGE_MEDIA);
            builder.setAudioAttributes(attributesBuilder.build());
            soundPool = builder.build();
        }
        else
            //noinspection deprecation
            soundPool = new SoundPool(allowMultiSounds?8:1, AudioManager.STREAM_MUSIC, 0);
        // The counter belongs to this listener and thus to this pool only, so a reload starts
        // again from zero.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            int loaded = 0;
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Counted under loadSounds' lock, so only once every id of the set has been added.
                synchronized (MainApplication.this)
                {
                    loaded++;
                    // Completion is judged against soundIds, so a sample whose load call returned
                    // 0 was never added and is not waited for.
                    if (loaded == soundIds.size())
                    {
                        if (showWhenFinish)
                        {
                            if (actionBar != null)
                                actionBar.hideProgress();
                            showToast(R.string.load_finish, Toast.LENGTH_LONG);
                        }
                        loading = false;
                    }
                }
            }
        });
        // The built-in set is listed from the assets folder of the same name.
        if (type.equals("New B"))
            try
            {
                for (String fileName : getAssetManager().list(type))
                    try
                    {
                        int id = soundPool.load(getAssetManager().openFd(type + "/" + fileName), 1);
                        // The key is the file name up to its last dot, for example "c1.ogg" gives
                        // "c1".
                        if (id != 0) soundIds.put(fileName.substring(0, fileName.lastIndexOf('.')), id);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        else
        {
            // Other sets live in a folder of that name inside the "default" sound pack.
            File dir = new File(storage.getSoundPack("default"), type);
            // A missing folder switches to the built-in set: the pool just built is released and
            // loading restarts with "New B", still holding this lock.
            if (!dir.exists()) {
                soundPool.release();
                soundType = "New B";
                loadSounds(soundType, showWhenFinish, actionBar);
                return;
            }
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    // The regex strips only the last extension: "a.b.wav" gives "a.b".
                    int soundId = soundPool.load(file.getAbsolutePath(), 1);
                    // A name without an extension is the key as it stands.
                    if (soundId!=0)
                        soundIds.put(file.getName().replaceFirst("\\.[^.]*$", ""), soundId);
                }
            }
        }
    }
    /**
     * Does nothing when the set is already current; otherwise it switches and reloads on a new
     * thread, with progress and a toast at the end.
     */
    public void changeSoundSet(final String type, final ActionBar actionBar) {
        if (!type.equals(soundType)) {
            soundIds.clear();
            soundPool.release();
            soundType = type;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadSounds(soundType, true, actionBar);
                }
            }).start();
        }
    }

    /**
     * The name must be a key loaded into soundIds for the current pool. The rate is the inverse of
     * soundRate, so a soundRate of 2 plays at half speed.
     */
    public void playSound(String name, int leftVolume, int rightVolume, int priority, int loop) {
        soundPool.play(soundIds.get(name), leftVolume, rightVolume, priority, loop, 1/soundRate);
    }
    public boolean isCalculatorSilent() {
        return calculatorSilent;
    }

    private HashMap<String, String> readIds;
    /**
     * Read once from the "readIds" file, one id per line; the map serves as a set, every value
     * being null.
     */
    public HashMap<String, String> getReadIds()
    {
        if (readIds == null)
        {
            readIds = new HashMap<>();
            if (new File(getFilesDir(), "readIds").exists())
            {
                try
                {
                    FileInputStream inputStream = openFileInput("readIds");
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                    String s;
                    while ((s=bufferedReader.readLine())!=null)
                        readIds.put(s, null);

                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return readIds;
    }

    private ArrayList<WebService.Message2> messages;
    /**
     * Fetches the messages and read ids if needed, then keeps messages whose id is unread and
     * whose priority is not the one escaped string that is filtered out.
     */
    public ArrayList<WebService.Message2> getUnreadMessages()
    {
        getMessages();
        getReadIds();
        ArrayList<WebService.Message2> arrayList = new ArrayList<>();
        if (messages!=null) {
            for (WebService.Message2 message: messages) {
                if (!readIds.containsKey(message.getMessageId())&&!message.getPriority().equals("\u9690\u85CF"))
                    arrayList.add(message);
            }
        }
        return arrayList;
    }
    /**
     * A null result from WebService is not cached, so the next call fetches again.
     */
    public ArrayList<WebService.Message2> getMessages() {
        if (messages==null)
            messages = WebService.getMessages();
        return messages;
    }
    /**
     * Replaces the cached set and rewrites the file with one id per line.
     */
    public void saveReadIds(HashMap<String, String> readIds) {
        MainApplication.this.readIds = readIds;
        StringBuilder stringBuilder = new StringBuilder();
        for (String k:readIds.keySet())
            stringBuilder.append(k).append("\n");
        // Trimming drops the final newline, so the file does not end in a blank line.
        stringBuilder = new StringBuilder(stringBuilder.toString().trim());
        try {
            FileOutputStream outputStream = openFileOutput("readIds", MODE_PRIVATE);
            outputStream.write(stringBuilder.toString().getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns null when the "messages" file is missing or holds only whitespace. Otherwise it
     * returns every block between the escaped opening and closing tags that Message2 can parse. A
     * read error after opening returns what was parsed before it.
     */
    public ArrayList<WebService.Message2> loadMessages() {
        ArrayList<WebService.Message2> messages = new ArrayList<>();
        try {
            FileInputStream inputStream = openFileInput("messages");
            StringBuilder stringBuilder = new StringBuilder();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String s;
            try {
                while ((s=bufferedReader.readLine())!=null)
                    stringBuilder.append(s).append("\n");

                stringBuilder = new StringBuilder(stringBuilder.toString().trim());

                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();

                if (stringBuilder.length()<=0)
                    return null;

                // Each search for the next opening tag starts at e, just past the previous closing
                // tag.
                for (int b = stringBuilder.indexOf("[\u6D88\u606F]", 0), e;b != -1; b = stringBuilder.indexOf("[\u6D88\u606F]", e)) {
                    e = stringBuilder.indexOf("[/\u6D88\u606F]", b) + ("[/\u6D88\u606F]").length();
                    // With no closing tag, indexOf gives -1 and e becomes the tag length minus 1;
                    // that value stops the loop and drops the unclosed block.
                    if (e == -1 + ("[/\u6D88\u606F]").length())
                        break;
                    s = stringBuilder.substring(b, e);
                    try {
                        messages.add(new WebService.Message2(s));
                    } catch (Exception e1) {
                        // A malformed block is skipped and the scan goes on with the next one.
                        e1.printStackTrace(); //Format error
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return messages;
    }
    /**
     * Concatenates each message's text form without separators; loadMessages relies on the tags in
     * that text to split them again.
     */
    public void saveMessages(ArrayList<WebService.Message2> messages) {
        StringBuilder stringBuilder = new StringBuilder();
        for (WebService.Message2 m:messages)
            stringBuilder.append(m.toString());
        try {
            FileOutputStream outputStream = openFileOutput("messages", MODE_PRIVATE);
            try {
                outputStream.write(stringBuilder.toString().getBytes());
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public boolean isResourcesReady() {
        return resourcesReady;
    }

    /**
     * Only prefs, themeBase, colorGroup and keepColor are set on the calling thread. Every other
     * setting keeps its Java default (false/0/null) until the background thread has read it, so
     * readers must check started or loading.
     */
    @Override
    public void onCreate()
    {
        // Raised here so readers see loading until the sample set finishes.
        loading = true;
        instance = this;
        storage = new StorageManager();
        prefs = getSharedPreferences("base_data", MODE_PRIVATE);
        // Theme base, colour group and keep-colour are read on the calling thread, with 2 as the
        // default theme base.
        this.themeBase = prefs.getInt("theme_base", 2);
        this.colorGroup = prefs.getInt("color_group", 0);
        // Read with the colour group: the first screen's colours are taken before storage is ready.
        keepColor = prefs.getBoolean("keep_color", false);
        // Heavy startup work runs off the main thread so onCreate returns quickly.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                assetManager = MainApplication.this.getAssets();
                // wait returns only on a notify of the same interned literal, an interrupt or a
                // spurious wake-up, so the loop re-checks storage.isReady each time.
                synchronized ("New B")
                {
                    while (!storage.isReady()) {
                        try {
                            "New B".wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                displayScale = getPrefs().getFloat("display_scale", 1);
                playSpeed = getPrefs().getInt("play_speed", 90);
                soundRate = prefs.getFloat("sound_rate", 1.0f);
                keyScale = prefs.getFloat("key_scale", 1);
                showKeyPressed = prefs.getBoolean("show_key_pressed", true);
                playAtPoint = getPrefs().getBoolean("play_at_point", false);
                autoFillSpeed = getPrefs().getBoolean("auto_fill_speed", true);
                showDonation = prefs.getBoolean("show_donation", false);
                keepScreenOn = prefs.getBoolean("keep_screen_on", true);
                allowMultiSounds = prefs.getBoolean("allow_multi_sounds", true);
                playControllable = prefs.getBoolean("play_controllable", true);
                rememberStartPoint = prefs.getBoolean("remember_start_point", true);
                mergeSpace = prefs.getBoolean("merge_space", true);
                mergeLineFeed = prefs.getBoolean("merge_line_feed", true);
                vibrateOnLongClick = prefs.getBoolean("vibrate_on_long_click", true);
                allowGlissando = prefs.getBoolean("allow_glissando", true);

                calculatorByDefault = prefs.getBoolean("calculator_by_default", false);
                calculatorSilent = prefs.getBoolean("calculator_silent", false);

                // Books need storage ready and the prefs above, hence this point in the sequence.
                loadBooks();

                // Set before sounds start loading: started covers settings and books only, and
                // loading tells when the samples are done.
                started = true;

                soundType = prefs.getString("type", "New B");
                // Skipped when a pool already exists, for example after a sound set change made
                // before this point.
                if (soundPool == null)
                    loadSounds(soundType, false, null);

                String deleteFile = prefs.getString("delete_file", null);

                // A stored path is deleted once; the pref is cleared only on success, so a failed
                // delete is retried on the next start.
                if (deleteFile != null)
                    if (new File(deleteFile).delete())
                        prefs.edit().putString("delete_file", null).apply();
            }
        }).start();
        // Created on the main thread right after the worker starts, before super.onCreate.
        exceptionHandler = CrashHandler.getInstance(this,getString(R.string.exception_title));

        super.onCreate();
    }
}
