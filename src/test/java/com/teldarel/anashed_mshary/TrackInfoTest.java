/*
 * Tests the track info dialog of Audio467243 and the parsing of the Shoutcast status line. Each
 * test starts a fresh AppHost and screen, picks the info item from a track's context menu, and
 * then polls with host.runUntil until the dialog and screen.trackInfoView are up, because the info
 * comes from a task and not at once. Tag values are fed through Robolectric's
 * ShadowMediaMetadataRetriever, keyed by the data source the app sets. The live-stream test talks
 * to the media server at port 8765. Other tests point a playlist item at a local fake server to
 * count requests or to keep a request hanging.
 */
package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private AppHost host;
    private ActivityController<Audio467243> controller;
    /**
     * The screen is reassigned after a recreate, so the lambdas passed to runUntil always read the
     * current activity.
     */
    private Audio467243 screen;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(false);
        controller = host.launch();
        screen = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // @After runs even when an assertion fails, so each test's host is closed before the next
        // one starts.
        host.close();
    }

    /**
     * Picks track info from the track's context menu and waits for the info dialog.
     */
    private View showInfo(int track) {
        screen.onContextItemSelected(AppHost.contextItem(6, track));
        // All three conditions are needed: the flag or the view alone does not prove that the
        // latest dialog is the one on screen.
        host.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing() && screen.trackInfoView != null);
        return screen.trackInfoView;
    }

    private static String text(View info, int id) {
        TextView view = info.findViewById(id);
        // Hidden fields give null, so a test can assert that a tag with no value is not shown at
        // all.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private Playlist playlist() {
        // Reaches the adapter's playlist so a test can rewrite an item's uri before asking for its
        // info.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /**
     * A server on this machine that counts its requests and answers each with the page, or, when
     * the page is null, hangs up after a second without an answer.
     */
    private static String fakeStream(String page, AtomicInteger requests) throws Exception {
        // Port 0 lets the system pick a free port, so the fake server cannot clash with the media
        // server on 8765.
        ServerSocket server = new ServerSocket(0);
        // The server never reads the request, so it answers every connection the same way whatever
        // the path.
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    requests.incrementAndGet();
                    if (page == null)
                        Thread.sleep(1000);
                    else
                        socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page).getBytes(StandardCharsets.ISO_8859_1));
                    socket.close();
                } catch (Exception e) {
                    return;
                }
            }
        });
        // As a daemon, the thread blocked in accept does not keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
        return "http://localhost:" + server.getLocalPort() + "/stream";
    }

    @Test
    public void theBundledTracksInfoShowsItsTags() {
        // Row 0 is the bundled track; the shadow returns these tags only for a data source equal
        // to this one.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Singers");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        View info = showInfo(0);
        assertEquals("Opening Nasheed", text(info, R.id.title_text));
        assertEquals("The Singers", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        // No album tag was added, so the album field is hidden.
        assertNull(text(info, R.id.album_text));
        assertEquals("A short nasheed that ships with the app.", text(info, R.id.description_text));
    }

    @Test
    public void aDownloadableTracksInfoShowsItsTags() {
        // Keyed by the exact URL string, so this matches only if the app hands the retriever this
        // same URL for row 2.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/nasheed_two.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Second");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/nasheed_two.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Collection");
        View info = showInfo(2);
        assertEquals("Second", text(info, R.id.title_text));
        assertEquals("Collection", text(info, R.id.album_text));
    }

    @Test
    public void theLiveStreamsInfoShowsTheServersStatus() throws Exception {
        // Reading from /live blocks until the server has sent its headers, and stream() registers
        // the listener before writing them, so the status page already counts this one connection:
        // 1 current, 1 unique, peak 1.
        try (InputStream listener = new URL("http://localhost:8765/live").openStream()) {
            listener.read(new byte[64]);
            View info = showInfo(3);
            String newline = System.getProperty("line.separator");
            // The title joins the item's name and the server's song title with a blank line
            // between them.
            assertEquals("Nasheed Radio (live)" + newline + newline + "Nasheed Radio", text(info, R.id.title_text));
            // Online comes from status 1; 32 and 64 come from the server's MAX_LISTENERS and
            // BITRATE.
            assertEquals(String.join(newline, "Online", "1 listening (1 unique)", "Peak: 1 listeners", "Maximum: 32 listeners", "Bitrate: 64 kbps"),
                    text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void aBadStatusReplyShowsTitleAndDescriptionAndIsNotFetchedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // This page has no comma-separated status line, so ShoutcastMetadata.parse returns null
        // for it, as theStatusLineIsParsed shows.
        playlist().getItem(3).uri = fakeStream("<html><body>Welcome</body></html>", requests);
        View info = showInfo(3);
        assertEquals("Nasheed Radio (live)", text(info, R.id.title_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertEquals("Nasheeds around the clock.", text(info, R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();
        // The flag is cleared by hand so that the second showInfo waits for a new dialog instead
        // of passing on the old state.
        screen.showingTrackInfo = false;
        showInfo(3);
        // A single request over both showings shows that the failed result was kept for the item
        // rather than fetched again.
        assertEquals(1, requests.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        // A null page holds the connection for a second, so the progress dialog is still up when
        // it is cancelled.
        playlist().getItem(3).uri = fakeStream(null, new AtomicInteger());
        screen.onContextItemSelected(AppHost.contextItem(6, 3));
        // The task is taken before the cancel, because cancelling clears screen.infoTask, as the
        // assertion at the end checks.
        TrackInfoTask task = screen.infoTask;
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.runUntil(() -> !progress.isShowing());
        assertTrue(task.isCancelled());
        assertNull(screen.infoTask);
        assertTrue(!screen.showingTrackInfo);
    }

    @Test
    public void aRecreatedScreenShowsTheInfoAgain() {
        showInfo(1);
        // recreate hands back a new controller, and its activity replaces screen before the wait
        // below reads it.
        screen = host.recreate(controller).get();
        host.runUntil(() -> screen.trackInfoView != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Nasheed One", text(screen.trackInfoView, R.id.title_text));
    }

    @Test
    public void aScreenRecreatedWhileTheBundledTracksInfoIsFetchedShowsIt() {
        // There is no wait before the recreate, so the fetch is still underway and the new screen
        // has to show its result.
        screen.onContextItemSelected(AppHost.contextItem(6, 0));
        screen = host.recreate(controller).get();
        host.runUntil(() -> screen.trackInfoView != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Opening Nasheed", text(screen.trackInfoView, R.id.title_text));
    }

    @Test
    public void theStatusLineIsParsed() {
        // The fields come in the order current, status, peak, max, unique, bitrate, title, giving
        // 3, 1, 9, 100, 2 and 128. The title is the last field, so it keeps its comma.
        ShoutcastMetadata metadata = ShoutcastMetadata.parse("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,9,100,2,128,Song, with comma</body></html>");
        assertEquals("3 1 9 100 2 128 Song, with comma", metadata.currentListeners + " " + metadata.status + " " + metadata.peakListeners + " "
                + metadata.maxListeners + " " + metadata.uniqueListeners + " " + metadata.bitrate + " " + metadata.getSongTitle());
        // An empty last field gives an empty title, not null.
        assertEquals("", ShoutcastMetadata.parse("<body>0,0,0,32,0,64,</body>").getSongTitle());
        assertNull(ShoutcastMetadata.parse("<html><body>Welcome</body></html>"));
        // A non-numeric count makes the whole line fail to parse.
        assertNull(ShoutcastMetadata.parse("<body>a,1,2,3,4,5,six</body>"));
        // empty() returns one shared instance on every call.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadata.empty());
    }
}
