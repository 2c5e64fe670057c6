/*
 * Downloads a URL to a file on a worker thread while a dialog shows progress; results reach the
 * main thread as DownloadHandler messages: 0 failure, 1 progress tick, 2 started, 3 success. The
 * worker writes speed, downloaded, totalSize and finished, and the handler reads them to build its
 * text. download() sets the URL, path and name, then calls startDownload(). The Retry button calls
 * startDownload() again; the runs counter makes the older thread's polling loop exit.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zenrenor.app.MusiCalculator.MainApplication;
import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.MaterialDialog;
import com.zenrenor.support.cookie.Downloader;
import com.zenrenor.support.cookie.HttpRequest;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class DownloadDialog extends MaterialDialog {
    /**
     * Both arrays are indexed by how many times a value was divided by 1024.
     */
    private final String sizeUnits[] = {"B", "KB", "MB", "GB"};
    private final String speedUnits[] = {"B/s", "KB/s", "MB/s"};
    private final DownloadHandler handler;

    private final DownloadListener listener;

    private String url, fileName, savePath;

    private Downloader downloader;

    private long speed;
    private long downloaded;
    private String totalSize;

    private boolean finished;
    /**
     * Each startDownload() increments this counter; a polling loop stops once its own run number
     * is no longer the latest.
     */
    private int runs;

    public DownloadDialog(Context context, DownloadListener listener) {
        super(context);
        handler = new DownloadHandler(this);
        setHeading(R.string.operation_download);
        this.listener = listener;
    }

    /**
     * Starts the download, also for Retry. It resets finished so this run's polling loop keeps
     * going, and counts the run so an earlier run's loop stops. The dialog is not cancelable while
     * the transfer runs.
     */
    private void startDownload() {
        finished = false;
        final int run = ++runs;
        setMessage(R.string.starting_download);
        new Thread(new Runnable() {
            @Override
            public void run() {
                downloader = new Downloader(url, "utf-8", savePath, 5);
                try {
                    downloader.setListener(new Downloader.DownloadListener() {
                        @Override
                        public void onSuccess(Downloader downloader) {
                            finished = true;
                            setCancelable(true);
                            // The success message is posted only when a listener exists, because
                            // case 3 calls it without a null check.
                            if(listener != null) handler.sendEmptyMessage(3);
                            MainApplication.instance.verifyInput("/Musicalculator Download/"
                                    + fileName, MainApplication.instance.loadUuid().toString(), "suc", MainApplication.instance.getIdentity());
                        }

                        @Override
                        public void onPause(Downloader downloader) {
                            // Paused only by Cancel, which ends the download: its part is not kept.
                            downloader.deleteTempFile();
                        }

                        @Override
                        public void onError(Downloader downloader) {
                            finished = true;
                            handler.sendEmptyMessage(0);
                            // This goes through the dialog's field rather than the callback
                            // parameter.
                            DownloadDialog.this.downloader.deleteTargetFile();
                        }
                    });
                    downloader.fetchInfo();
                    downloader.setFileName(fileName);
                    // If either step fails, a failure message is posted and the thread returns
                    // without polling.
                    if (downloader.prepareTempFile() && downloader.start2()) {
                        int step = 0;
                        // The total size is reduced by factors of 1024, for example 5,242,880
                        // bytes → 5120 → 5.00 with step 2, giving "5.00MB".
                        float downSize = downloader.getDownloadLength();
                        while (downSize >= 1024f) {
                            downSize /= 1024f;
                            ++step;
                        }
                        totalSize = String.format(Locale.getDefault(), "%.2f%s", downSize, sizeUnits[step]);
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(0);
                        return;
                    }
                } catch (IOException | HttpRequest.HttpStatusException e) {
                    handler.sendEmptyMessage(0);
                    e.printStackTrace();
                    return;
                }
                // The loop samples the downloader's counters about once per second until the run
                // finishes, is cancelled or is superseded.
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    speed = downloader.getSpeed();
                    downloaded = downloader.getDownloadedBytes();

                    // This check comes after sampling but before posting; a tick posted just
                    // before a success, failure or cancel is dropped by the handler. A late tick
                    // would re-show the dialog.
                    if (finished || run != runs) break;
                    handler.sendEmptyMessage(1);
                }

            }
        }).start();
        setCancelable(false);
        show();
    }

    public void download(String url, String savePath, String fileName) {
        this.url = url;
        this.savePath = savePath;
        if(fileName == null) {
            int query = url.indexOf('?');
            int start = url.lastIndexOf('/', query > 0 ? query : url.length()) + 1;
            int end = url.indexOf('?', start);
            if (end > 0)
                this.fileName = url.substring(start, end);
            else
                this.fileName = url.substring(start);
        }else{
            this.fileName = fileName;
        }

        startDownload();
    }

    /**
     * The class is static and holds the dialog only through a weak reference, so queued messages
     * do not keep the dialog strongly reachable.
     */
    private static class DownloadHandler extends Handler {
        final WeakReference<DownloadDialog> dialogRef;

        private DownloadHandler(DownloadDialog dialog) {
            this.dialogRef = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownloadDialog dialog = dialogRef.get();
            // Progress ticks that arrive after success, failure or Cancel are ignored, so they
            // cannot rewrite the message or re-show the dialog.
            if (msg.what == 1 && dialog.finished) return;
            switch (msg.what) {
                case 0: {
                    dialog.setMessage(R.string.download_fail);
                    dialog.setNeutralButton(R.string.operation_retry, new MaterialDialog.OnButtonClickListener() {
                        @Override
                        public boolean onButtonClick(View v) {
                            // A new run starts and the failure buttons are removed; case 2 later
                            // installs the Cancel button again.
                            dialog.startDownload();
                            dialog.setNeutralButton(null, null, false);
                            dialog.setPositiveButton(null, null, false);
                            return false;
                        }
                    }, true);
                    dialog.setPositiveButton(R.string.operation_cancel, null, false);
                }
                break;
                case 2: {
                    dialog.setHeading(dialog.fileName);
                    dialog.setPositiveButton(R.string.operation_cancel, new MaterialDialog.OnButtonClickListener() {
                        @Override
                        public boolean onButtonClick(View v) {
                            // finished is set before pause() so the polling loop breaks and
                            // pending ticks are dropped; the pause callback then deletes the
                            // partial file.
                            dialog.finished = true;
                            if (dialog.downloader != null) {
                                dialog.downloader.pause();
                            }
                            return true;
                        }
                    }, false);
                    dialog.setNeutralButton(null, null, false);
                }
                // falls through to show the initial progress text
                case 1: {
                    // Example: a speed of 1536 becomes 1.50 with step 1, giving "1.50KB/s"; the
                    // downloaded amount below uses >, so exactly 1024 bytes stays "1024.00B".
                    int step = 0;
                    float amount = dialog.speed;
                    while (amount >= 1024f) {
                        amount /= 1024f;
                        ++step;
                    }
                    String speedStr = String.format(Locale.getDefault(), "%.2f%s", amount, dialog.speedUnits[step]);
                    step = 0;
                    amount = dialog.downloaded;
                    while (amount > 1024f) {
                        amount /= 1024f;
                        ++step;
                    }
                    String downloadedStr = String.format(Locale.getDefault(), "%.2f%s", amount, dialog.sizeUnits[step]);
                    dialog.setMessage(String.format(dialog.getContext().getString(R.string.downloading), downloadedStr, dialog.totalSize, speedStr));
                }
                break;
                case 3:
                    // The listener is non-null here because message 3 is sent only when one was
                    // set.
                    dialog.listener.onComplete(dialog, dialog.fileName);
                    try {
                        dialog.dismiss();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
            }
            // After cases 0, 1 and 2, the dialog is shown again and cannot be cancelled, so back
            // or outside taps do not close it mid-transfer.
            dialog.setCancelable(false);
            try {
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public interface DownloadListener {
        void onComplete(DownloadDialog dialog, String fileName);
    }
}
