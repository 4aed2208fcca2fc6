/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each outcome
 * through local broadcasts. onStartCommand sees every intent on the main thread first; a CANCEL
 * there sets the volatile cancelled flag and the current ProgressListener's flag, which the worker
 * picks up the next time onProgress is called. onHandleIntent then takes each download request in
 * turn and calls downloadFile, which resolves the target file and runs Downloader.download under a
 * Wi-Fi lock. Results go out as DOWNLOADING, PROGRESS, ERROR, CANCELLED or DOWNLOADED, each
 * carrying the request's extras plus the URI and result fields.
 */
package com.calvonor.ahsanstudio.app354;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Set in onCreate, which the service runs before onStartCommand, so every send method can rely
     * on it being non-null.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * cancelled, url and timestamp are written by the worker thread in onHandleIntent and read on
     * the main thread by onStartCommand, hence volatile; url and timestamp identify the download
     * that a CANCEL may target.
     */
    private volatile boolean cancelled;
    private volatile String url;
    private volatile long timestamp;
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy reach into it to
     * stop the running transfer.
     */
    ProgressListener progressListener;

    /**
     * Turns Downloader callbacks into PROGRESS broadcasts and carries the stop signal back, since
     * its cancelled field is set from the main thread and returned from onProgress.
     */
    final class ProgressListener implements Downloader.DownloadListener {

        /**
         * Stays 0 until setTotalBytes is called, in which case the interval falls back to the 2
         * MiB floor.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Report progress in steps of 5% of the total, but at least 2 MiB apart.
        @Override
        public final int getProgressIntervalBytes() {
            double minProgress = 0.05;
            // Example: 100,000,000 bytes gives 5,000,000; 10,000,000 bytes gives 500,000, which is
            // raised to 2,097,152.
            return Math.max((int)(minProgress * totalBytes), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should stop.
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further progress is broadcast.
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Returns the target file when it was downloaded, or when it already exists and overwrite is
     * false; returns null when the URL or path is null, or when the download threw IOException,
     * after an ERROR broadcast.
     */
    private File downloadFile(String urlToDownload, String path, String acceptHeader, Collection<String> unacceptableTypes,
                              boolean overwrite, Intent originalIntent) {
        File result = null;
        if ((urlToDownload != null) && (path != null)) {
            File f = new File(path);
            if (f.isDirectory()) {
                // No content disposition or MIME type is passed, so the name is guessed from the
                // URL alone.
                String name = URLUtil.guessFileName(urlToDownload, null, null);
                if (name != null) {
                    f = new File(f, name);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // An existing file with overwrite false is returned as is, with no DOWNLOADING
            // broadcast, and the caller still reports DOWNLOADED.
            if (overwrite || !f.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference-counted, so the single release in finally frees it.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged, and the download goes on without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    path = f.getAbsolutePath();
                    sendDownloadStartedBroadcast(urlToDownload, path, originalIntent);
                    // Stored in the field before the download starts so that a CANCEL can reach
                    // it; it gets its own copy of the request intent.
                    progressListener = new ProgressListener(urlToDownload, new Intent(originalIntent));
                    Downloader.download(urlToDownload, f, acceptHeader, unacceptableTypes, progressListener);
                    result = f;
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(urlToDownload, e.getMessage(), originalIntent);
                } finally {
                    // Runs on every exit path, including IOException and runtime exceptions from
                    // the download.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                result = f;
            }
        }
        return result;
    }

    /**
     * Like the other send methods, it copies the request's extras first, so the keys put
     * afterwards replace any request extras with the same names.
     */
    private void sendProgressBroadcast(String urlToDownload, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", urlToDownload);
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.PROGRESS_BYTES", progressBytes);
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadStartedBroadcast(String urlToDownload, String filePath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", urlToDownload);
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String urlToDownload, String errorMessage, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent);
        }
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", urlToDownload);
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendCancelledBroadcast(String urlToDownload, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", urlToDownload);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running download, because the worker's next onProgress call returns true.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean allow = true;
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.calvonor.ahsanstudio.app354.FileDownloader.action.CANCEL")) {
                String urlToCancel = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI");
                // A timestamp of 0 means none was given, and that turns off the staleness check
                // below.
                long ts = intent.getLongExtra("com.calvonor.ahsanstudio.app354.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it.
                if ((ts != 0) && (timestamp != 0) && (ts < timestamp)) {
                    // Example: a cancel with ts 100 against a current timestamp of 200 sets allow
                    // to false; ts 0 or a current timestamp of 0 leaves it true.
                    allow = false;
                }
                // A null URI cancels whatever is running; an empty URI cancels nothing; otherwise
                // the URI must equal the current url and the request must not be stale.
                if ((urlToCancel == null) || ((urlToCancel.length() > 0) && (urlToCancel.equals(url)) && allow)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // The worker reports CANCELLED once the download has stopped; downloads
                    // queued after it still run.
                }
            }
        }
        // Every intent, CANCEL included, is still passed on and queued, which is why
        // onHandleIntent has to skip CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is no download request.
        if ("com.calvonor.ahsanstudio.app354.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Reset for each request so that a cancel aimed at an earlier download does not stop this
        // one.
        cancelled = false;
        url = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.calvonor.ahsanstudio.app354.extra.TIMESTAMP", 0);
        String destination = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.calvonor.ahsanstudio.app354.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.calvonor.ahsanstudio.app354.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwriteDestination = intent.getBooleanExtra("com.calvonor.ahsanstudio.app354.extra.OVERWRITE", true);
        if ((url != null) && (destination != null)) {
            File f = downloadFile(url, destination, acceptHeader, unacceptableTypes, overwriteDestination, intent);
            // Cancellation takes precedence over a returned file; a null result without
            // cancellation means ERROR was already sent.
            if (cancelled) {
                sendCancelledBroadcast(url, intent);
            } else if (f != null) {
                sendDownloadCompleteBroadcast(url, f.getAbsolutePath(), intent);
            }
        } else {
            // A missing FROM_URI or TO_PATH is reported as ERROR, and url itself may be null here.
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void sendDownloadCompleteBroadcast(String urlToDownload, String filePath, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.calvonor.ahsanstudio.app354.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.FROM_URI", urlToDownload);
        broadcastIntent.putExtra("com.calvonor.ahsanstudio.app354.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
