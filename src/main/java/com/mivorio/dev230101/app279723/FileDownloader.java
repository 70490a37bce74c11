/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the URL, destination, accept header, rejected
 * MIME types and overwrite flag from the intent extras, calls downloadFile, then sends DOWNLOADED
 * or CANCELLED. downloadFile resolves the destination file, holds a Wi-Fi lock, sends DOWNLOADING
 * (or ERROR on an IOException) and hands a ProgressReporter to HttpDownloader. Cancel requests
 * arrive in onStartCommand on the main thread, which checks them against the fromUri and timestamp
 * fields set by the running request and raises the volatile cancelled flags shared with the
 * worker. Every broadcast copies the request's extras so receivers can tell requests apart.
 */
package com.mivorio.dev230101.app279723;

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
     * Written on the main thread by onStartCommand and onDestroy and read on the worker after a
     * download, hence volatile.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    /**
     * URL and timestamp of the request being handled, written by the worker so onStartCommand can
     * decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Reporter for the current download, kept here so a cancel on the main thread can set its own
     * cancelled flag.
     */
    volatile ProgressReporter progressCallback;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns HttpDownloader progress callbacks into PROGRESS broadcasts and returns the cancel
     * state to the downloader.
     */
    final class ProgressReporter implements HttpDownloader.ProgressListener {

        private String url;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent intent;

        ProgressReporter(String uri, Intent intent) {
            url = uri;
            this.intent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Reports every 5% of the total but at least every 2 MiB: a 100,000,000-byte file
            // gives 5,000,000, a 10,000,000-byte file gives 500,000 so 2,097,152 is used, and an
            // unset total of 0 also gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            // Once cancelled, no further progress broadcasts are sent.
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) broadcastIntent.putExtras(intent.getExtras());
                broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", url);
                broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.PROGRESS_BYTES", currentBytes);
                broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.TOTAL_BYTES", totalBytes);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // The returned flag is how a cancel set on the main thread reaches the running
            // download.
            return cancelled;
        }

    }

    /**
     * Returns the destination file after a download, the existing file when overwrite is false, or
     * null when an argument is null or an IOException occurs. A URL with no guessable file name
     * throws IllegalArgumentException, which is not caught here.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File downloaded = null;

        if (fromUri == null || toPath == null) {
            return null;
        }

        File dest = new File(toPath);
        if (dest.isDirectory()) {
            // A directory was given, so place the file in it under a name guessed from the URL
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }

        // An existing file is returned without downloading or a DOWNLOADING broadcast, and
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        // Hold a Wi-Fi lock so the radio stays on until the download is complete
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block fully undoes
                // the single acquire.
                wifiLock.setReferenceCounted(false);

                try {
                    // The download goes on without the lock if it can't be acquired
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }

            String path = dest.getAbsolutePath();

            // Let the UI know we are downloading a file
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.TO_PATH", path);

            localBroadcastManager.sendBroadcast(broadcastIntent);

            // The reporter gets its own copy of the request intent.
            progressCallback = new ProgressReporter(fromUri, new Intent(intent));
            HttpDownloader.download(fromUri, dest, acceptHeader, unacceptableMimeTypes, progressCallback);

            // Reached only when HttpDownloader.download returns without throwing.
            downloaded = dest;
        } catch (IOException e) {
            e.printStackTrace();

            // The ERROR broadcast is sent here, so onHandleIntent sends nothing more for a null
            // result.
            broadcastError(fromUri, e.getMessage(), intent);
        } finally {
            // Releasing in finally frees the lock on failures and on runtime exceptions too.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return downloaded;
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.ERROR_MESSAGE", errorMessage);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) broadcastIntent.putExtras(intent.getExtras());
        broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", fromUri);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is set here because every broadcast method uses it and onCreate
        // runs before any intent is delivered.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any running download as cancelled so its progress broadcasts stop.
        cancelled = true;
        if (progressCallback != null) progressCallback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is not a download request.
        if ("com.mivorio.dev230101.app279723.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        // Stored in fields so onStartCommand can match later cancel requests against this request.
        fromUri = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev230101.app279723.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev230101.app279723.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app279723.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // A cancel takes priority over a returned file, so a cancelled request gets a CANCELLED
        // broadcast here in addition to the one sent from onStartCommand.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Did we download/find something correct?
        if (downloaded != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev230101.app279723.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) broadcastIntent.putExtras(intent.getExtras());
            broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev230101.app279723.extra.TO_PATH", downloaded.getAbsolutePath());

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while the worker may be busy, so a cancel takes effect
        // without waiting in the queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev230101.app279723.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev230101.app279723.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev230101.app279723.extra.TIMESTAMP", 0);

                // Has a new file been requested since the cancellation message was sent?
                boolean timestampOK = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                // A null URL cancels whatever is running, while an empty URL matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOK)) {
                    cancelled = true;
                    if (progressCallback != null) progressCallback.cancelled = true;

                    // Reports the URL of the running download, not the one in the cancel intent.
                    broadcastCancelled(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // The super call also queues cancel intents, which onHandleIntent then skips.
        return super.onStartCommand(intent, flags, startId);
    }
}
