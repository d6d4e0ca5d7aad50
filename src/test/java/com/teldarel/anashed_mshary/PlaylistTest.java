/*
 * Tests the Playlist model without the service. The helper builds playlists of numbered tracks
 * with a chosen repeat and shuffle mode. The tests step through them with next and previous, build
 * expanded copies with PlaylistBuilder, and write them out and read them back with PlaylistFile.
 * next returns the index it moved to, or -1 when the repeat mode ends play, and on -1 the current
 * index stays where it was.
 */
package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist playlist(int size, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[size];
        // The same numbered string serves as file, title and description, so every track differs
        // from the others.
        for (int i = 0; i < size; i++)
            files[i] = "http://localhost/" + i + ".wav";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.setTracks(files, files, files, new String[]{"audio"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A new playlist has no current track, so a manual next starts at 0; previous from 0 with
        // repeat off gives -1.
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, off.previous());
        off.setCurrentIndex(2);
        // At the last track, the end of a track returns -1 and leaves the index at 2, but an ERROR
        // advance wraps to 0 even with repeat off.
        assertEquals(-1, off.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, off.getCurrentIndex());
        assertEquals(0, off.next(Playlist.AdvanceReason.ERROR));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // All-track repeat wraps both ways: the end of track 2 goes to 0, and previous from 0 goes
        // back to 2.
        assertEquals(0, all.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, all.previous());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // One-track repeat affects only the end of a track: it returns the same index 1, while a
        // manual next still moves to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffledPlayVisitsEachTrackOnceInShuffleOrder() {
        Playlist p = playlist(8, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Copied before play, so the comparison uses the order as drawn when the playlist was
        // built.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> played = new ArrayList<>();
        // Starting from no current track, each end-of-track advance gives the next shuffled index,
        // until -1 follows the eighth.
        for (int i = p.next(Playlist.AdvanceReason.END_OF_TRACK); i != -1; i = p.next(Playlist.AdvanceReason.END_OF_TRACK))
            played.add(i);
        assertEquals(order, played);
        // After the -1 the current track is still order[7], so previous steps back to order[6].
        assertEquals(order.get(6).intValue(), p.previous());
        // Eight distinct indexes mean that no track was played twice.
        assertEquals(8, new HashSet<>(played).size());
    }

    @Test
    public void expandingAddsTracksWithoutChangingTheOldPlaylist() {
        Playlist old = playlist(2, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(old.id, old.name);
        // The builder is handed the old playlist's track list, yet adding a track must still leave
        // the old list at two entries.
        builder.tracks = old.tracks;
        Playlist expanded = builder.addTracks(new String[]{"a.wav"}, new String[]{"A"}, new String[]{"d"}, new String[]{"live"}).build();
        assertEquals(3, expanded.size());
        // The fourth array gives each added track's type; the value live marks a live stream.
        assertTrue(expanded.getItem(2).type.isLiveStream());
        assertEquals(2, old.tracks.size());
        // The expanded playlist still counts as the same playlist as the old one.
        assertTrue(expanded.isSameAs(old));

        // Once cancelled, the builder builds null.
        builder.cancel();
        assertNull(builder.build());
    }

    @Test
    public void playlistFileSavesAndLoadsEveryField() throws Exception {
        Playlist p = playlist(4, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        // Every field the file keeps is set away from its default, so a field that is dropped or
        // swapped shows up in the comparison.
        p.setCurrentIndex(3);
        p.timesPlayed = 5;
        p.folder = "audio";
        p.playerState = AudioService.PlaybackState.Paused;
        p.getItem(1).artist = "Artist";
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(p);
        try (DataOutputStream stream = new DataOutputStream(context.openFileOutput("p.json", Context.MODE_PRIVATE))) {
            out.writeTo(stream);
        }

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(context, "p.json");
        // The Playlist is rebuilt from the loaded file; the SAVED state and the equal timestamp
        // show that the file's own fields came through as well.
        Playlist loaded = new Playlist(in, context);
        assertEquals(out.timestamp, in.timestamp);
        assertEquals(Playlist.PlaylistFile.FileState.SAVED, in.state);
        // Comparing both sides as single lists reports every field at once; 3 and 5 are the values
        // set above.
        assertEquals(Arrays.asList(p.id, p.name, p.folder, p.repeatMode, p.shuffleMode, p.shuffleOrder, p.items, p.tracks, 3, 5, p.playerState),
                Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.repeatMode, loaded.shuffleMode, loaded.shuffleOrder,
                        loaded.items, loaded.tracks, loaded.getCurrentIndex(), loaded.timesPlayed, loaded.playerState));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws Exception {
        new Playlist.PlaylistFile().load(context, "none.json");
    }

    @Test
    public void aFileThatHoldsNoPlaylistFails() throws Exception {
        try (OutputStream stream = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            stream.write("not json".getBytes());
        }
        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        try {
            in.load(context, "bad.json");
            // AssertionError is not an IOException, so a load that succeeds fails the test instead
            // of being caught.
            throw new AssertionError("loaded");
        } catch (IOException expected) {
            // A file that does not parse leaves the file object in the FAILED state.
            assertEquals(Playlist.PlaylistFile.FileState.FAILED, in.state);
        }
    }

}
