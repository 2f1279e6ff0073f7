/*
 * Downloads one URL per queued intent to a local file on the IntentService worker thread, holding
 * a Wi-Fi lock during the transfer. Progress and outcome go out as local broadcasts: DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR or CANCELLED, each carrying the request's extras. onStartCommand
 * runs on the main thread before an intent is queued, so a CANCEL intent can stop a transfer
 * already under way. It sets the volatile cancelled flag and the current ProgressReporter's flag.
 * onHandleIntent then discards the queued CANCEL intent.
 */
package com.mivorio.dev130378.app326599;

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
     * Set in onCreate. Every broadcast helper depends on it, and only receivers in this process
     * get the broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super( "FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These fields are written by the worker in onHandleIntent and read or written on the main
     * thread in onStartCommand and onDestroy, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Holds the reporter of the latest download so a cancel can flag it. It is never cleared when
     * a download ends.
     */
    ProgressReporter progressReporter;
    @Override
    public void onDestroy() {
        // Flags any running copy so it stops at its next progress report instead of running on
        // after the service is destroyed.
        cancelled = true;

        // The field is read once into a local so the null check and the write use the same object,
        // even if the worker replaces it meanwhile.
        ProgressReporter lastProgressReporter = progressReporter;
        if (lastProgressReporter != null){
            lastProgressReporter.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL intents were already acted on in onStartCommand. They still arrive here and must
        // not start a download.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel leaves the flag true. Without this reset, every later download would end with a
        // CANCELLED broadcast.
        cancelled = false;

        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A value of 0 means no timestamp. onStartCommand compares it with a cancel's timestamp to
        // ignore older cancels.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null){
            broadcastError( fromUri, getString(R.string.error_invalid_parameters), intent );
            return;
        }

        // A null result means an error was already broadcast. An existing file kept because
        // overwrite is false comes back non-null, so it is reported as downloaded with no
        // DOWNLOADING broadcast.
        File file = downloadFile( fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent );
        // Checked before success, so a cancel that lands mid-transfer yields CANCELLED even though
        // a file was returned.
        if (cancelled) {
            broadcastCancelled( fromUri, intent );
            return;
        }
        if (file != null) {
            broadcastDownloaded( fromUri, file.getAbsolutePath(), intent );
        }
    }

    private File downloadFile( String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent request) {

        if (fromUri != null && toPath != null) {

            File toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null){
                    throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            if (!overwrite && toFile.exists()){
                return toFile;
            }

            // The lock keeps Wi-Fi awake during the transfer. If acquiring it throws, the error is
            // printed and the download proceeds without it.
            WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock( WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null){
                    // Not reference-counted, so the single release in finally frees it however
                    // often it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch(UnsupportedOperationException e){
                        e.printStackTrace();
                    }
                }

                String toPathActual = toFile.getAbsolutePath();
                broadcastDownloading( fromUri, toPathActual, request );

                // The reporter gets a copy of the request so progress broadcasts carry its extras.
                // It is stored before the copy starts so a cancel can reach it.
                progressReporter = new ProgressReporter(fromUri, new Intent(request));
                download( fromUri, acceptHeader, unacceptableMimeTypes, toFile, progressReporter );

                // The finally block releases the lock on this return and on the IOException path.
                return toFile;
            } catch (IOException e) {

                e.printStackTrace();
                // The IOException's message becomes the error text and may be null.
                broadcastError( fromUri, e.getMessage(), request );

            } finally {

                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }

            }
        }
        return null;
    }

    /**
     * The content type is checked before any bytes are copied. A rejected type disconnects and
     * throws FileNotFoundException, an IOException, which downloadFile turns into an ERROR
     * broadcast reading "Unacceptable content-type.".
     */
    private void download( String fromUri, String acceptHeader, Collection<String> unacceptableMimeTypes, File toFile, ProgressReporter progressReporter ) throws IOException {
        if (fromUri == null) {
            throw new IllegalArgumentException( "spec cannot be null" );
        }
        final HttpURLConnection connection = HttpDownloadUtils.openConnection( fromUri, acceptHeader, null, 30000, 60000 );
        if (connection != null) {
            if (unacceptableMimeTypes != null) {
                if (HttpDownloadUtils.isUnacceptableContentType( connection, unacceptableMimeTypes )) {
                    connection.disconnect();
                    throw new FileNotFoundException( "Unacceptable content-type." );
                }
            }
            HttpDownloadUtils.download( connection, toFile, progressReporter );
        }
    }

    /**
     * The request extras are copied first and FROM_URI and TO_PATH are written after, so the
     * resolved target path replaces the requested one.
     */
    private void broadcastDownloading(String from, String to, Intent request) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null){
                intent.putExtras(request.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, to);
            broadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloaded(String from, String to, Intent request) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null){
                intent.putExtras(request.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_TO_PATH, to);
            broadcastManager.sendBroadcast(intent);
    }
    /**
     * Only FROM_URI is added, and it is the service's current URI, not necessarily the one in the
     * cancel intent.
     */
    private void broadcastCancelled(String from, Intent request) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_CANCELLED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null && request.getExtras() != null){
                intent.putExtras(request.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, from);
            broadcastManager.sendBroadcast(intent);
    }
    private void broadcastError(String from, String message, Intent request) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null && request.getExtras() != null){
                intent.putExtras(request.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
            broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback given to HttpDownloadUtils.download. It reports progress and tells the copy loop
     * when to stop.
     */
    private final class ProgressReporter implements HttpDownloadUtils.ProgressListener {

        private long totalBytes;
        private String uri;
        private Intent requestIntent;
        boolean cancelled;

        ProgressReporter( String uri, Intent requestIntent ) {
            this.uri = uri;
            this.requestIntent = requestIntent;
        }

        @Override
        public int getBufferSize() {
            // Returns 5% of the total, with a floor of 2 MiB. At 104,857,600 total bytes it
            // returns 5,242,880; at 10,485,760 it returns 2,097,152. It also returns 2,097,152
            // before setTotalBytes is called.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        // Returns true when the download should stop.
        @Override
        public boolean reportProgress(long copiedBytes) {
            // Once cancelled, progress broadcasts stop, and returning true asks the copy to stop.
            if (!cancelled) {
                broadcastProgress(uri, copiedBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
    /**
     * Like the other helpers, the request extras go in first so the progress and total values
     * written after them win.
     */
    private void broadcastProgress(String from, long progress, long total, Intent request) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PROGRESS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request != null){
                intent.putExtras(request.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, from);
            intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
            intent.putExtra(EXTRA_TOTAL_BYTES, total);
            broadcastManager.sendBroadcast(intent);
    }

    /**
     * The cancel must be handled here rather than in onHandleIntent, because the worker is busy
     * with the running download. The super call still queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                        if (action.equals(ACTION_CANCEL)) {
                               final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                                final long timeStamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                                boolean isOK = true;
                                // Stale cancels are ignored. A cancel stamped 1000 against a
                                // download stamped 2000 gives isOK false; a zero on either side
                                // skips the check.
                                if ((timeStamp != 0) && (timestamp != 0) &&
                                        (timeStamp < timestamp)) {
                                        isOK = false;
                                }
                                // A null URI cancels whatever is current. An empty URI cancels
                                // nothing. Otherwise the URI must equal the current download's and
                                // pass the timestamp check.
                                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isOK)) {

                                    cancelled = true;

                                    ProgressReporter lastProgressReporter = progressReporter;
                                    if (lastProgressReporter != null){
                                        lastProgressReporter.cancelled = true;
                                    }

                                    broadcastCancelled( this.fromUri, intent);
                                }
                        }
                }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    
        /**
         * Broadcast actions a receiver registers for through LocalBroadcastManager, with
         * CATEGORY_DEFAULT.
         */
        public static final String BROADCAST_PROGRESS = "com.mivorio.dev130378.app326599.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev130378.app326599.FileDownloader.broadcast.DOWNLOADING";
    
        public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev130378.app326599.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app326599.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev130378.app326599.FileDownloader.broadcast.CANCELLED";

        /**
         * Sent to this service as a start intent and handled in onStartCommand.
         */
        public static final String ACTION_CANCEL = "com.mivorio.dev130378.app326599.FileDownloader.action.CANCEL";
    
    /**
     * Extra keys shared by request intents and the broadcasts, which copy the request extras and
     * add their own.
     */
    public final static String EXTRA_FROM_URI = "com.mivorio.dev130378.app326599.extra.FROM_URI";

    public final static String EXTRA_TO_PATH = "com.mivorio.dev130378.app326599.extra.TO_PATH";

    public final static String EXTRA_TIMESTAMP = "com.mivorio.dev130378.app326599.extra.TIMESTAMP";

    public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app326599.extra.PROGRESS_BYTES";

    public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app326599.extra.TOTAL_BYTES";

    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE";

    public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app326599.extra.ACCEPT_HEADER";

    public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev130378.app326599.extra.UNACCEPTABLE_MIME_TYPES";

    public final static String EXTRA_OVERWRITE = "com.mivorio.dev130378.app326599.extra.OVERWRITE";

}
