/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with downloads and offline copies handled by a bound AudioCacheService. The
 * playlist is built directly from string-array resources, or it is requested from the
 * Audio467243_PlaylistManager service, which answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, a sync with the service's copy and a list
 * refresh. onStart binds both services and registers the receivers, and onStop saves an expandable
 * playlist, unbinds and unregisters, so every service field may be null between those calls and
 * each use checks it. Shuffle and repeat modes live in shared preferences and are pushed both to
 * the activity's playlist and to the service's copy. Context-menu actions set sounds through a
 * two-stage permission flow, share tracks, fetch track info into managed dialogs 3 and 2, and
 * control downloads and playback.
 */
package com.teldarel.anashed_mshary;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the transport and mode buttons and as both track callbacks for
 * the PlaylistAdapter, which receives this activity for both roles in refreshPlaylistView.
 */
public class Audio467243 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
    /**
     * Position of this class in the activity_000_classes array, found once in onCreate; it stays
     * -1 when no entry matches and feeds ActivityTitles.get for the fallback share text.
     */
    int activityIndex = -1;
	
	private static boolean isEnabled = true;
	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text written through setTrackTitle, kept even when the view is missing so
     * onSaveInstanceState can store it; several branches compare it with the no_track string to
     * decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so every caller tests it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection.onServiceConnected until onStop or a disconnect; the playlist
     * broadcasts start a cache sync only while it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The fetch behind the progress dialog; cancelling that dialog or destroying the activity
     * cancels it and drops the reference.
     */
    TrackInfoTask infoTask;

    /**
     * Inflated once by onCreateDialog(2) and reused: onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    TextView trackTitleView;
    
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel both set
     * it false, and it survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * These six strings are the content of dialog 2; the tag responder, the asset failure path or
     * setShoutcastTrackInfo fill them before showDialog(2), and they are saved and restored with
     * the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackDescription;
    String trackShoutcast;

    /**
     * URI of the live stream whose last info fetch came back as a String instead of metadata;
     * hasNewStatusUri compares against it so that stream is not fetched again, and it is saved
     * under the key "LastBad7Html".
     */
    volatile String lastBadStatusUri;
    /**
     * Item whose info is being fetched; onPrepareDialog(3) reads it to pick the fetch, and a
     * non-null saved value marks onCreate as restoring track info.
     */
    AudioItem pendingTrackItem;

    /**
     * True when the playlist comes from the playlist manager service instead of the resource
     * arrays; it decides whether onStop saves and whether onRestart reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Reset in onCreate; while true, refreshPlaylistView or the service connection plays track 0
     * once the service is bound.
     */
    private boolean pendingAutoPlay;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra; -1 means none, and both
     * consumers reset it after their first attempt.
     */
    private int autoPlayTrack = -1;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item while the options menu exists; startRefreshAnimation records a pending
     * spin in refreshPending when this is still null, and onCreateOptionsMenu starts the spin once
     * the item is found.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu; it is set for expandable playlists and
     * restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * At most one sync runs at a time, because startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels the current one.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheController pendingLoader;
    /**
     * Request code of the pending sound assignment (1 ringtone, 2 notification, 3 alarm), or -1
     * when none; pendingItemIndex holds the track index for it, because neither the settings
     * screen result nor the permission callback carries the index.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new mode message replaces the one on screen instead
     * of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Default tints until applyColors, called at the end of onCreate and again on each toolbar
     * swatch, replaces them.
     */
    private int controlColor = -536870913; // the play/pause buttons, track title and time display
    private int indicatorColor = -536870913; // the shuffle and repeat indicators
    private int toolbarColor;

    /**
     * serviceBound means connected; serviceBinding means bindService was called but no connection
     * arrived yet. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the entries populateContextMenu adds and the handlers in
     * onContextItemSelected; the share action flag decides whether share is pinned to the toolbar
     * or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Visibility the elapsed-time view gets on the next blinker tick; each tick applies it and
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, it is used to post dialog changes from fetch
     * callbacks so they run after the current dialog call has returned.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation as read in onCreate; it stays -1 when no display is available.
     */
    private int displayRotation = -1;

	/**
	 * Runs before each display of the options menu, so the checked radio items always reflect the
	 * modes stored in preferences rather than what the user last tapped.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Find the sub-menu item for the shuffle mode menu
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Find the menu item based on the playlist's shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL maps to the "on" entry.
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    // And change the menu selection to match the playlist's shuffle mode menu item
                    item.setChecked(true);
                }
            }
        }

        // Find the sub-menu item for the repeat mode menu
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                // Find the menu item based on the playlist's repeat mode
                int menu_id = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        menu_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menu_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(menu_id);
                if (item != null)
                {
                    // And change the menu selection to match the playlist's repeat mode menu item
                    item.setChecked(true);
                }
            }
        }
		
		// Call through to super implementation
		return super.onPrepareOptionsMenu(menu);
	}   
   
    /**
     * Builds the options menu: share is pinned to the toolbar with its own icon or removed, and
     * refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed was recorded in refreshPending;
            // attaching the spinner now catches up with it.
            if (refreshPending)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for entries it handles completely; the shuffle entries, and the repeat entries
     * when there is no playlist, also pass through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The mode is applied and stored, then handled stays false so the parent
                // implementation sees the item as well.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before the rebuild so
                // refreshPlaylistView can scroll back once the expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                break;
            case R.id.share:
            {
                String message = "";

                // First see if something is actually playing
                if (audioService != null && audioService.isPrepared())
                {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, s);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareable())
                    {
                        if (message.length() > 0)
                            message += " ";
                        message += audioItem.uri;
                    }

                }
                else
                {
                    // Nothing is playing, so describe the playlist's current track
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        // getListeningText formats even an empty message, so this branch yields a
                        // non-empty text whenever the listening_to string is non-empty.
                        message = getListeningText(audioItem);
                    }
                }

                // Only when nothing produced text does the share fall back to the activity's
                // title, e.g. when the service has a prepared track whose now-playing text is
                // no_track and whose item is not shareable.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));

                Intent msg = new Intent(Intent.ACTION_SEND);
                msg.setType("text/plain");
                msg.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(msg);
                break;
            }
            default:
                handled = false;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    // Periodic task to keep the progress bar updated
    private Runnable progressUpdater = new Runnable()
    {
        // Updates the seek bar and elapsed time from the service position, then posts itself again
        // after 1000 ms while the service reports playing; once playback stops the chain ends
        // until refreshPlayerUi starts it again.
        public void run()
        {
            if (audioService != null)
            {
                SeekBar seekBar = Audio467243.this.seekBar;
                if (seekBar != null)
                {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the elapsed time shows 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each run of this task flips the elapsed-time view between visible and invisible;
     * startProgressBlinking and stopProgressBlinking drive its handler, interval and running flag.
     */
    private ProgressBlinker progressBlinker = new ProgressBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics()
    {
	    return getString(R.string.Audio467243_activity_title);
	}
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio"; //$NON-NLS-1$
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The same class list onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}   

	@Override
	protected boolean isParentReachable()
	{
	    return parentChecker.isReachable(this, "material");		
	}
    
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}   

    /**
     * Order matters here: controls are inflated before listeners are attached and colors applied,
     * the RecyclerView exists before any playlist is shown, and saved flags are restored before
     * the playlist source is chosen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio467243_activity_title);

        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id set in its own layout instead of taking
            // the stub's id.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need listeners.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // The list's own size does not depend on its contents, so adapter changes skip a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position among the app's activities
        if (activityIndex == -1)
        {
            // Entries in this array are class names relative to the package. For example,
            // "Audio467243" matches when the package prefix is "com.teldarel.anashed_mshary." and
            // this class is that package's Audio467243. If no entry matches, activityIndex stays
            // -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0; i < classNames.length; i++)
            {
                if (className.equals(packagePrefix + classNames[i]))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStatusUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the state was saved counts as restoring track info
            // even if the dialog itself was not showing.
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title goes straight back onto the view so it shows before the service
            // connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingAutoPlay = false;

        // When the manager is already loading or expanding, its result will arrive by broadcast,
        // so only the flags and the spinner are restored here.
        if (!Audio467243_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to a day old. When the track info
                // dialog is open or being restored, the limit passed is 0.
                loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays; the id string matches the one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio467243/playlist_895313_768825_467243";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio467243_track_files),
                        resources.getStringArray(R.array.Audio467243_track_titles),
                        resources.getStringArray(R.array.Audio467243_track_descriptions),
                        resources.getStringArray(R.array.Audio467243_track_types));
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // audioService is still null in onCreate because binding starts in onStart, so the
                // auto-play part of refreshPlaylistView waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // A fresh start derives the flags from the playlist definition; after recreation the
            // saved flags are kept as restored above.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            if (Audio467243_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyColors to take the control color from the toolbar theme.
        applyColors(-1);
    }
	
    /**
     * Reads the mode from preferences, defaulting to SEQUENTIAL; valueOf either returns a constant
     * or throws for an unknown stored name, so the fallback chain below runs only when getPrefs
     * returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Applies the mode to both playlists so the list and the player agree. When shuffling, the
     * service copy takes the activity's order if the sizes match or the copy is empty, else it
     * shuffles itself; for example an activity order [2, 0, 1] is copied to a 3-item service copy,
     * while a 4-item copy reshuffles.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist copyPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (copyPlaylist != null) {
            copyPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean useCurrentAsIs = false;

                if (playlist != null) {
                    if (playlist.shuffleOrder != null &&
                            (copyPlaylist.items == null ||
                                    copyPlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == copyPlaylist.items.size())) {
                        // A new list, so later changes to one order do not alter the other through
                        // a shared list.
                        copyPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        useCurrentAsIs = true;
                    }
                }

                if (!useCurrentAsIs)
                    copyPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode reads the new value.
                editor.commit(); 
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default and as the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * The service receives the mode through its setter, the activity's playlist through its field;
     * the indicator and preference follow either way.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit(); 
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; most playback UI updates and the service broadcasts are ignored otherwise.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the
     * activity-private file that savePlaybackState writes.
     */
    private SharedPreferences getPrefs() 
    {
        return getSharedPreferences("com.teldarel.anashed_mshary.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved JSON if it is no older than maxAgeMillis; the outcome
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.action.LOAD",
                null, this, Audio467243_PlaylistManager.class);
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", "Audio467243_playlist.json");
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.action.SAVE",
                null, this, Audio467243_PlaylistManager.class);
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", "Audio467243_playlist.json");

        // The playlist travels through the manager's static slot, so it must be set before the
        // service starts and reads it.
        Audio467243_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service. An empty playlist
     * carrying the id and current modes is placed in the static slot first, the service saves the
     * result after expanding, and PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio467243_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio467243/playlist_895313_768825_467243";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio467243_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILES_RES_ID", R.array.Audio467243_track_files);
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio467243_track_titles);
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio467243_track_descriptions);
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio467243_track_types);
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", "Audio467243_playlist.json");
        serviceIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }
	
    private void savePlaybackState() 
    {
        if (layoutManager != null) 
        {
            // NO_POSITION, e.g. for an empty list, is stored as 0 so refreshPlaylistView scrolls
            // to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) 
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) 
                {
                    editor.putInt("listIndex", index);
                    
                    if (playlist != null) 
                    {
                        // The player state name and current index go into the same
                        // activity-private file as the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL gets the dimmed indicatorColor and SHUFFLE the full controlColor, so the button's
     * brightness shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) 
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) 
        {
            int color = -1;
            switch (shuffleMode) 
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * OFF uses the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the full control color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color = -1;
            switch (repeatMode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }	

    /**
     * Both indicators follow the stored preferences, not the current playlist's fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    /**
     * The same click listener serves OK and Cancel and branches on the button; dismissing with
     * back goes to the cancel listener, so each path can clear the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller asks for it and the
     * service is playing this activity's playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean showPause)
    {
        if (showPause && isPlayingPlaylist())
            showPause = true;
        else
            showPause = false;

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URI and for the URI remembered as giving no status, so only other streams
     * trigger a fetch.
     */
    private boolean hasNewStatusUri(String uri)
    {
        return uri != null && !uri.equals(lastBadStatusUri);
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId = 0;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * The text is recorded before the view lookup so statusText stays current even while the view
     * is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Also caches the seek bar when it was not yet found.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Below API 23 no user grant is needed, so the result is true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // The WRITE_SETTINGS permission is required to set the ringtone. On
            // API >= 23, the user must explicitly give the permission to the app.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First stage of a sound assignment when settings writes are not allowed: the pending code and
     * track are recorded, and OK opens the system screen with request code 50, whose return lands
     * in onActivityResult, while Cancel or back clear the pending request.
     */
    private void requestSettingsPermission(int requestCode, int menuIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = menuIndex;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Launch settings activity to request permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.teldarel.anashed_mshary"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                    default:
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Second stage: checks external storage write permission. Without it, either a rationale
     * dialog or a direct request follows, answered in onRequestPermissionsResult with the same
     * code; with it, the code maps straight to a sound type, e.g. code 2 for track 5 sets track 5
     * as the notification sound.
     */
    private void setSoundWithPermission(int requestCode, int menuIndex)
    {
        permissionRequestCode = requestCode;
        pendingItemIndex = menuIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field, which still holds requestCode unless another
                                // request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio467243.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(Audio467243.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    startRingtoneService(menuIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startRingtoneService(menuIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startRingtoneService(menuIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so nothing stays pending.
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }

    }

    /**
     * The callback carries only the code, so the track comes from pendingItemIndex; both fields
     * are cleared after any code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The settings screen's result code is not used; the permission is checked again directly, and
     * only a fully recorded request resumes into setSoundWithPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
            {
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1)
                        setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
                else
                {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device without a TelephonyManager counts as having telephony, so the ringtone entry stays
     * available there.
     */
    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
                result = true;
        }
        else
            result = true;
        return result;
    }

    /**
     * Context items carry the action in the group id and the track index in the item id;
     * populateContextMenu adds groups 1 to 4 and 6 this way, and an item id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        if (pos == -1)
            return super.onContextItemSelected(item);

        int index = item.getGroupId();
        switch (index)
        {
            // Each sound group starts the permission flow: settings access is requested first when
            // missing, otherwise the storage stage runs at once.
            case 1:
            {
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(1, pos);
                    else
                        requestSettingsPermission(1, pos);
                }
                break;
            }
            case 2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(2, pos);
                    else
                        requestSettingsPermission(2, pos);
                }
                break;
            }
            case 3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        setSoundWithPermission(3, pos);
                    else
                        requestSettingsPermission(3, pos);
                }
                break;
            }
            case 4:
            {
                // Shares one track's text; getListeningText formats even an empty message, so the
                // title fallback here applies only when listening_to itself formats to an empty
                // string.
                if (shareMenuEnabled)
                {
                    Intent msg = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(pos);
                        if (audioItem != null)
                        {
                            String message = getListeningText(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                            msg = new Intent(Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (msg != null)
                        startActivity(msg);
                }
                break;
            }
            // Stores the item and shows the progress dialog; onPrepareDialog(3) then starts the
            // actual fetch.
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Builds a PLAY intent for the service plus a pending load of the saved playlist,
            // wraps the PLAY intent in a PendingIntent and has the cache service fire it once the
            // download completes; the two PendingIntents get distinct request codes from
            // RequestCodes.next so they do not match each other.
            case 11: // play offline
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int playRequestCode = RequestCodes.next();
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.teldarel.anashed_mshary.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.teldarel.anashed_mshary.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.teldarel.anashed_mshary.extra.PLAYER_TYPE", 0);
                        intent.putExtra("com.teldarel.anashed_mshary.extra.PLAYLIST_ID", playlist.id);
                        intent.putExtra("com.teldarel.anashed_mshary.extra.PLAYLIST_MANAGER_PREFIX", Audio467243_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            intent.putExtra("com.teldarel.anashed_mshary.extra.TITLE", trackTitle);

                        Intent serviceIntent = Audio467243_PlaylistManager.createLoadIntent(this, "Audio467243_playlist.json");
                        intent.putExtra("com.teldarel.anashed_mshary.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), serviceIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true carries the same PendingIntent to the service.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        else
                        {
                            intent = new Intent("com.teldarel.anashed_mshary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY", true);
                            intent.putExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Same download path as play offline, without the autoplay intent; live streams and
            // non-downloadable items are skipped.
            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                            audioCacheService.download(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.teldarel.anashed_mshary.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Needs a bound cache service to read the state; only queued or downloading items get
            // a CANCEL intent, which carries the URI, the time of the request and the service's
            // current cache file name.
            case 13: // cancel download
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        AudioCacheService service = audioCacheService;
                        String fromUrl = audioItem.uri;
                        if (service.cacheMap != null && fromUrl != null && fromUrl.length() > 0)
                        {
                            CacheItem.CacheState cacheState = service.cacheMap.getState(fromUrl);
                            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING)
                            {
                                Intent intent2 = new Intent("com.teldarel.anashed_mshary.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                                intent2.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", fromUrl);
                                intent2.putExtra("com.teldarel.anashed_mshary.extra.TIMESTAMP", System.currentTimeMillis());
                                intent2.putExtra("com.teldarel.anashed_mshary.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                service.startService(intent2);
                            }
                        }
                    }
                }
                break;
            }
            case 14: // play
            case 15: // play 2
            {
                playTrack(pos);
                break;
            }
            // Pause and stop apply only when the chosen row is the service's current track of this
            // same playlist; the error count is reset and auto-play turned off before the action
            // is sent.
            case 16: // pause
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: // stop
            {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
                {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track the service seeks to 0 and the stored progress is reset; for
            // any other track only the stored progress is reset, which needs the cache service.
            // The list is redrawn when either happened.
            case 18: // restart
            {
                if (audioService != null && playlist != null)
                {
                    boolean handle = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(pos))
                    {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
                        handle = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getTrackUri(pos), 0);
                        handle = true;
                    }

                    if (handle)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case 19: // delete downloaded file
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(pos);
                    if (audioItem != null)
                    {
                        // Deletes through the bound service when available, otherwise through a
                        // DELETE intent to the cache service.
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.teldarel.anashed_mshary.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Adds entries whose group is the action and whose item id is the track index, matching
     * onContextItemSelected; an invalid index adds nothing, and the ringtone entry also needs
     * telephony.
     */
    @Override
    public void populateContextMenu(android.view.ContextMenu menu, int selectedIndex)
    {
        if (playlist != null && playlist.isValidIndex(selectedIndex))
        {
            AudioItem item = playlist.getItem(selectedIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);

            if (shareMenuEnabled)
                menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts and appends the URI for
     * shareable items; for example title "Song", album "LP", no artist and year "1999" give "Song
     * (LP, 1999)". Without a title the URI alone is used, and the result is always formatted
     * through listening_to, even when empty.
     */
    private String getListeningText(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean trackAlbumFlag = trackAlbum != null && trackAlbum.length() > 0;
                boolean trackArtistFlag = trackArtist != null && trackArtist.length() > 0;
                boolean trackYearFlag = trackYear != null && trackYear.length() > 0;
                if (trackAlbumFlag || trackArtistFlag || trackYearFlag)
                {
                    trackTitle += " (";
                    if (trackAlbumFlag)
                    {
                        trackTitle += trackAlbum;
                        if (trackArtistFlag)
                            trackTitle += ", " + trackArtist;
                        if (trackYearFlag)
                            trackTitle += ", " + trackYear;
                    }
                    else if (trackArtistFlag)
                    {
                        trackTitle += trackArtist;
                        if (trackYearFlag)
                            trackTitle += ", " + trackYear;
                    }
                    else
                    {
                        if (trackYearFlag)
                            trackTitle += trackYear;
                    }
                    trackTitle += ")";
                }
                if (item.isShareable())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                message = trackTitle;
            }
            else
            {
                String streamLink = item.uri;
                if (streamLink != null && streamLink.length() > 0)
                    message = item.uri;
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Managed dialogs are created once per id and prepared on each show, so creation only builds
     * the views and the fetch starts in onPrepareDialog. Id 3 is an indeterminate progress dialog
     * whose cancel stops the fetch; id 2 shows the track info view.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel tears down only a running fetch, and removeDialog(3) makes the
                        // next showDialog(3) build a fresh dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Chooses the fetch for the pending item: live streams use ShoutcastFetchTask unless
            // their URI is remembered as giving no status, assets use AssetInfoTask on a file
            // descriptor, and other tracks use UrlInfoTask; every path ends in dialog 2.
            case 3:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // lastBadStatusUri holds the URI of the last stream whose reply was no
                        // status. When the item's URI equals it, no fetch is started and the
                        // dialog shows empty metadata instead.
                        if (hasNewStatusUri(item.uri))
                        {
                            pendingTrackItem = item;
                            TrackInfoTask.RespondTo respondTo = new TrackInfoTask.RespondTo()
                            {
                                @Override
                                public void respondToResult(Object result)
                                {
                                    ShoutcastMetadata metadata = null;
                                    String html = null;

                                    // Any other result type leaves both null, so the dialog shows
                                    // only the item's own title and description.
                                    if (result instanceof ShoutcastMetadata)
                                        metadata = (ShoutcastMetadata) result;
                                    else if (result instanceof String)
                                        html = (String) result;

                                    // A String result is the raw reply rather than parsed
                                    // metadata. The stream's URI is remembered, so hasNewStatusUri
                                    // keeps it from being fetched again, and a null metadata then
                                    // leads setShoutcastTrackInfo to show only the title and
                                    // description.
                                    if (html != null)
                                        lastBadStatusUri = item.uri;
                                    showTrackInfo(item, metadata);
                                }
                            };

                            ShoutcastFetchTask shoutcastTask = new ShoutcastFetchTask(respondTo);
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri}); // may throw RejectedExecutionException
                        }
                        else
                            showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                    else
                    {
                        pendingTrackItem = item;
                        TrackInfoTask.RespondTo tagsRespondTo = new TrackInfoTask.RespondTo()
                        {
                            @Override
                            public void respondToResult(Object result)
                            {
                                // The progress dialog goes away before the info dialog is shown.
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);

                                // Anything other than a TagsResult gives null tags, which keeps
                                // the item's title and empty artist, album and year.
                                TagsInfoTask.TagsResult tags = result instanceof TagsInfoTask.TagsResult
                                        ? (TagsInfoTask.TagsResult) result : null;

                                trackTitle = item.title;
                                trackArtist = "";
                                trackAlbum = "";
                                trackYear = "";
                                if (tags != null)
                                {
                                    // An empty tag title keeps the playlist's title; empty artist,
                                    // album or year strings are copied and simply hide their rows.
                                    if (tags.title != null && tags.title.length() > 0)
                                        trackTitle = tags.title;
                                    if (tags.artist != null)
                                        trackArtist = tags.artist;
                                    if (tags.album != null)
                                        trackAlbum = tags.album;
                                    if (tags.year != null)
                                        trackYear = tags.year;
                                }
                                trackShoutcast = "";
                                trackDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(tagsRespondTo);
                            infoTask = assetTask;

                            try
                            {
                                String path = item.uri;

                                // A playlist folder is prefixed to the asset path; for example
                                // folder "audio" and URI "a.mp3" open "audio/a.mp3", while a null
                                // or empty folder leaves the URI as is.
                                String libraryFolder = playlist != null ? playlist.folder : null;
                                if (libraryFolder != null && !"".equals(libraryFolder))
                                    path = libraryFolder + "/" + path;

                                AssetFileDescriptor fd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{fd}); // may throw RejectedExecutionException
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackTitle = item.title;
                                            trackArtist = "";
                                            trackAlbum = "";
                                            trackYear = "";
                                            trackDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                     });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(tagsRespondTo);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, e.g. after recreation, the progress dialog is removed
                    // on the next handler turn instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            case 2:
            {
                // Fills dialog 2 only while it is meant to show. Each field has a heading, a
                // divider line and a text view; all three become visible when the value is
                // non-empty and are set to GONE otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        String title = trackTitle;
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank heading.
                        if (title == null || title.length() == 0)
                            title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View[] views = {
                            trackInfoView.findViewById(R.id.artist_heading),
                            trackInfoView.findViewById(R.id.artist_line),
                            trackInfoView.findViewById(R.id.artist_text) };
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.VISIBLE);
                        if (views[1] != null)
                            views[1].setVisibility(View.VISIBLE);
                        if (views[2] != null)
                        {
                            TextView infoText = (TextView) views[2];
                            infoText.setText(trackArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.GONE);
                        if (views[1] != null)
                            views[1].setVisibility(View.GONE);
                        if (views[2] != null)
                            views[2].setVisibility(View.GONE);
                    }

                    views = new View[] {
                            trackInfoView.findViewById(R.id.album_heading),
                            trackInfoView.findViewById(R.id.album_line),
                            trackInfoView.findViewById(R.id.album_text) };
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.VISIBLE);
                        if (views[1] != null)
                            views[1].setVisibility(View.VISIBLE);
                        if (views[2] != null)
                        {
                            TextView infoText = (TextView) views[2];
                            infoText.setText(trackAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.GONE);
                        if (views[1] != null)
                            views[1].setVisibility(View.GONE);
                        if (views[2] != null)
                            views[2].setVisibility(View.GONE);
                    }

                    views = new View[] {
                            trackInfoView.findViewById(R.id.year_heading),
                            trackInfoView.findViewById(R.id.year_line),
                            trackInfoView.findViewById(R.id.year_text) };
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.VISIBLE);
                        if (views[1] != null)
                            views[1].setVisibility(View.VISIBLE);
                        if (views[2] != null)
                        {
                            TextView infoText = (TextView) views[2];
                            infoText.setText(trackYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.GONE);
                        if (views[1] != null)
                            views[1].setVisibility(View.GONE);
                        if (views[2] != null)
                            views[2].setVisibility(View.GONE);
                    }

                    views = new View[] {
                            trackInfoView.findViewById(R.id.shoutcast_heading),
                            trackInfoView.findViewById(R.id.shoutcast_line),
                            trackInfoView.findViewById(R.id.shoutcast_text) };
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.VISIBLE);
                        if (views[1] != null)
                            views[1].setVisibility(View.VISIBLE);
                        if (views[2] != null)
                        {
                            TextView infoText = (TextView) views[2];
                            infoText.setText(trackShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.GONE);
                        if (views[1] != null)
                            views[1].setVisibility(View.GONE);
                        if (views[2] != null)
                            views[2].setVisibility(View.GONE);
                    }

                    views = new View[] {
                            trackInfoView.findViewById(R.id.description_heading),
                            trackInfoView.findViewById(R.id.description_line),
                            trackInfoView.findViewById(R.id.description_text) };
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.VISIBLE);
                        if (views[1] != null)
                            views[1].setVisibility(View.VISIBLE);
                        if (views[2] != null)
                        {
                            TextView infoText = (TextView) views[2];
                            infoText.setText(trackDescription);
                            infoText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after layout, when the description's
                                // height is known; this restores the offset saved across
                                // recreation, or 0 for a fresh fetch.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (views[0] != null)
                            views[0].setVisibility(View.GONE);
                        if (views[1] != null)
                            views[1].setVisibility(View.GONE);
                        if (views[2] != null)
                            views[2].setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * With real metadata the title becomes the item title, two line breaks and the current song
     * title, and the status text lists online or offline (status non-zero means online),
     * listeners, peak, maximum and bitrate on separate lines. The shared empty instance is
     * compared by reference, so it takes the title-only branch.
     */
    private void setShoutcastTrackInfo(AudioItem item, ShoutcastMetadata metadata)
    {
        String statusString;
        if (metadata != null && metadata != ShoutcastMetadata.empty())
        {
            String newline = System.getProperty("line.separator");
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            statusString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackTitle = item.title;
            statusString = "";
        }

        trackShoutcast = statusString;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the fetch state at once and posts the dialog switch, so the progress dialog is
     * removed and dialog 2 shown on the handler's UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

	/**
	 * Receives the service's local broadcasts; all of them are ignored unless the service is
	 * playing this activity's playlist, so a different playlist's playback never changes this
	 * screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.teldarel.anashed_mshary.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.teldarel.anashed_mshary.extra.STATE");

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // Preparing shows the now-playing text and the pause button, ends blinking and
                    // resets the progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopProgressBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressBlinking();
                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // refreshPlayerUi re-reads duration and position and restarts the progress
                        // updater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused blinks the elapsed time until another state arrives.
                        startProgressBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after each state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.teldarel.anashed_mshary.broadcast.POSITION_CHANGED".equals(action))
            {
                SeekBar seekBar = Audio467243.this.seekBar;
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.teldarel.anashed_mshary.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else
            if ("com.teldarel.anashed_mshary.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.teldarel.anashed_mshary.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a stopped player blanks any other
                // title instead of showing the new text.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else
            if ("com.teldarel.anashed_mshary.broadcast.TRACK_CHANGED".equals(action))
            {
                // Ignore for now
            }
            else
            if ("com.teldarel.anashed_mshary.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.teldarel.anashed_mshary.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldarel.anashed_mshary.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.teldarel.anashed_mshary.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    /**
     * Creates the adapter on the first call and swaps the playlist afterwards, then scrolls back
     * to the saved row. An auto-play request plays only when the service is stopped, or paused on
     * a different playlist; for example autoPlayTrack 3 with the service paused on this playlist
     * plays nothing but is still reset to -1.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist)); // pass owner as onTrackClickListener, onTrackMenuListener 
        }
        else
            adapter.setPlaylist(playlist);

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Grouped as isStopped() || (isPaused() && !samePlaylist), by operator precedence.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without a requested track or pending auto-play the method stops here, leaving
                // pendingAutoPlay untouched.
                if (!pendingAutoPlay)
                    return;

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }    

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist copyPlaylist = audioService.getPlaylist();
            if (copyPlaylist != null)
            {
                boolean same = true;
                if (playlist != copyPlaylist)
                {
                    // A null playlist counts as different from the service's copy.
                    if (playlist != null)
                    {
                        // The playlists differ if any listed field differs; equal fields mean the
                        // service already has matching content and only the player state is
                        // copied.
                        same = EqualsHelper.areEqual(copyPlaylist.expansionMode, playlist.expansionMode) &&
                                EqualsHelper.areEqual(copyPlaylist.id, playlist.id) &&
                                EqualsHelper.areEqual(copyPlaylist.name, playlist.name) &&
                                EqualsHelper.areEqual(copyPlaylist.folder, playlist.folder) &&
                                EqualsHelper.areEqual(copyPlaylist.shuffleMode, playlist.shuffleMode) &&
                                EqualsHelper.areEqual(copyPlaylist.timesPlayed, playlist.timesPlayed) &&
                                EqualsHelper.areEqual(copyPlaylist.repeatMode, playlist.repeatMode) &&
                                EqualsHelper.areEqual(copyPlaylist.position, playlist.position) &&
                                EqualsHelper.areEqual(copyPlaylist.items, playlist.items) &&
                                EqualsHelper.areEqual(copyPlaylist.shuffleOrder, playlist.shuffleOrder);
                    }
                    else
                        same = false;
                }

                if (!same)
                {
                    // A differing service copy that is not the same playlist as the new one
                    // belongs to other playback, so nothing is handed over.
                    if (!copyPlaylist.isSameAs(newPlaylist))
                        return;

                    int trackIndex = copyPlaylist.getCurrentIndex();
                    // The copy's current index is reused only when it still points at the item the
                    // service is playing; otherwise the playing item is searched for in the new
                    // playlist.
                    if (trackIndex == -1 || !AudioItem.same(copyPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        trackIndex = -1;
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            // Look for the same item first, then for an item with the same URI
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentAudioItem.equals(newPlaylist.items.get(i)))
                                    {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                            // The URI match is case-insensitive; for example the service playing
                            // "A.mp3" at index 2 of the old list finds "a.mp3" at index 4 of the
                            // new one and selects 4.
                            if (trackIndex == -1)
                            {
                                String uri = currentAudioItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            trackIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index that is not valid in the new playlist, including -1 when nothing
                    // matched, leaves its current index as it is.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                newPlaylist.playerState = audioService.getState();
            }

            // When the service has no copy at all, the new playlist is handed over without any
            // comparison.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
	
	/**
	 * Handles the playlist manager's answers; loaded and expanded playlists replace the activity's
	 * playlist, take the stored modes and are synced to the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean replacingPlaylist = true;
                // Decided before the field is replaced, so it compares the service's playlist with
                // the old one: the service is switched to the new playlist when it had none or was
                // playing the old one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    replacingPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio467243_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // Stored modes override the ones saved with the playlist.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back through the manager right after being
                    // installed.
                    savePlaylist();

                    if (replacingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Also refreshes the seek bar and buttons, which the expanded branch below
                    // leaves alone.
                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startProgressBlinking();

                    if (cacheBound)
                        startCacheSync();
                }
            }
            else
            if ("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We don't have a saved playlist, so expand the initial items
                expandPlaylist();
            }
            else
            if ("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replacingPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    replacingPlaylist = false;

                // Preserve current settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio467243_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (replacingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    if (cacheBound)
                        startCacheSync();
                }

                // The spinner stops even when no expanded playlist was available.
                stopRefreshAnimation();
            }
            else
            if ("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // Only ERROR_EXPANDING changes the screen, by stopping the spinner started in
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }    

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) return;
        
        playTrack(position);
    }


    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
            case R.id.play:
            {
                // Play hands the current playlist to the service and starts it at the playlist's
                // current index, or 0 without a playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.teldarel.anashed_mshary.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.teldarel.anashed_mshary.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            }
            case R.id.pause:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.prev:
            {
                // While the service plays this playlist it moves itself; otherwise only the
                // playlist's own cursor moves and the list is redrawn, without starting playback.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next:
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle:
            {
                // Toggles shuffle and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            }
        }
    }

    private void startProgressBlinking()
    {
        if (progressBlinker != null)
        {
            ProgressBlinker blinker = progressBlinker;
            // The running flag keeps repeated calls from stacking posts; the first tick comes one
            // interval after the call.
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    private void stopProgressBlinking()
    {
        // Nothing happens while timeCurrentView is not yet found; otherwise the view is left
        // visible so it does not stay hidden mid-blink.
        if (progressBlinker != null && timeCurrentView != null)
        {
            ProgressBlinker blinker = progressBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshAnimation()
    {
        // Without a menu item yet, the request is remembered in refreshPending for
        // onCreateOptionsMenu.
        refreshPending = refreshItem == null;
        if (refreshItem != null)
        {
            // A ProgressBar as the action view replaces the refresh icon with a spinner until
            // stopRefreshAnimation clears it.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, new android.widget.ProgressBar(this));
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        refreshPending = false;
    }

    /**
     * Background pass that reconciles each track's cache state with the files on storage and with
     * the player. It reads the activity's fields through the activity reference and returns true
     * when any state changed, which makes onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void/*param*/, Void/*progress*/, Boolean/*result*/>
    {
       Audio467243 activity;

       @Override
       protected void onCancelled()
       {
       }

       @Override
       protected Boolean doInBackground(Void/*param*/[] params)
       {
           Playlist p = activity.playlist;
           boolean result = false;
           if (p != null && activity.audioCacheService != null)
           {
               // Read-only media counts as ready because this pass only checks whether files
               // exist.
               String state = Environment.getExternalStorageState();
               boolean externalStorageReady = false;
               if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                   externalStorageReady = true;
               boolean fileDownloadEnabledGlobally = AutoDownloadPolicy.isAllowed();
               if (activity.audioService != null)
               {
                   boolean currentlyPlayingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                   // When the service plays another playlist, an empty item stands in so no row
                   // counts as now playing.
                   AudioItem nowPlayingItem = currentlyPlayingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                   int playlistSize = activity.playlist.size();
                   for (int i = 0; i < playlistSize && !isCancelled(); i++)
                   {
                       AudioItem item = activity.playlist.getItem(i);
                       if (item != null)
                       {
                           String uri = item.uri;
                           boolean isActuallyNowPlaying = false;

                           if (nowPlayingItem != null && item.uri != null && nowPlayingItem.uri != null)
                           {
                               // URIs are normalized and compared case-insensitively, so small
                               // spelling differences still match the playing item.
                               if (AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(nowPlayingItem.uri)))
                                   isActuallyNowPlaying = true;
                           }

                           if (activity.audioCacheService.isTracked(uri))
                           {
                               CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                               // A backed-up item loses its backup flag when its file is gone;
                               // with storage unavailable the existence check yields false, so the
                               // flag is also cleared.
                               if (cacheItem.backedUp)
                               {
                                   // If the backup has disappeared, clear the backup status
                                   boolean backupFileExists = externalStorageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) : false;
                                   if (!backupFileExists)
                                   {
                                       activity.audioCacheService.setPersisted(uri, false);
                                       result = true;
                                   }
                               }
                               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                               {
                                   boolean isBackup = externalStorageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                           (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) : false;
                                   if (isBackup)
                                       activity.audioCacheService.setPersisted(uri, true);
                                   else
                                       activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                   result = true;
                               }

                               // Start queued downloads while automatic downloading is allowed
                               if (fileDownloadEnabledGlobally && cacheItem.state == CacheItem.CacheState.QUEUED)
                               {
                                   // Only start downloading if sensible -- not for live streams
                                   if (item.isDownloadable() && !item.type.isLiveStream())
                                   {
                                       activity.audioCacheService.download(item.uri);
                                   }
                               }
                               else
                               {
                                   // If the item is marked as now playing, but it isn't, change the state
                                   if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING)
                                   {
                                       if (!currentlyPlayingOurPlaylist ||
                                               !isActuallyNowPlaying)
                                       {
                                           activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                           result = true;
                                       }
                                   }
                               }
                           }
                           // Set the state of what we think is the now-playing item.
                           if (currentlyPlayingOurPlaylist && isActuallyNowPlaying)
                           {
                               CacheItem.CacheState stateToSet;
                               if (activity.audioService.isPlaying())
                               {
                                   if (activity.audioService.isStreaming())
                                       stateToSet = CacheItem.CacheState.STREAMING;
                                   else
                                       stateToSet = CacheItem.CacheState.PLAYING;
                               }
                               else if (activity.audioService.isPaused())
                                   stateToSet = CacheItem.CacheState.PAUSED;
                               else
                                   continue;

                               activity.audioCacheService.setStatus(uri, stateToSet);
                               result = true;
                           }
                       }
                   }
               }
               else
               {
                   // Without the audio service, only synchronize the download states
                   // with the files that are present on storage.

                   int playlistSize = activity.playlist.size();
                   for (int i = 0; i < playlistSize && !isCancelled(); i++)
                   {
                       AudioItem item = activity.playlist.getItem(i);
                       if (item != null)
                       {
                           String uri = item.uri;
                           if (activity.audioCacheService.isTracked(uri))
                           {
                               CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                               if (cacheItem.backedUp)
                               {
                                   // If the backup has disappeared, clear the backup status
                                   boolean backupFileExists = externalStorageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) : false;
                                   if (!backupFileExists)
                                   {
                                       activity.audioCacheService.setPersisted(uri, false);
                                       result = true;
                                   }
                               }
                               else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                               {
                                   boolean isBackup = externalStorageReady && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ?
                                                (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) : false;
                                   if (isBackup)
                                       activity.audioCacheService.setPersisted(uri, true);
                                   else
                                       activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                   result = true;
                               }
                           }
                       }
                   }
               }
           }
           return result;
       }

       @Override
       protected void onPostExecute(Boolean result)
       {
           // A cancelled task or a pass that changed nothing leaves the list as it is.
           if (!isCancelled() && result && activity.recyclerView != null)
           {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
                   adapter.notifyDataSetChanged();
           }
       }
   }

    /**
     * Final checks before handing the track to SetRingtoneService: storage must be mounted
     * writable, the index valid, the track not a live stream, and a ringtone needs telephony. Each
     * failure shows a toast naming the sound type or the problem.
     */
    private void startRingtoneService(int menuIndex, int type)
    {
        // First make sure we can access the external storage
        String state = Environment.getExternalStorageState();
        boolean externalStorageReady = false;
        if (Environment.MEDIA_MOUNTED.equals(state))
            externalStorageReady = true;

        if (!externalStorageReady)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item =  playlist.isValidIndex(menuIndex) ?
                        playlist.getItem(menuIndex) :
                        null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.teldarel.anashed_mshary.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.teldarel.anashed_mshary.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.teldarel.anashed_mshary.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    
    /**
     * Binds the audio service unless bound or already binding and the cache service unless bound,
     * then registers each local receiver once, as the null checks show. refreshPlayerUi runs
     * before any connection, so it shows the idle state until onServiceConnected refreshes again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refresh the player type
        playerType = PodcastPreferences.getPlayerType(this);
        
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.teldarel.anashed_mshary.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.teldarel.anashed_mshary.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent("com.teldarel.anashed_mshary.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.teldarel.anashed_mshary.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.teldarel.anashed_mshary.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.teldarel.anashed_mshary.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.teldarel.anashed_mshary.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.teldarel.anashed_mshary.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.teldarel.anashed_mshary.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.teldarel.anashed_mshary.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.teldarel.anashed_mshary.Audio467243.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        refreshPlayerUi();
    }

    /**
     * Re-finds the seek bar on each call, since onStop drops the cached one. Without the service
     * playing this playlist the controls show the idle state; otherwise the bar gets the duration
     * as its maximum and the current position, and the progress updater starts if the service
     * plays.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no view is cached, no title
                    // exists or the placeholder shows, so an error or broadcast title is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    String totalTimeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act; the service seeks only while it plays this
                        // playlist, but the elapsed time follows the thumb either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services and unregisters all three receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio467243_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and refreshPlayerUi look them up again
        // after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause so a later refreshPlaylistView can scroll back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled so its callback does not show a dialog on a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * On connection the service is taken from the binder and the UI refreshed. A non-empty service
     * playlist that is the same as this one replaces the activity's playlist object, so both work
     * on what the service returned; a null or empty one receives this playlist. A different
     * non-empty playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startProgressBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist copyPlaylist = audioService.getPlaylist();

                if (copyPlaylist != null && copyPlaylist.size() != 0)
                {
                    // The service already holds this playlist, so use its copy
                    if (playlist.isSameAs(copyPlaylist))
                    {
                        playlist = copyPlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(copyPlaylist);
                    }
                }
				else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over pending auto-play; either is consumed here after one
                // attempt.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * Opens the shared "audio_cache.dat" in the cache service, saving and closing any other open
     * file first, then starts a merge of this activity's own cache file and a sync of the playlist
     * against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            LocalBinder binder = (LocalBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file, saving the one it had open
            AudioCacheService service = audioCacheService;
            if (service.cacheMap != null)
            {
                if (!"audio_cache.dat".equals(service.currentFile))
                {
                    // With no current file, the shared file is opened with true; after closing
                    // another file, or when no cache map exists yet, it is opened with false.
                    if (service.currentFile == null || service.currentFile.length() <= 0)
                        service.openFile("audio_cache.dat", true);
                    else
                    {
                        service.saveCache(service.currentFile);
                        service.closeCache(service.currentFile);
                        service.openFile("audio_cache.dat", false);
                    }
                }
            }
            else
                service.openFile("audio_cache.dat", false);

            // Merge this activity's own cache file into the shared one
            // This activity's own cache file is merged into the shared one and then deleted,
            // unless it is already loaded or is the current file.
            if (!AudioCacheService.isCacheLoaded(service, "Audio467243_cache.dat")
                    && !"Audio467243_cache.dat".equals(service.currentFile))
            {
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.teldarel.anashed_mshary.extra.FILENAME", "Audio467243_cache.dat");
                intent.putExtra("com.teldarel.anashed_mshary.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Checks the playlist's cache states against the stored files. It runs when the cache service
    // connects and again when a playlist arrives; a sync still running is cancelled first.
    private void startCacheSync()
    {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // The activity must be set before execute, because doInBackground dereferences it
        // immediately.
        cacheSyncTask.activity = Audio467243.this;
        cacheSyncTask.execute();
    }

    /**
     * Moves the playlist's cursor first, then plays only when the adapter's playlist has an item
     * at that index and the service is bound; otherwise only the cursor moves.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(track) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.teldarel.anashed_mshary.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes the next refresh look it up again and fill in
            // the now-playing text.
            trackTitleView = null;
            // When the connection was lost, the PLAY intent doubles as the bind intent, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    @Override
	public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);

        // The keys match the ones onCreate reads back; the scroll offset is taken from the live
        // view only while the info dialog shows.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadStatusUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A background of -1 means no swatch color, so the music controls keep their background; the
     * foreground goes to applyColors, where -1 selects the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground)
    {
        if (background != -1)
        {
            toolbarColor = background;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null)
                musicControlsLayout.setBackgroundColor(toolbarColor);
        }

        applyColors(foreground);
    }

    /**
     * controlColor comes from the swatch or the toolbar theme's foreground, and indicatorColor is
     * a dimmed form of it from the same theme; both are then applied to the controls, so the
     * shuffle and repeat tints are reset until their next update.
     */
    private void applyColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                controlColor = ThemeUtils.getForegroundColor(ThemeUtils.createTheme(this, toolbarThemeId));
        }
        else
            controlColor = swatchColor;

        indicatorColor = controlColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
            indicatorColor = ThemeUtils.getDimmedColor(ThemeUtils.createTheme(this, toolbarThemeId), controlColor);

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView track_title = findViewById(R.id.track_title);
        if (track_title != null)
            track_title.setTextColor(controlColor);
        TextView time_current = findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(controlColor);
        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView indicator_shuffle = findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null)
            indicator_shuffle.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView indicator_repeat = findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null)
            indicator_repeat.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView time_total = findViewById(R.id.time_total);
        if (time_total != null)
            time_total.setTextColor(controlColor);
    }

	@Override protected void onRestart()
	{
        super.onRestart();

        // Only expandable playlists are rechecked after a restart; resource-built ones do not
        // change.
        if (playlistExpandable)
        {
            AdLoader.reset();
            
            // Check whether we need to refresh the playlist
            PlaylistStatus status = Audio467243_PlaylistManager.readStatus(this);
            
            // An expanded playlist is expanded again from the resources. A saved one is reloaded
            // if it is no older than a day.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            // Any other status leaves the playlist as it is.
            if (status == PlaylistStatus.SAVED)
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
        }
	}
	
	@Override protected void onResume()
	{		
		super.onResume();					
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
	    // Marked when the activity is retained across a configuration change; onPause clears it.
	    retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
