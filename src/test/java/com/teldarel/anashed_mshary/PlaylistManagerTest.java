/*
 * Exercises the playlist manager service through its intents alone. Each test starts the service
 * with an action intent that names the file list.json, waits for the broadcasts it answers with,
 * and checks their actions and extras. All five kinds of result broadcast go into one list in
 * arrival order, so send can wait for a count and return the newest entry. The manager's loaded
 * playlist is static state, which expand seeds and the tests read back afterwards.
 */
package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX plus action. and broadcasts are PREFIX plus broadcast.; extras use the
     * separate EXTRA prefix, which lacks the Audio467243 part.
     */
    private static final String PREFIX = "com.teldarel.anashed_mshary.Audio467243.PlaylistManager.";
    private static final String EXTRA = "com.teldarel.anashed_mshary.PlaylistManager.extra.";
    private AppHost host;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(false);
        broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Intent request(String action) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio467243_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", "list.json");
        return intent;
    }

    private Intent expand() {
        // Seeds the manager with an empty playlist, which the resource tracks are then added to.
        Audio467243_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder("list", "List").build());
        Intent intent = request("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio467243_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio467243_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio467243_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio467243_track_types);
        // When saving is asked for, an expand ends with two broadcasts, PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, which is why callers wait for a count of 2.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Sends the request and returns the broadcast that ends it.
     */
    private Intent send(Intent intent, int broadcastsAfter) {
        host.app.startService(intent);
        host.runUntil(() -> broadcasts.size() >= broadcastsAfter);
        // broadcastsAfter is a 1-based count, so the broadcast that brought the list to that count
        // sits at index broadcastsAfter - 1.
        return broadcasts.get(broadcastsAfter - 1);
    }

    private Intent load(long maxAge) {
        Intent intent = request("LOAD");
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // A load answers with a single broadcast, so it waits for one more than is already
        // recorded.
        return send(intent, broadcasts.size() + 1);
    }

    private void setSaveTime(long timestamp) throws Exception {
        File file = host.app.getFileStreamPath("list.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Rewrites only the timestamp field of the saved file, so age checks can be tested without
        // waiting.
        Files.write(file.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void expandsTheResourceTracksSavesAndLoadsThem() {
        AudioService player = host.service(AudioService.class);
        Intent expand = expand();
        // The player is given the seeded playlist before the expand; afterwards it must hold the
        // expanded playlist itself.
        player.setPlaylist(Audio467243_PlaylistManager.getLoadedPlaylist());
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", send(expand, 2).getAction());
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        Playlist expanded = Audio467243_PlaylistManager.getLoadedPlaylist();
        assertEquals(4, expanded.size());
        assertSame(expanded, player.getPlaylist());
        // The status reads SAVED after the expand-and-save, and FRESH after a load within the
        // maximum age.
        assertEquals(PlaylistStatus.SAVED, Audio467243_PlaylistManager.readStatus(host.app));

        // 86400000 ms is 24 hours, ample for a file saved moments before.
        Intent loaded = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(expanded.items, Audio467243_PlaylistManager.getLoadedPlaylist().items);
        assertEquals(PlaylistStatus.FRESH, Audio467243_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aPlaylistOlderThanTheMaximumAgeOrFromTheFutureIsStale() throws Exception {
        send(expand(), 2);
        // Saved two days ago against a one-day maximum, the file is reported STALE and not loaded.
        // A maximum age of 0 then loads it, so 0 turns the age check off.
        setSaveTime(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", load(0L).getAction());

        // A save time one hour in the future also counts as stale.
        setSaveTime(System.currentTimeMillis() + 3600000L);
        assertEquals("STALE", load(86400000L).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aMissingFileIsNotFound() {
        // Nothing has been saved in this test, so the file does not exist.
        Intent missing = load(86400000L);
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheWorkThatFollows() {
        // The cancel is sent before any work, yet it still affects both the expand and the later
        // load; each ends with its own cancelled status in place of a result.
        host.app.startService(request("CANCEL"));
        send(expand(), 1);
        assertEquals(PREFIX + "broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", load(0L).getStringExtra(EXTRA + "STATUS"));
    }
}
