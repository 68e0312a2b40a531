/*
 * Runs queued download requests one after another on the IntentService worker thread. Each HTTP
 * response is streamed into a ".part" file that is renamed to the target only when complete.
 * Cancellation crosses threads: onStartCommand records a CANCEL's timestamp at once on the main
 * thread, the download loop polls isCancelled between reads, and the CANCEL's own turn in the
 * queue removes the record. Every outcome goes out as a local broadcast that copies the request's
 * extras, so receivers can tell which request it concerns.
 */
package com.normerio.camilacabellobestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, sending ACCEPT_HEADER as the
 * Accept header. A response whose Content-Type is in UNACCEPTABLE_MIME_TYPES, a failed HTTP status
 * or an I/O failure gives ERROR with an ERROR_MESSAGE. An existing TO_PATH is kept unless OVERWRITE
 * is set, and counts as downloaded. The file is written beside TO_PATH and moved there when
 * complete. DOWNLOADING, PROGRESS (PROGRESS_BYTES and TOTAL_BYTES when the size is known),
 * DOWNLOADED, CANCELLED and ERROR are broadcast locally with the request's extras.
 * The CANCEL action (FROM_URI, TIMESTAMP) stops the downloads of that uri requested before it.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.normerio.camilacabellobestsongs.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = "com.normerio.camilacabellobestsongs.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.normerio.camilacabellobestsongs.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.normerio.camilacabellobestsongs.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.normerio.camilacabellobestsongs.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.normerio.camilacabellobestsongs.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.normerio.camilacabellobestsongs.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.normerio.camilacabellobestsongs.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.normerio.camilacabellobestsongs.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.normerio.camilacabellobestsongs.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.normerio.camilacabellobestsongs.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_TIMESTAMP = "com.normerio.camilacabellobestsongs.extra.TIMESTAMP";
    private static final String EXTRA_PROGRESS_BYTES = "com.normerio.camilacabellobestsongs.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.normerio.camilacabellobestsongs.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.normerio.camilacabellobestsongs.extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    // PROGRESS updates the download notification, so it is sent at most this often.
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * Cancel requests by uri, each with its TIMESTAMP. They are recorded in onStartCommand, on the
     * main thread, because the queue of requests waits for the running download.
     */
    private final ConcurrentHashMap<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /**
     * Set on the main thread when the service ends and read by the worker, so a running download
     * stops with CANCELLED.
     */
    private volatile boolean destroyed;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Without TIMESTAMP, Long.MAX_VALUE is stored, which cancels every request for that
            // uri queued before it.
            if (fromUri != null)
                cancelRequests.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
        }
        // The cancel request is queued too, so it is cleared once the downloads before it are done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // The two-argument remove only takes out the entry while it still holds this CANCEL's
            // timestamp, so a newer CANCEL for the same uri recorded meanwhile stays in force.
            if (fromUri != null)
                cancelRequests.remove(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, Long.MAX_VALUE));
            return;
        }
        download(intent);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        // A request without TIMESTAMP counts as 0, so any recorded CANCEL for its uri stops it.
        long requestTime = request.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, "Nothing to download");
            return;
        }
        // A request queued before a CANCEL is dropped here without opening a connection.
        if (isCancelled(fromUri, requestTime)) {
            send(newBroadcast(BROADCAST_CANCELLED, request));
            return;
        }

        File target = new File(toPath);
        if (target.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // Only finished downloads are moved to TO_PATH, so the file there is complete.
            send(newBroadcast(BROADCAST_DOWNLOADED, request));
            return;
        }

        send(newBroadcast(BROADCAST_DOWNLOADING, request));

        // The download goes to a file beside the target, e.g. "/x/a.mp3.part" for "/x/a.mp3", so a
        // broken download never leaves a partial file at TO_PATH.
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            // A uri such as file: opens a connection that is not HTTP and is refused.
            if (!(urlConnection instanceof HttpURLConnection)) {
                broadcastError(request, "Not an HTTP uri: " + fromUri);
                return;
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            int responseCode = connection.getResponseCode();
            // Only 2xx counts as success; a 404, for example, reports "HTTP 404" followed by the
            // server's message when there is one.
            if (responseCode < 200 || responseCode >= 300) {
                String message = connection.getResponseMessage();
                broadcastError(request, "HTTP " + responseCode + (message != null ? " " + message : ""));
                return;
            }

            String mimeType = mimeTypeOf(connection.getContentType());
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null) {
                for (String type : unacceptable) {
                    // Both sides are normalised, so a listed "Text/HTML" rejects a response of
                    // "text/html; charset=UTF-8".
                    if (type != null && mimeTypeOf(type).equals(mimeType)) {
                        broadcastError(request, "Unacceptable content type: " + mimeType);
                        return;
                    }
                }
            }

            // -1 means the size is unknown, both when the header is missing and when it is not a
            // number.
            long total = -1;
            String contentLength = connection.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    total = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }
            }

            File directory = partFile.getParentFile();
            // The target's directory is created if missing; if that fails, the error surfaces when
            // the file is opened.
            if (directory != null)
                directory.mkdirs();

            long done = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long lastProgressTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel or a stop takes effect within one
                    // 8192-byte buffer once the next read returns.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = SystemClock.uptimeMillis();
                    // The first chunk is always reported, then at most one PROGRESS per 500 ms.
                    // With chunks at 0, 200 and 600 ms, sends happen at 0 and 600.
                    if (lastProgressTime == 0 || now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        broadcastProgress(request, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            if (cancelled) {
                partFile.delete();
                send(newBroadcast(BROADCAST_CANCELLED, request));
                return;
            }
            // A body shorter than Content-Length, such as 1000 of 5000 bytes, is an error rather
            // than a file. Without a length, any end of stream counts as complete.
            if (total >= 0 && done != total) {
                partFile.delete();
                broadcastError(request, "Download ended after " + done + " of " + total + " bytes");
                return;
            }
            // A final PROGRESS carries the full count, since the throttle may have skipped the
            // last chunks.
            broadcastProgress(request, done, total);

            // Reached on OVERWRITE, or when the target appeared meanwhile; the old file is removed
            // so the rename can put the new one in its place.
            if (target.exists())
                target.delete();
            if (!partFile.renameTo(target)) {
                partFile.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            send(newBroadcast(BROADCAST_DOWNLOADED, request));

        } catch (IOException e) {
            // This also catches connection and read timeouts. The partial file is removed, and the
            // exception's message is sent, or its toString when the message is null.
            partFile.delete();
            broadcastError(request, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            // disconnect runs on every path, including the early returns.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * True when a CANCEL for the uri came at or after the request's TIMESTAMP, or the service is
     * being stopped.
     */
    private boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelRequests.get(fromUri);
        // Example: a CANCEL stamped 100 stops requests stamped 100 or earlier, while one stamped
        // 120 still downloads.
        return destroyed || (cancelTime != null && cancelTime >= requestTime);
    }

    /**
     * "Text/HTML; charset=UTF-8" gives "text/html"; null gives "".
     */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null)
            return "";
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        return contentType.trim().toLowerCase(Locale.US);
    }

    private Intent newBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every extra means DOWNLOADED and the other broadcasts carry the request's
        // FROM_URI, TO_PATH and TIMESTAMP.
        if (request.getExtras() != null)
            intent.putExtras(request.getExtras());
        return intent;
    }

    /**
     * Without a known size, PROGRESS carries no byte counts and the notification shows no bar.
     */
    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = newBroadcast(BROADCAST_PROGRESS, request);
        if (total >= 0) {
            intent.putExtra(EXTRA_PROGRESS_BYTES, done);
            intent.putExtra(EXTRA_TOTAL_BYTES, total);
        }
        send(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
