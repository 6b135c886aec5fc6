/*
 * Downloads one URL at a time to a file or directory on the IntentService worker thread and
 * reports each stage through local broadcasts that carry the starting intent's extras.
 * onHandleIntent reads the request extras, downloadFile holds a Wi-Fi lock while DownloadUtils
 * streams the data, and a DownloadCallback turns progress into PROGRESS broadcasts. A CANCEL
 * action arrives through onStartCommand on the main thread and sets the volatile cancelled flag
 * plus the callback's own flag, which onHandleIntent checks once the download returns. onCreate
 * must run before any broadcast because it sets broadcastManager.
 */
package com.mivorio.dev731714.app805204;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Checked in onStartCommand, which runs apart from the worker thread, so a cancel can take
     * effect while a download is in progress.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.mivorio.dev731714.app805204.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.mivorio.dev731714.app805204.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.mivorio.dev731714.app805204.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_PROGRESS = "com.mivorio.dev731714.app805204.FileDownloader.broadcast.PROGRESS";

    private static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app805204.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev731714.app805204.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev731714.app805204.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev731714.app805204.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev731714.app805204.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev731714.app805204.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev731714.app805204.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev731714.app805204.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag to ask a running
     * download to stop.
     */
    DownloadCallback     downloadCallback;

    /**
     * Timestamp and URI of the request being handled are written on the worker thread and read by
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile long   timestamp;
    private volatile String fromUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null when either
     * argument is null or an IOException occurs, in which case an ERROR broadcast has already been
     * sent; an IllegalArgumentException escapes when no name can be guessed for a directory
     * target.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> rejectMIMETypes, boolean overwrite, Intent parentIntent) {
        File newFile = null;
        if (fromUrl != null && toPath != null) {
            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                // we guess the file name from the source URL
                String filename = URLUtil.guessFileName(fromUrl, null, null);
                if (filename != null) {
                    toFile = new File(toFile, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }
            // Keeping an existing file skips the network and the DOWNLOADING broadcast, yet
            // onHandleIntent still reports it as DOWNLOADED.
            if (!overwrite && toFile.exists()) {
                return toFile;
            }

            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                String savedFileName = toFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Parent extras go in first so the URI and path put after them win over same-named
                // keys, e.g. a directory TO_PATH is replaced by the resolved file path.
                if (parentIntent != null) {
                    broadcast.putExtras(parentIntent.getExtras());
                }
                broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
                broadcast.putExtra(EXTRA_TO_PATH, savedFileName);
                broadcastManager.sendBroadcast(broadcast);
                // The callback gets a copy of the intent for its progress broadcasts and is kept
                // in the field so a cancel can reach it during the blocking download call.
                downloadCallback = new DownloadCallback(fromUrl, new Intent(parentIntent));
                DownloadUtils.download(fromUrl, toFile, acceptHeader, rejectMIMETypes, downloadCallback);
                return toFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUrl, ex.getMessage(), parentIntent);
            } finally {
                // Checked with isHeld since acquire may have failed or the lock may never have
                // been taken.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return newFile;
    }


    private void broadcastCancelled(String fromUrl, Intent parentIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            broadcast.putExtras(parentIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcastManager.sendBroadcast(broadcast);
    }


    private void broadcastError(String fromUrl, String errorMessage, Intent parentIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            broadcast.putExtras(parentIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * totalBytes is whatever DownloadUtils last passed to setTotalBytes, 0 before that.
     */
    private void broadcastProgress(String fromUrl, long progressBytes, long totalBytes, Intent parentIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PROGRESS);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            broadcast.putExtras(parentIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcast.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Kept in fields so onStartCommand can match a cancel request against the running
        // download.
        fromUri    = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp  = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> rejectMIMETypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // A missing overwrite extra means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (!(fromUri == null || toPath == null)) {
            File newFile = downloadFile(fromUri, toPath, acceptHeader, rejectMIMETypes, overwrite, intent);
            // Cancellation takes precedence: a download that returned a file after a cancel is
            // reported only as CANCELLED.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            }
            else if (newFile != null) {
                broadcastDownloaded(fromUri, newFile.getAbsolutePath(), intent);
            }
        } else {
            // fromUri may itself be null here and is then broadcast as null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private void broadcastDownloaded(String fromUrl, String toPath, Intent parentIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            broadcast.putExtras(parentIntent.getExtras());
        }
        broadcast.putExtra(EXTRA_FROM_URI, fromUrl);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // Both flags are set so a download still running on the worker thread sees the stop
        // request through onProgress.
        cancelled = true;
        if (downloadCallback != null) {
            downloadCallback.cancelled = true;
        }
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String requestUri = intent.getStringExtra(EXTRA_FROM_URI);
                long requestTimeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel only applies to a request started no later than it: with a running
                // timestamp of 200, a cancel stamped 150 is ignored while 250 cancels, and a 0 on
                // either side always matches.
                boolean isValidTimestamp = (requestTimeStamp == 0 || timestamp == 0 || requestTimeStamp >= timestamp);
                // A cancel without a URI stops whatever is running; otherwise its URI must equal
                // the current one and the timestamp rule must hold.
                if (requestUri == null || (requestUri.length() > 0 && requestUri.equals(fromUri) && isValidTimestamp)) {
                    cancelled = true;
                    if (downloadCallback != null) {
                        downloadCallback.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel or not, is still handed to super so IntentService queues it as
        // usual.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Bridges DownloadUtils back into the service: it receives the total size, picks the chunk
     * size and turns progress into broadcasts while reporting its cancel flag.
     */
    final class DownloadCallback implements DownloadUtils.DownloadListener {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total with a 2 MiB floor: 100 MiB gives 5 MiB, 10 MiB gives 0.5
            // MiB so 2 MiB is used, and before setTotalBytes the total is 0 so 2 MiB is used.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {

            // The cancel flag is handed back to DownloadUtils as the return value, and no PROGRESS
            // broadcast is sent once it is set.
            if (!cancelled) FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, intent);

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

}
