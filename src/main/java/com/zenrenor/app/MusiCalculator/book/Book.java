/*
 * Keeps one named text that can be stored in two places: an exported ".txt" in the music books
 * directory, written by saveToFile, and a private "book_" copy in the app's files, written by
 * saveBook. The saved flag tracks whether the export is current and persisted whether the private
 * copy is. Changing the name or the text clears both flags. load reads either form back and sets
 * the flags from where the text came from. The private copy's first character can hold a 't' or
 * 'f' marker, which saveBook writes and load strips.
 */
package com.zenrenor.app.MusiCalculator.book;

import android.content.Context;

import com.zenrenor.app.MusiCalculator.MainApplication;
import com.zenrenor.app.MusiCalculator.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class Book {
    /**
     * saved means the export matches the current text, and persisted means the private copy does.
     */
    public boolean saved = false
            , persisted = true;
    private String bookName;
    private String content;
    /**
     * -1 means no limit. Only load sets a limit, from a file name that starts with "❴N❵".
     */
    private int pageLimit = -1;

    public int loadStatus = 0 // 0-fine 1-page limit 2-read error 3-other fault
            , position = 0;

    private final Context context;
    /**
     * Name of the current private copy. saveBook and deleteBook use it to remove the old "book_"
     * file after a rename.
     */
    private String lastSavedName;
    /**
     * True when the private copy on disk starts with the 't' marker. saveToFile then leaves
     * persisted alone, because that copy already records the export.
     */
    public boolean hasHeader = false;

    private Book(Context context) {
        this.context = context;
    }

    public static Book create(Context context) {
        return new Book(context);
    }

    public static Book load(Context context, String fileName, boolean isPrivateCopy) {
        Book book = new Book(context);
        try {
            // For private copies the name includes the "book_" prefix, which is cut off further
            // down.
            FileInputStream fileInputStream = new FileInputStream((isPrivateCopy ? context.getFilesDir() : MainApplication.instance.getStorage().getMusicBooksDir()) + "/" + fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            try {
                String s;
                // readLine drops both "\n" and "\r\n" endings, so the text is rebuilt with '\n'
                // only. The next line then removes the newline added after the last line.
                while ((s = bufferedReader.readLine()) != null) {
                    stringBuilder.append(s).append('\n');
                }
                if (stringBuilder.length() > 0) stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
                boolean saved = false;
                if(isPrivateCopy) {
                    // A leading 't' in a private copy marks text that was also exported, a leading
                    // 'f' text that was not and starts with 't' or 'f'. The marker is stripped from
                    // the content.
                    if(stringBuilder.length() >= 1 && stringBuilder.substring(0, 1).equals("t")) {
                        saved = true;
                    } else if(stringBuilder.length() >= 1 && stringBuilder.substring(0, 1).equals("f")) {
                        stringBuilder.delete(0, 1);
                    }
                }
                if(saved) {
                    stringBuilder.delete(0, 1);
                    book.hasHeader = true;
                }
                bufferedReader.close();
                inputStreamReader.close();
                fileInputStream.close();
                if (isPrivateCopy) {
                    // Drops the five characters of "book_", so "book_Song" becomes "Song".
                    fileName = fileName.substring(5);
                } else if (fileName.startsWith("❴")) { //contains page limit
                    final int idx = fileName.indexOf("❵");
                    if (idx != -1) {
                        try {
                            // The number is clamped to 50..1000 and written to the front of the
                            // content as "<N>". For example, "❴30❵Song.txt" gives limit 50,
                            // content "<50>…" and name "Song". A number that does not parse sets
                            // loadStatus 3 and leaves the limit at -1.
                            int num = Integer.parseInt(fileName.substring(1, fileName.indexOf("❵")));
                            if (num < 50) num = 50;
                            else if (num > 1000) num = 1000;
                            book.pageLimit = num;
                            book.loadStatus = 1;
                            stringBuilder.insert(0, String.format(Locale.getDefault(), "<%d>", num));
                        } catch (Exception e) {
                            e.printStackTrace();
                            book.loadStatus = 3;
                        }
                        fileName = fileName.substring(idx + 1, fileName.lastIndexOf('.'));
                    } else fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                } else {
                    fileName = fileName.substring(0, fileName.lastIndexOf('.'));
                }
                book.lastSavedName = fileName;
                book.setBookName(fileName);
                book.setContentAt(stringBuilder.toString(), -1);
                // Must follow setBookName and setContentAt, because both reset the flags. Exports
                // count as saved but not persisted, unless the file name held a page limit: that
                // book's name and text differ from the file's. Private copies count as persisted,
                // and as saved only with the 't' header.
                book.persisted = isPrivateCopy;
                book.saved = !isPrivateCopy && book.loadStatus == 0 || saved;
            } catch (IOException e) {
                // On a read or open failure the book comes back with no name or content and
                // loadStatus 2.
                book.loadStatus = 2;
                e.printStackTrace();
                try { bufferedReader.close(); } catch (IOException ignored) { }
            }
        } catch (FileNotFoundException e) {
            book.loadStatus = 2;
            e.printStackTrace();
        }
        return book;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        // A null name falls back to the app name.
        this.bookName = bookName == null ? context.getString(R.string.app_name) : bookName;
        saved = persisted = false;
    }

    public void setContentAt(String text, int pos) {
        // The flags are cleared only when the text really changes, while the position is always
        // updated.
        if (content == null || !content.equals(text)) {
            content = text;
            saved = persisted = false;
        }
        position = pos;
    }

    public int getPageLimit() {
        return pageLimit;
    }

    /**
     * Writes the text as bookName + ".txt" using the platform default charset and overwrites any
     * file of that name. Returns the absolute path, or null if there is no text or name, the
     * export is already current, or the write fails.
     */
    public String saveToFile() {
        String path = null;
        if (content != null && bookName != null && !saved) {
            try {
                File f = new File(MainApplication.instance.getStorage().getMusicBooksDir(), bookName + ".txt");
                FileOutputStream fileOutputStream = new FileOutputStream(f);
                try {
                    fileOutputStream.write(content.getBytes());
                } finally {
                    fileOutputStream.close();
                }
                saved = true;
                if (!hasHeader) persisted = false;
                path = f.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    public void saveBook() {
        if (persisted) return;
        if (content != null) {
            // After a rename the private copy under the old name is deleted, so only one copy
            // remains.
            if(!bookName.equals(lastSavedName)) {
                context.deleteFile("book_" + lastSavedName);
            }
            lastSavedName = bookName;
            try {
                FileOutputStream fileOutputStream = context.openFileOutput("book_" + bookName, Context.MODE_PRIVATE);
                try {
                    // 't' records that the text was exported. 'f' is written for unexported text
                    // that itself starts with 't' or 'f'. For example, "tune" is stored as
                    // "ftune", and load strips the 'f' back to "tune".
                    if(saved) fileOutputStream.write("t".getBytes());
                    else if(content.startsWith("t") || content.startsWith("f")) fileOutputStream.write("f".getBytes());
                    fileOutputStream.write(content.getBytes());
                } finally {
                    fileOutputStream.close();
                }
                persisted = true;
                hasHeader = saved;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteBook() {
        // Removes both the current private copy and, after an unsaved rename, the one under the
        // old name. The exported ".txt" is kept.
        if(!bookName.equals(lastSavedName)) context.deleteFile("book_" + lastSavedName);
        context.deleteFile("book_" + bookName);
    }

    @Override
    public String toString() {
        return content;
    }
}
