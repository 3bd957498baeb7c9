/*
 * Downloads one requested URL to a local file per queued intent, on the IntentService worker
 * thread, and reports each stage as a local broadcast. onHandleIntent reads the extras and calls
 * downloadFile. That method resolves the target file, holds a wifi lock, announces DOWNLOADING and
 * hands a ProgressTracker to FileFetcher, which sends PROGRESS broadcasts. Afterwards
 * onHandleIntent sends DOWNLOADED, or downloadFile has already sent ERROR. A CANCEL intent is
 * handled in onStartCommand on the main thread, which shares the cancelled, fromUri and timestamp
 * fields and the tracker with the worker thread. broadcastManager exists only after onCreate,
 * which runs before either entry point.
 */
package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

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

    /**
     * Replaced for each download; onStartCommand and onDestroy set its flag to stop the fetch in
     * progress.
     */
    ProgressTracker tracker;
    LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes these fields and onStartCommand reads them on the main thread;
     * volatile makes each write visible to the other thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or null when an argument is null or the fetch throws IOException
     * (after an ERROR broadcast). Throws IllegalArgumentException when no name can be guessed for
     * a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile = new File(toPath);
        // Example: toPath "/sdcard/Music" is a directory and fromUri ends in "/a/song.mp3", so the
        // target becomes /sdcard/Music/song.mp3.
        if (toFile.isDirectory()) {
            // toPath refers to a directory so we have to construct a filename using the uri
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, fileName);
        }

        // An existing file counts as success: it is returned without a fetch, a lock or a
        // DOWNLOADING broadcast.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Obtain lock to keep wifi radio on while we're fetching the file
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        if (wifiLock != null) {
            // With reference counting off, the single release in the finally block frees the lock.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // A lock that cannot be acquired is only logged; the download goes ahead without
                // it.
                e.printStackTrace();
            }
        }

        try {
            String toFilePath = toFile.getAbsolutePath();

            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras are copied first, so the FROM_URI and TO_PATH put next replace
            // any caller values with the resolved ones.
            if (originalIntent != null) downloadingIntent.putExtras(originalIntent.getExtras());

            downloadingIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH", toFilePath);

            broadcastManager.sendBroadcast(downloadingIntent);

            // Fetch the file
            tracker = new ProgressTracker(fromUri, new Intent(originalIntent));
            // The tracker supplies the chunk size and receives the total and the progress; its
            // onProgress returns the cancelled flag to the fetch.
            FileFetcher.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, tracker);

            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success and on any exception, so the lock never outlives the fetch.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Like the other broadcasts, this one carries the caller's extras plus FROM_URI, so listeners
     * can tell which request ended.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.CANCELLED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) downloadedIntent.putExtras(originalIntent.getExtras());

        downloadedIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) errorIntent.putExtras(originalIntent.getExtras());

        errorIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent on each progress callback that is not cancelled; it carries both counts so a listener
     * can compute a fraction.
     */
    private void broadcastProgress(String fromUri, long totalBytes, long bytesReceived, Intent originalIntent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) progressIntent.putExtras(originalIntent.getExtras());

        progressIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.PROGRESS_BYTES", bytesReceived);
        progressIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(progressIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Both entry points use this manager, and onCreate runs before either of them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raising both flags makes the tracker return true at its next progress callback, and
        // onHandleIntent then reports CANCELLED.
        cancelled = true;
        if (tracker != null) tracker.cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The URL and timestamp are kept in fields so that a CANCEL handled on the main thread can
        // compare itself with this request.
        fromUri = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.OVERWRITE", true);

        // Reported as ERROR; fromUri may be null in that broadcast.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // The cancel check comes first, so a cancelled download reports CANCELLED even when a file
        // object came back. A null file with no cancel sends nothing here, because downloadFile
        // already broadcast the error.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else {
            if (toFile != null) {
                // Alert listeners that download was successful
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TO_PATH", toFile.getAbsolutePath());

                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.FileDownloader.action.CANCEL")) {
                String cancelType = intent.getStringExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.FROM_URI");

                long newTimestamp = intent.getLongExtra("com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru.extra.TIMESTAMP", 0);
                // Example: the current request has timestamp 1000. A cancel stamped 900 does not
                // match, while 1000 or 1200 does. A zero on either side always matches.
                boolean match = (newTimestamp == 0 || timestamp == 0 || newTimestamp >= timestamp);

                // A null FROM_URI cancels whatever is running. An empty string never matches. Any
                // other value must equal the current URL and pass the timestamp rule.
                if (cancelType == null || (cancelType.length() > 0 && cancelType.equals(fromUri) && match)) {
                    cancelled = true;
                    if (tracker != null) tracker.cancelled = true;

                    broadcastCancelled(fromUri, intent);

                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges FileFetcher callbacks to PROGRESS broadcasts and holds the per-download cancel flag.
     */
    private final class ProgressTracker implements FileFetcher.ProgressCallback {
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, at least 2,097,152. Example: a total of 100,000,000 gives
            // 5,000,000; 10,000,000 gives 500,000, so 2,097,152 is used; an unknown total of 0
            // also gives 2,097,152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesReceived) {
            // Once cancelled, no more progress is sent, and returning true asks the fetch to stop.
            if (!cancelled) {
                broadcastProgress(fromUri, totalBytes, bytesReceived, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Stays 0 until the fetcher reports a size, so earlier progress broadcasts report a
            // total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
