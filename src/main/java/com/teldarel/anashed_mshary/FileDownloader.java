/*
 * Queued download intents run one at a time on the IntentService worker. CANCEL intents are
 * handled at once in onStartCommand and recorded in the shared concurrent map, which the worker
 * checks before and during each transfer. A request broadcasts DOWNLOADING, then PROGRESS updates,
 * then one of DOWNLOADED, ERROR or CANCELLED; a request cancelled while still queued sends only
 * CANCELLED.
 */
package com.teldarel.anashed_mshary;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a partial file beside TO_PATH, then moves it to TO_PATH. It
 * reports each step as a local broadcast carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
 * The CANCEL action stops the download of its FROM_URI at once.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.teldarel.anashed_mshary.FileDownloader.";
    private static final String EXTRA = "com.teldarel.anashed_mshary.extra.";
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Cancelled URIs with the time of the cancel: a download asked for before then is stopped.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is not passed to super, so it isn't queued behind the download it stops.
        if (intent != null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelled.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long requested) {
        Long at = cancelled.get(uri);
        // A cancel stops requests stamped at or before it: a cancel at 1500 stops a request
        // stamped 1000 but not a later one stamped 2000, so a URI can be fetched again after a
        // cancel. A cancel without TIMESTAMP is stamped when it arrives.
        return at != null && at >= requested;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        String to = intent.getStringExtra(EXTRA + "TO_PATH");
        // A request without TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        File partial = new File(to + ".part");
        if (isCancelled(from, requested)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // Any status other than 200 becomes an IOException such as HTTP 404 Not Found,
            // reported as ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Parameters after the first ';' are dropped, so audio/mpeg; charset=x is checked as
            // audio/mpeg.
            String mime = type != null ? type.split(";")[0].trim() : "";
            if (refused != null && refused.contains(mime)) {
                sendError(intent, getString(R.string.download_refused, mime));
                return;
            }
            // This is -1 when the server sends no length; done then never equals total, and only
            // the 64 KiB step triggers PROGRESS.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            partial.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (isCancelled(from, requested)) {
                        // The stream is closed before the delete so the file isn't held open;
                        // Closeable allows the second close that try-with-resources makes.
                        out.close();
                        partial.delete();
                        send(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With total 100000, a report goes out on the first read that brings done
                    // 65536 or more past the last report, and again at 100000.
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        Intent progress = broadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            File target = new File(to);
            // Clears any earlier file at TO_PATH so that only the complete new one ends up there.
            target.delete();
            if (!partial.renameTo(target))
                throw new IOException("Unable to move " + partial + " to " + target);
            Intent downloaded = broadcast(intent, "DOWNLOADED");
            // AUTOPLAY and AUTOPLAY_INTENT are copied through for receivers; this service doesn't
            // act on them.
            downloaded.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoPlay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoPlay != null)
                downloaded.putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay);
            LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
        } catch (IOException | RuntimeException e) {
            // Every failure, a failed rename included, removes the partial file. The message falls
            // back to toString when the exception has none.
            partial.delete();
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Each broadcast copies the three identifying extras from the request so receivers can match
     * it to their download; absent extras stay null.
     */
    private Intent broadcast(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String extra : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"})
            intent.putExtra(EXTRA + extra, request.getStringExtra(EXTRA + extra));
        return intent;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, name));
    }

    private void sendError(Intent request, String message) {
        Intent error = broadcast(request, "ERROR");
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
