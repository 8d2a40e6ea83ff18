/*
 * Downloads a URL to a file on the IntentService worker thread, one queued intent at a time, and
 * reports each stage as a local broadcast that also carries the caller's intent extras.
 * onHandleIntent reads the request extras and calls downloadFile, which resolves the target file,
 * holds a wifi lock, sends DOWNLOADING and streams the body through HttpDownloads. During the
 * transfer a ProgressBroadcaster sends PROGRESS updates, and the outcome is then sent as
 * DOWNLOADED, ERROR or CANCELLED. A CANCEL action is handled on the main thread in onStartCommand,
 * which shares the volatile fromUri, timestamp and cancelled fields and currentTask with the
 * worker.
 */
package com.mivorio.dev628657.app615407;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by the worker in downloadFile so that the main thread (onStartCommand, onDestroy) can
     * flag the running download as cancelled.
     */
    volatile ProgressBroadcaster currentTask;
    /**
     * Timestamp extra of the download in progress; when it is absent it stays 0, and then a cancel
     * with any timestamp is accepted.
     */
    private volatile long timestamp;

    /**
     * Turns transfer callbacks from HttpDownloads into PROGRESS broadcasts and returns the cancel
     * flag to HttpDownloads through onProgress.
     */
    final class ProgressBroadcaster implements HttpDownloads.DownloadCallback {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        /**
         * Written from the main thread; volatile so the worker sees it at its next progress
         * callback.
         */
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long transferredBytes) {
            // Only send if not cancelled
            if (!cancelled) {
                // Progress reports the last total given to setTotalBytes, and that total is 0
                // until the call is made.
                FileDownloader.this.broadcastProgress(fromUri, transferredBytes, totalBytes, sourceIntent);
            }
            // Returns true once cancelled, so HttpDownloads learns of the cancel at each progress
            // step.
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total but never below 2 MiB. A 100 MiB file gives 5 MiB; a
            // 10 MiB file gives 512 KiB, so 2 MiB is used instead, as it is when the total is 0.
            return (int) Math.max(totalBytes * .05d, 2 * 1024 * 1024);
        }
    }

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the saved file, or the existing file when overwriting is off, or null when an
     * argument is null or an IOException occurs; an IOException is also broadcast as ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent sourceIntent) {
        File result = null;

        // A null URI or path skips all work and returns null.
        if (fromUri != null && toPath != null) {
            File saveFile = new File(toPath);
            // A directory path gets a filename guessed from the URL; a file path is used as given.
            if (saveFile.isDirectory()) {
                // Try to get filename from url
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename != null) {
                    saveFile = new File(saveFile, filename);
                } else {
                    // This is not an IOException, so the catch below does not handle it and it
                    // leaves downloadFile.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // Check if existing file
            if (overwriteExisting || !saveFile.exists()) {
                // Initialize wifi lock
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {

                    if (wifiLock != null) {
                        // A non-counted lock is freed by one release no matter how many acquires
                        // ran, which matches the single release in finally.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            // If the lock cannot be acquired this is only logged, and the download
                            // runs without it.
                            e.printStackTrace();
                        }
                    }

                    final String savePath = saveFile.getAbsolutePath();
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Caller extras are copied first so that FROM_URI and TO_PATH, set after them,
                    // replace any keys of the same name; TO_PATH is the resolved absolute path,
                    // including any filename guessed from the URL.
                    if (sourceIntent != null)
                        downloadingIntent.putExtras(sourceIntent.getExtras());
                    downloadingIntent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.mivorio.dev628657.app615407.extra.TO_PATH", savePath);
                    broadcastManager.sendBroadcast(downloadingIntent);

                    // Download the file
                    currentTask = new ProgressBroadcaster(fromUri, new Intent(sourceIntent));
                    ProgressBroadcaster task = currentTask;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpDownloads.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpDownloads.hasContentType(connection, unacceptableMimeTypes)) {
                            connection.disconnect();
                            // FileNotFoundException is an IOException, so the catch below
                            // broadcasts ERROR with this message and result stays null.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpDownloads.downloadToFile(connection, saveFile, task);
                    }
                    result = saveFile;

                } catch (IOException e) {
                    e.printStackTrace();
                    // result is still null here, so onHandleIntent sends no DOWNLOADED broadcast
                    // for this request.
                    broadcastError(fromUri, e.getMessage(), sourceIntent);
                } finally {
                    // Releasing in finally drops the lock on success, on an IOException and on an
                    // unchecked exception alike.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            } else {
                // File already exists
                result = saveFile;
            }
        }

        return result;
    }

    /**
     * Sent once for each progress callback that arrives before the download is cancelled.
     */
    private void broadcastProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent sourceIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) progressIntent.putExtras(sourceIntent.getExtras());
        progressIntent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.mivorio.dev628657.app615407.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.mivorio.dev628657.app615407.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastError(final String fromUri, final String errorMessage, final Intent sourceIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) errorIntent.putExtras(sourceIntent.getExtras());
        errorIntent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev628657.app615407.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri, final Intent sourceIntent) {
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) cancelIntent.putExtras(sourceIntent.getExtras());
        cancelIntent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelIntent);
    }

    /**
     * Service-wide cancel flag; onStartCommand or onDestroy sets it, and onHandleIntent checks it
     * after downloadFile returns.
     */
    private volatile boolean cancelled;



    /**
     * URI of the current download; the worker writes it and onStartCommand reads it on the main
     * thread.
     */
    private volatile String fromUri;

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts stay inside the app process, so receivers must register through
        // LocalBroadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Also flags the running download, so its next onProgress returns true.
        if (currentTask != null) currentTask.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel can reach a
            // download the worker is still busy with.
            if (action != null && action.equals("com.mivorio.dev628657.app615407.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
                long otherTimestamp = intent.getLongExtra("com.mivorio.dev628657.app615407.extra.TIMESTAMP", 0);
                // A cancel is rejected only when both timestamps are set and the cancel's is
                // older. With a download at 1000, a cancel at 900 is ignored and a cancel at 1200
                // applies.
                boolean validTimestamp = otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp;
                // A cancel without FROM_URI stops whatever is running; a cancel with a URI must
                // match the current download's URI exactly and pass the timestamp check.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && validTimestamp)) {
                    cancelled = true;
                    if (currentTask != null) currentTask.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent for onHandleIntent, including cancels, which is why
        // onHandleIntent skips the CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev628657.app615407.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev628657.app615407.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev628657.app615407.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628657.app615407.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the caller passes false.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev628657.app615407.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);
            // This check runs after downloadFile returns, so a cancel during the transfer results
            // in CANCELLED and not DOWNLOADED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
                return;
            }

            if (resultFile != null) {
                // Download complete
                final String resultPath = resultFile.getAbsolutePath();
                Intent completeIntent = new Intent();
                completeIntent.setAction("com.mivorio.dev628657.app615407.FileDownloader.broadcast.DOWNLOADED");
                completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) completeIntent.putExtras(intent.getExtras());
                completeIntent.putExtra("com.mivorio.dev628657.app615407.extra.FROM_URI", fromUri);
                completeIntent.putExtra("com.mivorio.dev628657.app615407.extra.TO_PATH", resultPath);
                broadcastManager.sendBroadcast(completeIntent);
            }
        } else {
            // A missing FROM_URI or TO_PATH is reported as ERROR, and no download is attempted.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }
}
