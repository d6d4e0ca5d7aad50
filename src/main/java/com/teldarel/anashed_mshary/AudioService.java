/*
 * Plays one playlist at a time. onStartCommand turns PLAY, PAUSE, STOP, PREVIOUS and NEXT into
 * calls to play, resume and stop, and MediaPlayer callbacks move each track from Preparing to
 * Playing and on to the next. A PLAY naming a playlist the service doesn't hold fires the given
 * load intent and waits; the static onPlaylistLoaded later posts to the main thread before
 * touching any state. Each track gets a fresh MediaPlayer fed from the audio cache, the assets or
 * the network. Every state, track or position change goes out as a local broadcast.
 */
package com.teldarel.anashed_mshary;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a playlist with MediaPlayer. Clients bind it to hand it the playlist and read its state,
 * and start it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions. Every change is sent as a
 * local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant names travel as the STATE extra.
     */
    public enum PlaybackState {Preparing, Stopped, Playing, Paused}

    private static final String ACTION = "com.teldarel.anashed_mshary.audio.action.";
    private static final String BROADCAST = "com.teldarel.anashed_mshary.broadcast.";
    private static final String EXTRA = "com.teldarel.anashed_mshary.extra.";
    /**
     * The cache file whose downloaded copies are played instead of the stream.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * The running service, for the playlist manager's static calls.
     */
    private static AudioService instance;

    /**
     * Failures in a row; reset when a track plays. Once every track has failed, playback stops.
     */
    int errorCount;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private boolean autoPlay;
    /**
     * A PLAY for a playlist this service doesn't hold waits here until the playlist is loaded.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        // Published for the static callbacks; onDestroy clears it only if no newer instance has
        // replaced it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int track = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A null PLAYLIST_ID, or the id of the playlist already held, plays right away; any
            // other id defers the request.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Ask for the playlist and play the track once onPlaylistLoaded hands it over.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                pendingPlaylistId = playlistId;
                pendingTrack = track;
                // autoPlay tells onPlaylistLoaded to start pendingTrack. Without a load intent,
                // the request waits until that playlist is loaded some other way.
                setAutoPlay(true);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled load intent drops the pending request, so a later load of
                        // that id is ignored.
                        pendingPlaylistId = null;
                    }
                }
            } else if (state == PlaybackState.Paused && (track == -1 || playlist.isCurrent(track)))
                resume();
            else if (track != -1)
                play(track);
            else if (playlist != null)
                play(playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                // Only a player that is Playing is paused, so PAUSE while preparing or stopped
                // does nothing.
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null)
                play(playlist.previous());
        } else if (getNextAction().equals(action)) {
            if (playlist != null)
                play(playlist.next(Playlist.AdvanceReason.MANUAL));
        }
        // With START_NOT_STICKY, a killed service is not recreated until another start request
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist manager, on its own thread, with each playlist it loads.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        // Posting runs the check and the state changes on the main thread, where onStartCommand
        // and the player callbacks also run, so pendingPlaylistId and player are not touched from
        // two threads.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the awaited id is taken; any other loaded playlist leaves the service
                // unchanged.
                if (loaded.id == null || !loaded.id.equals(service.pendingPlaylistId))
                    return;
                service.pendingPlaylistId = null;
                service.setPlaylist(loaded);
                service.errorCount = 0;
                if (service.autoPlay) {
                    service.setAutoPlay(false);
                    service.play(service.pendingTrack);
                }
            }
        });
    }

    /**
     * Called by the playlist manager, on its own thread, with the playlist it has just expanded
     * anew: the service takes it up in place of the playlist it holds under the same id, and
     * earlier failures of that playlist's tracks no longer count.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        final AudioService service = instance;
        if (service == null || expanded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                if (expanded.isSameAs(service.playlist)) {
                    service.setPlaylist(expanded);
                    service.errorCount = 0;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True once the current track is ready: it is playing or paused.
     */
    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track comes from its URL rather than from a file on the device.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * The track's length in milliseconds, -1 while unknown.
     */
    public int getDuration() {
        // Guarded by prepared because the player is only asked once it is ready; -1 tells callers
        // the value is unknown.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * The position in the track in milliseconds, -1 while unknown.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        // A seek before the track is prepared is dropped, not queued.
        if (!prepared)
            return;
        player.seekTo(millis);
        // POSITION_CHANGED carries the requested position, not a position reported back by the
        // player.
        Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", millis);
        send(intent);
    }

    /**
     * Plays the playlist's item at index from its start: the downloaded copy when the cache has
     * one, a bundled asset, or else the stream from its URL.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null)
            return;
        // Releasing and replacing player first means any callback from the old MediaPlayer fails
        // the mp != player checks.
        releasePlayer();
        // The index becomes current before loading, so trackFailed and onCompletion advance from
        // this track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing, the title and TRACK_CHANGED are broadcast before the data source is set, so
        // listeners learn of the new track even if it then fails.
        setState(PlaybackState.Preparing);
        Intent text = broadcastIntent("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(text);
        send(broadcastIntent("TRACK_CHANGED"));
        try {
            AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILE);
            // The cache is checked first: a kept download that still exists wins over both the
            // asset and the URL.
            String cachedPath = cache != null ? cache.getKeptFilePath(item.uri) : null;
            streaming = false;
            if (cachedPath != null)
                player.setDataSource(cachedPath);
            else if (item.isAsset()) {
                // Assets resolve under the playlist's folder, and the descriptor's offset and
                // length select the track within the package file. MediaPlayer lets the caller
                // close the descriptor once setDataSource returns.
                AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparation finishes in onPrepared, which starts playback, so a network stream
            // doesn't block the main thread.
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure while setting the source, such as a missing asset or a malformed URL,
            // counts as a track failure and moves on.
            trackFailed();
        }
    }

    private void resume() {
        // Continues from where PAUSE stopped, reusing the prepared player.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        // Clearing the item makes getNowPlayingText fall back to the no-track string.
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared before release, so getDuration and getCurrentPosition never ask a
        // released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        prepared = true;
        // A track that plays clears the run of failures, so only consecutive failures count toward
        // stopping.
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist's repeat mode decides what plays next, if anything.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // A -1 from next, or having no playlist, stops playback; any other index plays from its
        // start.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.END_OF_TRACK) : -1;
        if (next == -1)
            stop();
        else
            play(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            trackFailed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /**
     * Reports the failed track and goes on to the next one, until every track has failed.
     */
    private void trackFailed() {
        Intent error = broadcastIntent("ERROR");
        // The message names the failing track, using the title still held in currentItem.
        error.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText()));
        send(error);
        errorCount++;
        // In a five-track playlist, the fifth failure in a row stops playback instead of cycling
        // forever.
        if (errorCount >= playlist.size())
            stop();
        else
            play(playlist.next(Playlist.AdvanceReason.ERROR));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist records the state too, so anything holding the playlist can read it.
        if (playlist != null)
            playlist.playerState = newState;
        Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
    }

    private static Intent broadcastIntent(String name) {
        Intent intent = new Intent(BROADCAST + name);
        // Because the intent carries this category, a receiver's filter must list CATEGORY_DEFAULT
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts stay inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
