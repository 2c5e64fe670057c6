/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash, it appends
 * the stack trace of the exception and all its causes to a private app file named "exception",
 * optionally keeping only frames matching package filters, shows a toast, and exits the process
 * after two seconds. getInstance creates and initializes the single instance once. readException
 * and clearException let a later launch read and delete the saved traces. The context is held
 * through a weak reference.
 */
package com.zenrenor.support.util;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private WeakReference<Context> contextRef;

    private String message;

    private boolean enableFilter;

    /**
     * Read only when enableFilter is true, in which case it must not be null; a frame is kept if
     * its class name contains any entry.
     */
    private String[] packageFilter;

    private static CrashHandler instance;

    /**
     * Only the first call's context and message are used; later arguments are ignored.
     */
    public static CrashHandler getInstance(Context context, String message) {
        if (instance == null) {
            instance = new CrashHandler();
            instance.init(context, message);
        }
        return instance;
    }

    private void saveException(Throwable ex) {
        try {
            StringBuilder exceptionMessage = new StringBuilder();
            // Walks the cause chain, writing each throwable's toString line followed by its kept
            // frames.
            while (ex != null) {
                StackTraceElement[] stackTraceElements = ex.getStackTrace();


                exceptionMessage.append(ex.toString()).append('\n');

                for (StackTraceElement element : stackTraceElements) {
                    if (enableFilter) {
                        for (String filter : packageFilter) {
                            if (element.getClassName().contains(filter)) {
                                exceptionMessage.append(element.toString()).append("\n");
                                break;
                            }
                        }
                    } else {
                        exceptionMessage.append(element.toString()).append("\n");
                    }
                }

                ex = ex.getCause();
            }

            // MODE_APPEND adds each crash after the earlier ones instead of overwriting them.
            FileOutputStream out = contextRef.get().openFileOutput("exception", Context.MODE_APPEND);

            out.write(exceptionMessage.toString().getBytes());

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String readException() {
        StringBuilder text = new StringBuilder();

        try {
            // A missing file yields null rather than an empty string; otherwise the text is
            // trimmed.
            FileInputStream in = contextRef.get().openFileInput("exception");

            InputStreamReader streamReader = new InputStreamReader(in);

            BufferedReader reader = new BufferedReader(streamReader);

            String line;
            try {
                while ((line = reader.readLine())  != null) {
                    text.append(line).append("\n");
                }
                in.close();
                streamReader.close();
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            return null;
        }

        return text.toString().trim();
    }

    public void init(Context context, String message) {
        this.contextRef = new WeakReference<>(context);
        this.message = message;
        // Replaces whatever default handler was installed before, without chaining to it.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public boolean clearException() {
        return this.contextRef.get().deleteFile("exception");
    }

    @Override
    public void uncaughtException(Thread t, final Throwable ex) {
        if (ex != null) {
            ex.printStackTrace();

            // The toast is shown from a new thread with its own Looper, because the crashing
            // thread may be unable to run one; Looper.loop keeps that thread alive until exit.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    saveException(ex);
                    Looper.prepare();
                    Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }).start();

            try {
                // The pause gives the background thread time to write the file and show the toast
                // before exit(1); if the sleep is interrupted, the process is not exited here.
                Thread.sleep(2000);
                System.exit(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
