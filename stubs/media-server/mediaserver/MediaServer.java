package mediaserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Stand-in for the app's media server, which can't be had here. A small HTTP server on this
 * machine's loopback address that serves
 * <ul>
 * <li>the files of a folder, with their content type and length (a text/html page for a missing
 * one);</li>
 * <li>/live: an endless audio stream, a tone in 8 kHz 8-bit WAV, with ICY headers;</li>
 * <li>/7.html: the Shoutcast v1 status line, computed from the open /live connections.</li>
 * </ul>
 * Its port is the system property mediaserver.port (8765 when unset), the port that the app's
 * track arrays point at. Run it alone with {@code java stubs/media-server/mediaserver/MediaServer.java};
 * the tests and the start example start and close it themselves.
 */
public final class MediaServer implements Closeable {
    public static final String STREAM_TITLE = "Nasheed Radio";
    public static final int MAX_LISTENERS = 32;
    /**
     * 8000 bytes a second of 8-bit mono samples.
     */
    public static final int BITRATE = 64;

    private final ServerSocket server;
    private final File folder;
    private final Map<Socket, String> listeners = new HashMap<>();
    private int peakListeners;

    private MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread acceptor = new Thread(this::accept, "media-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static int port() {
        return Integer.getInteger("mediaserver.port", 8765);
    }

    /**
     * Serves the files of folder on the configured port.
     */
    public static MediaServer start(File folder) throws IOException {
        return new MediaServer(folder, port());
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media-server/files");
        start(folder);
        System.out.println("Media server on http://localhost:" + port() + "/ serving " + folder);
        Thread.currentThread().join();
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (listeners) {
            for (Socket socket : listeners.keySet())
                socket.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "media-server-client");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String request = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
            }
            if (request == null)
                return;
            String[] parts = request.split(" ");
            String path = parts.length > 1 ? parts[1] : "/";
            OutputStream out = s.getOutputStream();
            if (path.equals("/7.html"))
                respond(out, "200 OK", "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
            else if (path.equals("/live"))
                stream(s, out);
            else
                sendFile(out, path.substring(1));
        } catch (IOException e) {
            // the client went away
        }
    }

    /**
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
     */
    String statusPage() {
        int current;
        int unique;
        int peak;
        synchronized (listeners) {
            current = listeners.size();
            unique = new HashSet<>(listeners.values()).size();
            peak = peakListeners;
        }
        // The stream status here is always 1 and the song title is always the station name. A
        // Shoutcast v1 server reports 0 while no source is connected, and gives the title of the
        // song now playing.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + "," + BITRATE + ","
                + STREAM_TITLE + "</body></html>";
    }

    private void sendFile(OutputStream out, String name) throws IOException {
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            respond(out, "404 Not Found", "text/html", ("<html><body><h1>Not found</h1><p>" + name
                    + "</p></body></html>").getBytes(StandardCharsets.ISO_8859_1));
            return;
        }
        String type = name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        respond(out, "200 OK", type, Files.readAllBytes(file.toPath()));
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * Sends a WAV header that claims the longest length, then a tone in real time until the
     * listener goes or the server closes.
     */
    private void stream(Socket socket, OutputStream out) throws IOException {
        synchronized (listeners) {
            listeners.put(socket, socket.getInetAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // The reply starts with an HTTP/1.0 status line, whereas a Shoutcast v1 server answers
            // its listeners with an ICY 200 OK line.
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + STREAM_TITLE
                    + "\r\nicy-genre: Nasheed\r\nicy-br: " + BITRATE + "\r\nicy-pub: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(wavHeader());
            byte[] second = new byte[8000];
            for (int i = 0; i < second.length; i++)
                second[i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
            while (!server.isClosed()) {
                out.write(second);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (SocketException e) {
            // the listener went away
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(socket);
            }
        }
    }

    private static byte[] wavHeader() {
        byte[] h = new byte[44];
        put(h, 0, "RIFF");
        putInt(h, 4, -1);
        put(h, 8, "WAVEfmt ");
        putInt(h, 16, 16);
        h[20] = 1; // PCM
        h[22] = 1; // mono
        putInt(h, 24, 8000);
        putInt(h, 28, 8000);
        h[32] = 1;
        h[34] = 8;
        put(h, 36, "data");
        putInt(h, 40, -1);
        return h;
    }

    private static void put(byte[] to, int at, String text) {
        System.arraycopy(text.getBytes(StandardCharsets.ISO_8859_1), 0, to, at, text.length());
    }

    private static void putInt(byte[] to, int at, int value) {
        for (int i = 0; i < 4; i++)
            to[at + i] = (byte) (value >> (8 * i));
    }
}
