/*
 * Tests the playlist screen without starting playback. Each test launches the activity through the
 * host, reads the playlist that the recycler's adapter shows, and checks rows, controls, menus,
 * toasts, stored preferences and shared text. Several tests save the playlist by taking the
 * activity through pause and stop, and wait for the manager's PLAYLIST_SAVED broadcast. They then
 * launch or restart the screen to see whether it loads the saved file or expands a stale one
 * again.
 */
package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import java.util.List;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(false);
    }

    private static Playlist shown(Audio467243 screen) {
        // The adapter's playlist is the one the screen currently shows; tests compare it by
        // identity to see when a reload or an expansion has replaced it.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private String sharedText(Audio467243 screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void screenOpensWithTitleTracksAndIdleControls() {
        Audio467243 screen = host.launch().get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The action bar shows the playlist name, the four resource titles fill the rows in order,
        // and the controls start idle.
        assertEquals("Nasheeds", screen.getSupportActionBar().getTitle().toString());
        String[] titles = {"Opening Nasheed", "Nasheed One", "Nasheed Two", "Nasheed Radio (live)"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        assertTrue(screen.findViewById(R.id.music_controls).isShown());
        assertEquals("No track selected", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void firstStartSavesTheExpandedPlaylistWhichALaterStartLoadsOnStopSavesIt() {
        ActivityController<Audio467243> first = host.launch();
        // The playlist file already exists once the first launch returns.
        assertTrue(host.app.getFileStreamPath("Audio467243_playlist.json").exists());
        // Recording starts after that first save, so the count of 1 below is the save caused by
        // leaving the screen.
        List<Intent> saved = host.record("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_SAVED");
        AppHost.tapRow(first.get(), 2);
        // Pausing, stopping and destroying the screen saves the playlist with row 2 as its current
        // track.
        first.pause().stop().destroy();
        host.runUntil(() -> saved.size() == 1);

        Audio467243 later = host.launch().get();
        // The later launch loads the saved file instead of expanding afresh, so row 2 is still
        // current.
        assertEquals(2, shown(later).getCurrentIndex());
    }

    @Test
    public void aStalePlaylistIsExpandedAgain() throws Exception {
        ActivityController<Audio467243> first = host.launch();
        List<Intent> saved = host.record("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_SAVED");
        AppHost.tapRow(first.get(), 2);
        first.pause().stop().destroy();
        host.runUntil(() -> saved.size() == 1);
        java.nio.file.Path file = host.app.getFileStreamPath("Audio467243_playlist.json").toPath();
        org.json.JSONObject json = new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(file)));
        // Backdating the save by two days makes the file stale, so the next launch expands a new
        // playlist with no current track, -1.
        java.nio.file.Files.write(file, json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString().getBytes());

        Audio467243 later = host.launch().get();
        assertEquals(-1, shown(later).getCurrentIndex());
    }

    @Test
    public void restartReloadsTheSavedPlaylist() {
        ActivityController<Audio467243> screen = host.launch();
        List<Intent> saved = host.record("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_SAVED");
        AppHost.tapRow(screen.get(), 1);
        screen.pause().stop();
        host.runUntil(() -> saved.size() == 1);
        // Changing the index after the save makes the reload visible: the restart must bring back
        // 1 from the file instead of keeping 3.
        shown(screen.get()).setCurrentIndex(3);
        Playlist before = shown(screen.get());
        screen.restart().resume();
        // A new playlist object appears once the reload has finished.
        host.runUntil(() -> shown(screen.get()) != before);
        assertEquals(1, shown(screen.get()).getCurrentIndex());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithTheSpinner() {
        Audio467243 screen = host.launch().get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Playlist before = shown(screen);
        screen.onOptionsItemSelected(refresh);
        // While the refresh runs, the menu item shows a progress bar as its action view; it is
        // cleared once the new playlist arrives.
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.runUntil(() -> shown(screen) != before);
        assertNull(refresh.getActionView());
        assertEquals(4, shown(screen).size());
    }

    @Test
    public void prevAndNextMoveTheCurrentRowWithoutThePlayer() {
        Audio467243 screen = host.launch().get();
        // From no current track, -1, two next clicks give 0 and then 1, and prev gives 0 again;
        // the player is never started, so row 0 shows Stopped.
        screen.findViewById(R.id.next).performClick();
        screen.findViewById(R.id.next).performClick();
        assertEquals(1, shown(screen).getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        assertEquals(0, shown(screen).getCurrentIndex());
        host.runUntil(() -> true);
        View first = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals("Stopped", ((TextView) first.findViewById(R.id.track_row_state)).getText().toString());
    }

    @Test
    public void shuffleAndRepeatAreStoredShownAndToasted() {
        Audio467243 screen = host.launch().get();
        // The modes are stored in this preferences file as enum names, under PLAYLIST_MODE and
        // REPEAT_MODE.
        SharedPreferences prefs = host.app.getSharedPreferences("com.teldarel.anashed_mshary.AudioActivity", Context.MODE_PRIVATE);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The shuffle order covers all four tracks, each once.
        assertEquals(4, new java.util.HashSet<>(shown(screen).shuffleOrder).size());

        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        // Each click advances the repeat mode, from one track to all tracks to off, each with its
        // own toast; the one-track icon is checked by its resource id.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown(screen).repeatMode);
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

        // The menu items set the modes directly, and onPrepareOptionsMenu must then check the item
        // that matches the stored repeat mode.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, shown(screen).shuffleMode);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheListeningText() {
        Audio467243 screen = host.launch().get();
        shadowOf(screen).clickMenuItem(R.id.share);
        // With no track the share text names the playlist. After a tap it names the track and its
        // address, and the context share item names the given track without an address.
        assertEquals("Listening to Nasheeds", sharedText(screen));
        AppHost.tapRow(screen, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Nasheed One http://localhost:8765/nasheed_one.wav", sharedText(screen));
        screen.onContextItemSelected(AppHost.contextItem(4, 0));
        assertEquals("Listening to Opening Nasheed", sharedText(screen));
    }

    @Test
    public void longPressOpensTheTracksContextMenu() {
        Audio467243 screen = host.launch().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(3).createContextMenu(menu);
        // Row 3 is the live stream; its menu takes the track's title as header and uses the row
        // index as every item's id.
        assertEquals("Nasheed Radio (live)", menu.getHeaderTitle().toString());
        java.util.List<String> items = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            items.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getItemId() + ":" + menu.getItem(i).getTitle());
        // Entries read group:id:title, and only track info, the three sound items and share are
        // offered for this row.
        assertEquals(java.util.Arrays.asList("6:3:Track info", "1:3:Set as ringtone", "2:3:Set as notification sound",
                "3:3:Set as alarm sound", "4:3:Share"), items);
    }

    @Test
    public void goToCurrentTrackToasts() {
        Audio467243 screen = host.launch().get();
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the item only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
