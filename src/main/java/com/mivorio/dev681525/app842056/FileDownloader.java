/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts: downloading, progress, downloaded, error or cancelled.
 * onHandleIntent reads the URI, target path and options, then downloadFile resolves the target,
 * holds a Wi-Fi lock and hands the transfer to UrlDownloader with a DownloadProgress listener.
 * Cancel requests arrive through onStartCommand on the main thread and reach the worker through
 * volatile state: the cancelled flag, the current URI and timestamp, and the listener's own flag.
 * Each broadcast carries the extras of the intent that caused it.
 */
package com.mivorio.dev681525.app842056;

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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy, and read after the download returns to pick the
     * cancelled broadcast.
     */
    private volatile boolean cancelled;
    /**
     * URI and timestamp of the running download, written by onHandleIntent and compared against
     * incoming cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field so a cancel or onDestroy can flag the listener while UrlDownloader is still
     * running.
     */
    volatile DownloadProgress listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued for onHandleIntent, so a cancel can act
     * on a download already in progress; intents without an action pass straight through.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        String cancelFromUri;
        long cancelTimestamp;
        boolean matchesCancel;
        switch (action) {
            case ACTION_CANCEL:
                cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A timestamp of 0 on either side always matches; otherwise the cancel must not be
                // older than the download, e.g. cancel 100 against download 200 is ignored, 200
                // against 100 cancels.
                matchesCancel = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // && binds tighter than ||, so a cancel with no URI stops whatever is running
                // regardless of timestamp, while one with a URI needs a non-empty exact match and
                // a matching timestamp.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri)) && matchesCancel) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
                break;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Flags the running listener so its next onProgress call returns true if the service is torn
     * down mid-transfer.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * A missing URI or target path produces an error broadcast instead of a download.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the caller passes false.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation takes precedence over the result; a null result means downloadFile has
            // already broadcast an error.
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (result != null) {
                sendDownloaded(fromUri, result.getAbsolutePath(), intent);
            }
        } else {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the written file, the existing file when overwrite is false, or null after
     * broadcasting an IOException; a file name that cannot be guessed throws
     * IllegalArgumentException, which is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File target = new File(toPath);
        // A directory target gets a name guessed from the URL, e.g. a URI ending in report.pdf
        // becomes dir/report.pdf.
        if (target.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            target = new File(target, filename);
        }
        // An existing file short-circuits with no DOWNLOADING broadcast, and onHandleIntent then
        // reports it as downloaded.
        if (!overwrite && target.exists()) {
            return target;
        }
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it; a failed
                // acquire is only logged and the download goes ahead without the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absolutePath = target.getAbsolutePath();
            // Carries the resolved absolute path, which differs from EXTRA_TO_PATH when a
            // directory was given.
            Intent i = new Intent();
            i.setAction(BROADCAST_DOWNLOADING);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra(EXTRA_FROM_URI, fromUri);
            i.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(i);
            // The listener gets its own copy of the request intent for its progress broadcasts.
            listener = new DownloadProgress(fromUri, new Intent(intent));
            UrlDownloader.download(fromUri, target, acceptHeader, unacceptableTypes, listener);
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs after success, IOException or any other exception alike, so the lock is not
            // left held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * The send methods share one pattern: copy the request's extras first, then set the URI and
     * the stage's own values over them.
     */
    private void sendDownloaded(String fromUri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void sendError(String fromUri, String errorMessage, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);

    }

    private void sendCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Turns UrlDownloader's callbacks into PROGRESS broadcasts; its cancelled flag is set from
     * outside by onStartCommand or onDestroy.
     */
    final class DownloadProgress implements UrlDownloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        DownloadProgress(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            // Hands the flag back to UrlDownloader at each progress callback; nothing is broadcast
            // once it is set.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called totalBytes is 0, so progress broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }

        // Report progress every 5% of the total, but at least every 2 MB
        @Override
        public final int getProgressInterval() {
            // E.g. a 100 MB total gives 5,242,880 bytes (5%), while 10 MB, or an unknown total of
            // 0, falls back to the 2,097,152-byte floor.
            return (int) Math.max((double) totalBytes * 0.05d, 2 * 1024 * 1024);
        }
    }

    private void sendProgress(String fromUri, long progress, long total, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PROGRESS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_PROGRESS_BYTES, progress);
        i.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * ACTION_ names are handled by onStartCommand, BROADCAST_ names are sent to local receivers,
     * and EXTRA_ keys are used in both directions.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev681525.app842056.FileDownloader.action.";
    public static final String BROADCAST_PREFIX = "com.mivorio.dev681525.app842056.FileDownloader.broadcast.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String EXTRA_PREFIX = "com.mivorio.dev681525.app842056.extra.";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
}
