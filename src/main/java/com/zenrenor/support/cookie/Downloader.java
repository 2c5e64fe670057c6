/*
 * Downloads one HTTP resource into a preallocated temporary file, splitting it into byte ranges
 * that worker threads fetch with their own requests. Callers must call fetchInfo, then
 * prepareTempFile, then start2. fetchInfo learns the length, range support and a file name.
 * prepareTempFile sizes the temp file and arms the start guard. start2 hands out contiguous
 * ranges. Workers write into the shared file at their own offsets and report through the
 * synchronized onWorkerPaused and onWorkerFinished, which share finishedCount so the listener
 * fires once every worker has reported. The volatile paused flag is the only signal that reaches
 * running workers.
 */
package com.zenrenor.support.cookie;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Locale;

/**
 * a http downloader implement
 */
public class Downloader {

    private final String url;

    private final String charset;

    /**
     * One slot per worker, sized to threadCount; slots stay null until start2 fills them, which
     * getDownloadedBytes tolerates.
     */
    private RangeWorker[] workers;

    /**
     * saveDir starts as the target directory, and prepareTempFile appends fileName to it, so
     * afterwards it holds the full target path used for the rename and by deleteTargetFile.
     */
    private String saveDir, fileName, tempPath;

    private int threadCount;

    private CookieManager cookieStore;

    private String userAgent, referer;

    /**
     * startOffset is the first byte of the span to fetch and downloadLength its size;
     * contentLength is the server-reported size, or -1 when unknown.
     */
    private long startOffset, contentLength, downloadLength;

    /**
     * Stays -1 until prepareTempFile succeeds and sets it to 0; start2 only runs while it is 0,
     * and getSpeed then keeps the previous sample in it.
     */
    private long lastDownloadedBytes;

    private boolean rangeSupported = false;

    /**
     * Written by the caller's thread and read in every worker loop, hence volatile.
     */
    private volatile boolean paused;

    private DownloadListener listener;

    /**
     * Counts workers that reported either pause or finish; only touched inside the synchronized
     * callbacks and reset by start2.
     */
    private int finishedCount;

    /**
     * Set by a worker that could not complete its range, so the last report goes to onError.
     */
    private boolean failed;

    /**
     * create a downloader instance
     * @param url resource's address
     * @param charset resource's charset
     * @param saveDir directory where keeps the downloaded file
     * @param threadCount number of worker threads, 2 is used if not positive
     */
    public Downloader(String url, String charset, String saveDir, int threadCount) {
        this.lastDownloadedBytes = -1;
        this.paused = false;
        this.url = url;
        this.charset = charset;
        this.saveDir = saveDir;
        // Zero or negative counts fall back to two workers.
        this.threadCount = threadCount > 0 ? threadCount : 2;
        workers = new RangeWorker[this.threadCount];
    }

    /**
     * create a default request according to this, the resulting request's final state is concerned with current state.
     * Usually not override, unless want to change target http url
     * we assume a http-GET here
     * @return a request instance with default state.
     */
    protected HttpRequest createRequest() throws MalformedURLException {
        // Each call builds a fresh request, so every worker and fetchInfo get their own
        // HttpRequest and connection instead of sharing one.
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET, url, charset);
        if (referer != null) {
            request.setReferer(referer);
        }
        if (userAgent != null) {
            request.setUserAgent(userAgent);
        }
        if (cookieStore != null) {
            request.setCookieStore(cookieStore);
        }
        return request;
    }

    /**
     * callback registration
     * @param listener a callback
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * set name of downloaded file, use the file name suggestion from server if not set
     * @param name file name
     */
    public void setFileName(String name) {
        this.fileName = name;
    }

    /**
     * obtain the downloaded bytes
     * @return the downloaded bytes
     */
    public long getDownloadedBytes() {
        long cnt = 0;
        // Sums the per-worker counters; they are plain longs written by worker threads, so the
        // total is a snapshot.
        for (RangeWorker worker : workers) {
            if (worker != null) cnt += worker.downloadedBytes;
        }
        return cnt;
    }

    /**
     * obtain current download speed
     * NOTE that the returned value is the bytes downloaded since the previous call, not KB
     * @return current download speed
     */
    public long getSpeed() {
        final long downloaded = getDownloadedBytes();
        // Example: the first call after prepareTempFile with 4096 bytes done returns 4096, and a
        // later call at 10240 returns 6144, so the rate unit is the caller's own polling interval.
        long speed = downloaded - lastDownloadedBytes;
        lastDownloadedBytes = downloaded;
        return speed;
    }

    /**
     * fetch server's information, should be called first
     * if a blocking operation is unacceptable, put this method call in a new worker thread.
     * may throw exception if something is wrong
     */
    public void fetchInfo() throws IOException {
        final HttpRequest request = createRequest();
        // Only the response headers are used here; the body is never read before disconnecting.
        final HttpURLConnection connection = request.execute(null);
        request.disconnect();
        try {
            // A missing or non-numeric Content-Length makes parseLong throw, which leaves the
            // length as -1.
            contentLength = Long.parseLong(connection.getHeaderField("Content-Length"));
        } catch (Exception e) {
            contentLength = -1;
        }
        // Ranged mode needs a known length and exactly "bytes" in Accept-Ranges; otherwise a
        // single worker is forced and the array is rebuilt to one slot.
        if (contentLength >= 0 && "bytes".equals(connection.getHeaderField("Accept-Ranges"))) {
            rangeSupported = true;
        } else {
            threadCount = 1;
            workers = new RangeWorker[1];
        }
        startOffset = 0;
        downloadLength = contentLength;

        String suggestName = request.getContentDisposition();
        if (suggestName == null) {
            int off = url.lastIndexOf('/') + 1;
            if (off > 0) {
                suggestName = url.substring(off);
            } else {
                suggestName = "unknown file";
            }
        }
        fileName = baseName(suggestName);
    }

    /**
     * strip any directory part from a suggested file name
     * @param name suggested name
     * @return last path element of the name
     */
    private static String baseName(String name) {
        // Taking the later of either separator handles both slash styles, and -1 from both gives
        // 0, keeping the whole name. Example: "dir\\..\\x.bin" becomes "x.bin", while "a/.."
        // becomes "unknown file".
        int off = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1;
        String base = name.substring(off);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            return "unknown file";
        }
        return base;
    }

    /**
     * obtain download length (bytes) 下载文件长度
     * @return length (bytes) to be downloaded
     */
    public long getDownloadLength() {
        return downloadLength;
    }

    /**
     * may be necessary if you want to abort this download
     * when the file itself is no longer needed.
     * @return true if deletion succeeded.
     */
    public boolean deleteTempFile() {
        // tempPath is only set by prepareTempFile, so this must follow it.
        return new File(tempPath).delete();
    }

    /**
     * NOTE that this method should be called after the successful downloading.
     * may be necessary if you don't want the downloaded file.
     * @return true if delete succeeded.
     */
    public boolean deleteTargetFile() {
        return new File(saveDir).delete();
    }

    /**
     * establish temporary file
     * Should be called after fetchInfo call success
     * @return whether a temp file is successfully established
     */
    public boolean prepareTempFile() {
        // The name is appended on every call, so this must run only once per instance.
        saveDir += (saveDir.endsWith("/") ? "" : "/") + fileName;
        // An unknown length of -1 skips file creation and returns false, leaving start2 disabled.
        if (startOffset >= 0 && downloadLength >= 0) {
            // A partial span gets a suffix with its inclusive byte bounds (start 0, length 100
            // gives "0a99"), while a whole-file span gets ".tmp"; fetchInfo sets the span to the
            // whole file.
            if (downloadLength != contentLength) {
                tempPath = saveDir + String.format(Locale.getDefault(), "%da%d", startOffset, startOffset + downloadLength - 1);
            } else {
                tempPath = saveDir + ".tmp";
            }
            try {
                RandomAccessFile file = new RandomAccessFile(tempPath, "rw");
                // Preallocating the full length lets every worker seek to its own offset and write
                // in any order.
                file.setLength(downloadLength);
                file.close();
                // Marks the file as ready; this is what start2's guard checks.
                lastDownloadedBytes = 0;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * start in multi-threading way
     * if you do not prefer other ways(other methods of this class then may be needed), call this method then
     * can sit back and relax.
     * @return whether downloading started
     */
    public boolean start2() {
        // Runs only after a successful prepareTempFile, and splits only when the server accepts
        // ranges or a single worker is used.
        if (lastDownloadedBytes == 0 && (rangeSupported || threadCount == 1)) {
            finishedCount = 0;
            // Example: 1000 bytes over 3 workers gives partLength 333; workers start at 0 and 333
            // with 333 bytes each, and the last starts at 666 with 334, taking the remainder.
            long partLength = downloadLength / threadCount, offset = startOffset;
            for (int i = 1; i < threadCount; i++) {
                RangeWorker worker = new RangeWorker(tempPath, this, offset, partLength);
                new Thread(worker).start();
                offset += partLength;
                workers[i - 1] = worker;
            }
            RangeWorker worker = new RangeWorker(tempPath, this, offset, downloadLength - offset);
            new Thread(worker).start();
            workers[threadCount - 1] = worker;
            return true;
        } else {
            return false;
        }
    }

    /**
     * just tell workers to pause themselves
     */
    public void pause() {
        // Blocked reads are not interrupted; each worker sees the flag only after its current read
        // returns.
        paused = true;
    }

    protected synchronized void onWorkerPaused() {
        // Paused and finished workers share one count, so onPause fires when the last worker
        // reports, even if others had already finished.
        if (++finishedCount >= threadCount) {
            if (listener != null)
                listener.onPause(this);
        }
    }

    protected synchronized void onWorkerFinished() {
        if (++finishedCount >= threadCount) {
            // Success needs no failure flag and, for a whole-file span, a successful rename of the
            // temp file to saveDir; a partial span is left under its temp name.
            final boolean saved = !failed && (downloadLength != contentLength || new File(tempPath).renameTo(new File(saveDir)));
            if (listener != null)
                if (!saved) {
                    listener.onError(this);
                } else {
                    listener.onSuccess(this);
                }
        }
    }

    public interface DownloadListener {

        /**
         * callback will be executed when download complete successfully
         * @param caller downloader
         */
        void onSuccess(Downloader caller);

        /**
         * callback will be executed when this downloader paused
         */
        void onPause(Downloader caller);

        /**
         * will be called if something goes wrong
         */
        void onError(Downloader caller);

    }

    /**
     * One per range, reading the outer paused and failed fields; position advances with every
     * write, so a retried request resumes where the last one stopped.
     */
    private class RangeWorker implements Runnable {

        private final String filePath;

        private final long length;

        /**
         * Absolute file offset of the next byte to write, which is also the start of the next
         * Range header.
         */
        private long position;

        /**
         * Read by getDownloadedBytes from other threads without locking.
         */
        private long downloadedBytes;

        private final Downloader downloader;

        private byte[] buffer;

        private RangeWorker(String path, Downloader downloader, long position, long length) {
            this.filePath = path;
            this.downloader = downloader;
            this.position = position;
            this.length = length;
            downloadedBytes = 0;
        }

        @Override
        public void run() {

            try {
                // Each worker has its own file handle on the shared temp file, so seeks never
                // disturb other workers.
                RandomAccessFile file = new RandomAccessFile(filePath, "rw");
                file.seek(position);
                buffer = new byte[1024];
                while (downloadedBytes < length) {
                    try {
                        HttpRequest request = downloader.createRequest();
                        // The end is inclusive: position plus the remaining bytes minus one.
                        // Example: a range starting at 333 with length 333, after 100 bytes, asks
                        // for "bytes=433-665".
                        request.addHeader("Range", String.format(Locale.getDefault(), "bytes=%d-%d", position, position + length - downloadedBytes - 1));
                        InputStream inputStream = request.execute(null).getInputStream();
                        while (!paused) {
                            final int len = inputStream.read(buffer);
                            if (len == -1) {
                                break;
                            }
                            file.write(buffer, 0, len);
                            position += len;
                            downloadedBytes += len;
                        }
                        request.disconnect();

                        if (!paused) {
                            // A short answer is asked again for the rest; finished once, when whole.
                            if (downloadedBytes >= length) downloader.onWorkerFinished();
                        } else {
                            // A pause counts toward finishedCount like a finish, and the worker
                            // exits, keeping its position and counter on this object.
                            downloader.onWorkerPaused();
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed request ends the worker; a throwing callback was counted already.
                        if (downloadedBytes < length) {
                            // The flag is set before reporting so the final report sees it if this
                            // worker is the last one.
                            failed = true;
                            downloader.onWorkerFinished();
                        }
                        break;
                    }
                }
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
