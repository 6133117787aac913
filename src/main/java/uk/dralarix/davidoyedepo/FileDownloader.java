/*
 * Downloads a URL to a local file on the IntentService worker thread, using settings taken from
 * the intent's extras. It reports each stage as a local broadcast that also carries the caller's
 * extras: downloading, progress, finished, error and cancelled. onHandleIntent reads the extras
 * and calls downloadFile, which picks the target file, holds a WiFi lock and streams the body
 * through DownloadUtils with a ProgressReporter. Cancel intents are handled in onStartCommand on
 * the main thread. It sets the volatile flag and the reporter's flag, and the next progress report
 * returns true.
 */
package uk.dralarix.davidoyedepo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * The current download's URI and timestamp are written by onHandleIntent on the worker thread
     * and read by onStartCommand on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Reset to false when each download starts; set by a matching cancel or by onDestroy.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each download and kept here so a cancel can set its flag directly.
     */
    ProgressReporter progressReporter;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Listener given to DownloadUtils: it sizes the buffer, stores the total size and turns each
     * progress report into a PROGRESS broadcast.
     */
    final class ProgressReporter implements DownloadUtils.DownloadListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        /**
         * Written from the main thread by a cancel or onDestroy; reportProgress also copies the
         * service's flag into it.
         */
        boolean cancelled;

        ProgressReporter(String uri, Intent intent) {
            this.fromUri = uri;
            this.originalIntent = intent;
        }

        @Override
        public final int getBufferSize() {
            // The buffer is 5% of the total but never under 2 MiB: a 100 MiB total gives 5 MiB,
            // while 10 MiB or an unset total of 0 gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long downloadedBytes) {
            // Once the flag is set, progress broadcasts stop and true is returned to the caller. The
            // service's flag is volatile and is also set by a cancel that came before this reporter
            // was assigned, so it sets this one.
            if (FileDownloader.this.cancelled)
                cancelled = true;
            if (!cancelled)
                broadcastProgress(fromUri, downloadedBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }

    /**
     * Returns the target file on success, or the existing file when overwriting is off. Returns
     * null for null arguments or after an IOException has been broadcast as an error. An
     * IllegalArgumentException from an unknown filename propagates to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {

        if (fromUri == null || toPath == null)
            return null;

        // determine the file system path of the file

        File toFile = new File(toPath);

        // if the file system path is for a folder (directory),
        // use the filename from the URL

        if (toFile.isDirectory()) {
            // The filename is derived from the URL alone, since no content disposition or MIME
            // type is passed.
            String defaultFileName = URLUtil.guessFileName(fromUri, null, null);
            if (defaultFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, defaultFileName);
        }

        // if we don't want to overwrite an existing file and the file exists, return its path

        if (!overwrite && toFile.exists())
            return toFile;

        // acquire a WifiLock as we may download over WiFi

        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppBuilder-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring the lock is unsupported, the error is printed and the download
                    // continues without it.
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // broadcast that a file is being downloaded

            String toPathAbsolute = toFile.getAbsolutePath();
            // Sent before connecting, with the absolute path of the resolved target file.
            broadcastDownloading(fromUri, toPathAbsolute, originalIntent);

            // download the file

            progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));

            if (fromUri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // If no connection is returned, nothing is written but toFile is still returned as if
            // downloaded.
            if (connection != null) {
                // A rejected content type is turned into a FileNotFoundException, which the catch
                // below reports as an ERROR broadcast with a null result.
                if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.saveToFile(connection, toFile, progressReporter);
            }

            // return the downloaded file

            return toFile;

        }
        catch (IOException e) {
            e.printStackTrace();
            // Execution falls through to return null, so onHandleIntent sends no finished
            // broadcast.
            broadcastError(fromUri, e.getMessage(), originalIntent);
        }
        finally {
            // remember to release the WifiLock

            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
        intent.putExtra("uk.dralarix.davidoyedepo.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progress, long total, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
        intent.putExtra("uk.dralarix.davidoyedepo.extra.PROGRESS_BYTES", progress);
        // The total is whatever setTotalBytes last stored, or 0 if it was never called.
        intent.putExtra("uk.dralarix.davidoyedepo.extra.TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
        // The message can be null when the exception carried none.
        intent.putExtra("uk.dralarix.davidoyedepo.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside the app process; onCreate runs before any intent is handled, so
        // the manager is set before first use.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running sees these flags and stops broadcasting progress at its next
        // report.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download.
        if ("uk.dralarix.davidoyedepo.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Cleared because one service instance can handle several queued intents, and a cancel
        // aimed at an earlier download must not stop this one.
        cancelled = false;
        fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the timestamp check in onStartCommand.
        timestamp = intent.getLongExtra("uk.dralarix.davidoyedepo.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("uk.dralarix.davidoyedepo.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on unless the caller turns it off.
        boolean overwrite = intent.getBooleanExtra("uk.dralarix.davidoyedepo.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins even if the file completed, so no DOWNLOADED broadcast follows. A
        // cancel from onStartCommand has already sent one CANCELLED broadcast, so this sends a
        // second.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null result means an error was already broadcast or the parameters were null.
        if (downloadedFile != null)
            broadcastFinished(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    private void broadcastFinished(String fromUri, String toFile, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("uk.dralarix.davidoyedepo.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("uk.dralarix.davidoyedepo.extra.FROM_URI", fromUri);
        intent.putExtra("uk.dralarix.davidoyedepo.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null)
                if (action.equals("uk.dralarix.davidoyedepo.FileDownloader.action.CANCEL")) {
                    String fromUri = intent.getStringExtra("uk.dralarix.davidoyedepo.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("uk.dralarix.davidoyedepo.extra.TIMESTAMP", 0);
                    boolean timestampEqualOrGreater = true;
                    // A cancel older than the running download is ignored: current 200 and cancel
                    // 150 gives no match, but a cancel with 0 always passes.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                        timestampEqualOrGreater = false;
                    // A null FROM_URI cancels whatever is running. Otherwise the URI must be
                    // non-empty, equal the current one and pass the timestamp check, since &&
                    // binds tighter than ||.
                    if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampEqualOrGreater) {
                        cancelled = true;
                        if (progressReporter != null)
                            progressReporter.cancelled = true;
                        // The broadcast names the running download's URI rather than the cancel's,
                        // and it carries the cancel intent's extras.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
        }
        // Cancel intents still reach super, so they are also queued for onHandleIntent, which skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
