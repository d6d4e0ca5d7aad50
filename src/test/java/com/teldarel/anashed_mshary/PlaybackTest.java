/*
 * Drives the player screen and its playback service together under Robolectric. Each test launches
 * the activity through the shared host, acts on views, menu items or context items, then waits on
 * the service's state before checking the screen, the service or the broadcasts it sent. The
 * player's clock moves only when the main looper is idled, so every time-based check first
 * advances that looper by a set span. The service instance is fetched once in setUp and read
 * directly, including its playlist and its public error count.
 */
package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Common prefix of the service's broadcast actions; tests append a suffix such as
     * STATE_CHANGED, and eachStepIsBroadcast strips the prefix off again to compare the bare
     * names.
     */
    private static final String BROADCAST = "com.teldarel.anashed_mshary.broadcast.";
    private AppHost host;
    private Audio467243 screen;
    private AudioService player;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Held for the whole test; checks read its state directly instead of going through the
        // screen.
        player = host.service(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void open() {
        // Launches with the default intent; theAutoPlayTrackExtraPlaysThatTrack launches with its
        // own intent instead.
        screen = host.launch().get();
    }

    private void playing(int track) {
        // Both conditions are needed: after a tap or a next click the service may still be playing
        // the old index, or be on the new index while still preparing.
        host.runUntil(() -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == track);
    }

    /**
     * Lets the player's clock run on, past the end of the current track.
     */
    private void toTrackEnd() {
        // The extra 100 ms takes the clock past the track length instead of exactly onto it, so
        // the end of the track falls inside the idled span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
    }

    @Test
    public void tappingARowPlaysItAndTheTimeMoves() {
        open();
        AppHost.tapRow(screen, 1);
        playing(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Nasheed One", AppHost.text(screen, R.id.track_title));
        assertEquals("0:03", AppHost.text(screen, R.id.time_total));
        // After 1500 ms the elapsed text reads 0:01, so the display drops the partial second
        // instead of rounding up to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));
        // Track 1 is reported as streaming; pausePlayAndTheStopItem checks that track 0 is not.
        assertTrue(player.isStreaming());
    }

    @Test
    public void pausePlayAndTheStopItem() {
        open();
        AppHost.tapRow(screen, 0);
        playing(0);
        screen.findViewById(R.id.pause).performClick();
        host.runUntil(() -> player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        playing(0);
        // Unlike track 1, track 0 is not reported as streaming, even after a pause and resume.
        assertTrue(!player.isStreaming());
        // The toolbar's stop item stops the service, shows the play button again and resets the
        // elapsed time to 0:00.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.runUntil(() -> player.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void prevAndNextChangeTheTrack() {
        open();
        AppHost.tapRow(screen, 1);
        playing(1);
        // Next moves from 1 to 2 and prev goes back to 1, and each move is waited for as a fresh
        // play of that index.
        screen.findViewById(R.id.next).performClick();
        playing(2);
        assertEquals("Nasheed Two", AppHost.text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        playing(1);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        open();
        AppHost.tapRow(screen, 1);
        playing(1);
        // Recording starts only after track 1 plays, so the list holds just the position change
        // that this seek causes.
        List<Intent> moved = host.record(BROADCAST + "POSITION_CHANGED");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would. The 2000 ms is then
        // expected in the broadcast extra, in the service's position and as 0:02 on screen.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.runUntil(() -> moved.size() == 1);
        assertEquals(2000, moved.get(0).getIntExtra("com.teldarel.anashed_mshary.extra.SEEK_POSITION", -1));
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void theRepeatModeDecidesWhatFollowsATracksEnd() {
        // The repeat indicator cycles one track, all tracks, off on each click, starting from the
        // off state of a fresh screen, so the three blocks below must run in this order.
        open();
        screen.findViewById(R.id.indicator_repeat).performClick(); // one track
        AppHost.tapRow(screen, 2);
        playing(2);
        // With one-track repeat, the end of track 2 starts track 2 again.
        toTrackEnd();
        playing(2);

        screen.findViewById(R.id.indicator_repeat).performClick(); // all tracks
        AppHost.tapRow(screen, 3);
        playing(3);
        // With all-track repeat, the end of the last track, index 3, wraps to index 0.
        toTrackEnd();
        playing(0);

        screen.findViewById(R.id.indicator_repeat).performClick(); // off
        AppHost.tapRow(screen, 3);
        playing(3);
        // With repeat off, the end of the last track stops the service and resets the now-playing
        // text to its idle text.
        toTrackEnd();
        host.runUntil(() -> player.isStopped());
        assertEquals("No track selected", player.getNowPlayingText());
    }

    @Test
    public void shuffledPlayFollowsTheShuffleOrder() {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // Copied before playback, so the test compares against the order as drawn when shuffle was
        // switched on; each next click must then play the following entry.
        List<Integer> order = new ArrayList<>(player.getPlaylist().shuffleOrder);
        AppHost.tapRow(screen, order.get(0));
        for (int i = 1; i < order.size(); i++) {
            screen.findViewById(R.id.next).performClick();
            playing(order.get(i));
        }
    }

    @Test
    public void shareWhilePlayingNamesTheTrack() {
        open();
        AppHost.tapRow(screen, 2);
        playing(2);
        shadowOf(screen).clickMenuItem(R.id.share);
        // While a track plays, the share text names that track and appends its stream address.
        assertEquals("Listening to Nasheed Two http://localhost:8765/nasheed_two.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        open();
        // Context items are addressed by group and track index. As used here, group 14 starts the
        // track, 16 pauses it, 18 brings the position back to 0, 15 plays it again and 17 stops
        // it.
        screen.onContextItemSelected(AppHost.contextItem(14, 1));
        playing(1);
        // One second of play puts the position past 0 before the restart item, so the later wait
        // for position 0 shows a real reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        screen.onContextItemSelected(AppHost.contextItem(16, 2)); // not the current track
        screen.onContextItemSelected(AppHost.contextItem(16, 1));
        host.runUntil(() -> player.isPaused());
        screen.onContextItemSelected(AppHost.contextItem(18, 1));
        host.runUntil(() -> player.getCurrentPosition() == 0);
        screen.onContextItemSelected(AppHost.contextItem(15, 1));
        playing(1);
        screen.onContextItemSelected(AppHost.contextItem(17, 1));
        host.runUntil(() -> player.isStopped());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        // Builds the intent the launcher would use, then adds the AutoPlayTrack extra with a track
        // index.
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        intent.putExtra("AutoPlayTrack", 2);
        screen = host.launch(intent).get();
        playing(2);
    }

    @Test
    public void eachStepIsBroadcast() {
        open();
        // Recording starts after launch, so only the broadcasts caused by the tap on row 1 are
        // seen.
        List<Intent> seen = host.record(BROADCAST + "STATE_CHANGED", BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "TRACK_CHANGED");
        AppHost.tapRow(screen, 1);
        playing(1);
        List<String> steps = new ArrayList<>();
        // Each step becomes the action suffix, the state extra and the text extra. getStringExtra
        // gives null for an absent extra, so each broadcast shows null for whichever extra it does
        // not carry.
        for (Intent intent : seen)
            steps.add(intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra("com.teldarel.anashed_mshary.extra.STATE")
                    + " " + intent.getStringExtra("com.teldarel.anashed_mshary.extra.NOW_PLAYING_TEXT"));
        // The expected order is preparing, new now-playing text, track change, then playing.
        assertEquals(List.of("STATE_CHANGED Preparing null", "NOW_PLAYING_TEXT_CHANGED null Nasheed One",
                "TRACK_CHANGED null null", "STATE_CHANGED Playing null"), steps);
    }

    @Test
    public void aFailedTrackIsReportedAndSkippedUntilAllHaveFailed() {
        // Registered before launch, so the service fails as soon as it tries to open track 1's
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/nasheed_one.wav"), new IOException("broken"));
        open();
        List<Intent> errors = host.record(BROADCAST + "ERROR");
        AppHost.tapRow(screen, 1);
        // The failure is broadcast and the service moves on to track 2; errorCount is back at 0
        // once a track plays.
        playing(2);
        assertEquals("Unable to play Nasheed One", errors.get(0).getStringExtra("com.teldarel.anashed_mshary.extra.ERROR_MESSAGE"));
        assertEquals(0, player.errorCount);

        // The remaining three sources now fail as well, so no track can play.
        for (String source : new String[]{"asset", "http://localhost:8765/nasheed_two.wav", "http://localhost:8765/live"})
            ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException("broken"));
        player.errorCount = 0;
        AppHost.tapRow(screen, 0);
        // Starting at track 0, each of the four tracks fails once before the service gives up and
        // stops. errorCount is then 4, and together with the earlier failure the error broadcasts
        // total 1 + 4 = 5.
        host.runUntil(() -> player.isStopped());
        assertEquals(4, player.errorCount);
        assertEquals(5, errors.size());
    }
}
