/*
 * Runs on AsyncTask's background thread and replaces the live stream's path with /7.html on the
 * same scheme, host and port. It reads at most about MAX_PAGE bytes, decodes them and hands them
 * to ShoutcastMetadata.parse. Any IOException yields null, and the connection is always
 * disconnected in finally.
 */
package com.teldarel.anashed_mshary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the status page 7.html of a live stream's Shoutcast server. The result is a
 * ShoutcastMetadata, the page itself as a String when it holds no status line, or null when the
 * server can't be reached.
 */
public class ShoutcastFetchTask extends TrackInfoTask<String> {
    /**
     * A server that ignores the page's path sends the endless stream: only this much is read.
     */
    private static final int MAX_PAGE = 16 * 1024;

    public ShoutcastFetchTask(RespondTo respondTo) {
        super(respondTo);
    }

    @Override
    protected Object doInBackground(String... streams) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streams[0]);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast v1 serves the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // The size is checked before each read, so the page can exceed MAX_PAGE by up to
                // one buffer. At 16383 bytes, one more read of 4096 gives 20479. Cancelling stops
                // the loop, and a cancelled task's result is never handed on.
                for (int n; page.size() < MAX_PAGE && !isCancelled() && (n = in.read(buffer)) != -1; )
                    page.write(buffer, 0, n);
            }
            // ISO-8859-1 maps every byte to one char, so any bytes decode without error.
            String html = new String(page.toByteArray(), StandardCharsets.ISO_8859_1);
            ShoutcastMetadata metadata = ShoutcastMetadata.parse(html);
            // A page with no parseable status line is returned as text, letting the receiver tell
            // an unreachable server (null) from a server that replied.
            return metadata != null ? metadata : html;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
