package com.teldarel.anashed_mshary;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, Expands and Saves {@code Playlist}s.
 * Controlled by Intents carrying the operation and the filename.
 * Saves status to SharedPreferences with key "STATUS" so that other components can read it.
 * Currently supported operations:
 * LOAD		- load a {@code Playlist} object from storage
 * EXPAND	- read string array resources and expand the loaded playlist, optionally saving it afterwards
 * SAVE		- save a {@code Playlist} object to disk in binary format
 * CANCEL	- stop self and cancel running operations - changes are not saved
 */
public class Audio467243_PlaylistManager extends IntentService {

	/**
	 * The field is static, so the playlist outlives each service instance. IntentService stops
	 * itself once its queue is empty.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// PlaylistFile, PlaylistBuilder objects for loading/saving and expanding from string resources
	// volatile so that a change in a thread is immediately visible in another thread
	private volatile Playlist.PlaylistFile fileOperation;
	private volatile Playlist.PlaylistBuilder expandOperation;
	private volatile boolean cancelled;

	/**
	 * Local broadcasts reach only receivers registered in this process.
	 */
	private LocalBroadcastManager broadcaster;

	static Intent createLoadIntent(Context context, final String filename) {
		// The action must be built from the same prefix and suffix that onHandleIntent compares
		// against.
		final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio467243_PlaylistManager.class);
		intent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", filename);
		// Zero switches the age check off in loadPlaylist, so playlists loaded through this intent
		// never become STALE. Without this extra, onHandleIntent falls back to one day.
		intent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public Audio467243_PlaylistManager() {
		// name of the worker thread
		super("Audio467243_PlaylistManager");
	}

	/**
	 * Loads a previously saved {@code Playlist} object from the filesystem in binary format.
	 *
	 * @param playlistName		the name of the playlist file to load
	 * @param maxAgeMillis		the maximum age in milliseconds for this playlist to be used without rebuilding
	 *
	 * @return					{@code Playlist} object which was loaded from filesystem, or null
	 *
	 */
	private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
		Playlist playlist = null;

		long now;

		fileOperation = new Playlist.PlaylistFile();

		try {
			// The time is taken before loading, so the time spent reading the file does not count
			// towards the playlist's age.
			now = System.currentTimeMillis();
			fileOperation.load(this, playlistName);
			if (fileOperation.isCancelled()
				|| fileOperation.state == Playlist.PlaylistFile.FileState.FAILED) {
				// loading was cancelled or failed
				if (fileOperation.state == Playlist.PlaylistFile.FileState.FAILED)
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// check the playlist's age against the maximum allowed age
			long age = now - fileOperation.timestamp;
			// Only a positive limit is enforced. A negative age means the stored timestamp is
			// later than now, and it is treated as stale too. For example, with a limit of
			// 86400000, a file saved 25 hours ago has an age of 90000000 and is rejected.
			if (maxAgeMillis > 0L
				&& (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// create and return a playlist object from the data
			playlist = new Playlist(fileOperation, this);
			setStatus(PlaylistStatus.FRESH);
			// send a reference to this playlist to the audio service
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException fileNotFoundException) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the playlist operation status from preferences.
	 *
	 * @param context	used to gain access to the preferences
	 *
	 * @return				playlist operations status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// This name must match the one written in setStatus, or readers and the writer use
		// different preference files.
		final String PREFERENCES = "com.teldarel.anashed_mshary.Audio467243.PlaylistManager";
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null
			&& preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a stored name that matches no constant,
			// so renaming a PlaylistStatus constant breaks reading values that were already saved.
			status = PlaylistStatus.valueOf(
				preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.teldarel.anashed_mshary.Audio467243.PlaylistManager.";
	}

	/**
	 * This replaces the playlist that the EXPAND and SAVE actions operate on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a {@code Playlist} object to disk in binary format.
	 *
	 * @param playlist		the {@code Playlist} object to save
	 * @param filename		the filename to use in saving the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		DataOutputStream dataOutputStream = null;

		if (playlist == null
			|| filename == null
			|| "".equals(filename)) {
			// The status is set first because broadcastError includes it in the intent.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		fileOperation = new Playlist.PlaylistFile(playlist);

		try {
			try {
				fileOperation.state = Playlist.PlaylistFile.FileState.SAVING;
				dataOutputStream =
					new DataOutputStream(
						new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)));

				fileOperation.writeTo(dataOutputStream);

				fileOperation.state = Playlist.PlaylistFile.FileState.SAVED;
			} catch (IOException ioException) {
				// FAILED is recorded before the exception is rethrown, so onDestroy no longer sees
				// this operation as SAVING.
				fileOperation.state = Playlist.PlaylistFile.FileState.FAILED;
				throw ioException;
			} finally {
				// An IOException from flush or close also reaches the outer catch, and the save is
				// then reported as ERROR_SAVING.
				if (dataOutputStream != null) {
					try {
						dataOutputStream.flush();
					} finally {
						dataOutputStream.close();
					}
				}
			}
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", filename);
			broadcaster.sendBroadcast(intent);
			return;
		} catch (IOException ioException) {
			ioException.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Stores the playlist operation status in this object and in the preferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.teldarel.anashed_mshary.Audio467243.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast goes out, and the isExpanding-style checks see it at once.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with the current status and, if given, the file and playlist involved.
	 *
	 * @param filename			the name of the file which caused the error
	 * @param playlistId		the id of the playlist which caused the error
	 *
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus before broadcastError.
		intent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Check current status of this service to determine if PlaylistManager is expanding
	 *
	 * @param context	used to gain access to the preferences
	 *
	 * @return				boolean true if already expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check current status of this PlaylistManager to determine if it is loading or expanding
	 *
	 * @param context	used to gain access to the preferences
	 *
	 * @return				boolean true if already loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return
			playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check current status of this service to determine if a playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return
			playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Carries out setup at creation of {@code Audio467243_PlaylistManager} object
	 *
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels running operations when the service is destroyed by the system
	 *
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so the file can finish being written and
		// closed.
		if (status != PlaylistStatus.SAVING
			&& fileOperation != null
			&& (fileOperation.state == Playlist.PlaylistFile.FileState.LOADING
				|| fileOperation.state == Playlist.PlaylistFile.FileState.SAVING)) {
			fileOperation.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expandOperation != null
			&& (expandOperation.state == Playlist.PlaylistBuilder.ExpandState.PENDING
				|| expandOperation.state == Playlist.PlaylistBuilder.ExpandState.EXPANDING)) {
			expandOperation.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Carries out the required operations for this {@code Audio467243_PlaylistManager} object
	 *
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist newPlaylist = null;

		if (intent != null) {
			final String action = intent.getAction();
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// filename of Playlist to load
				String playlistName = intent.getStringExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent.getLongExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (playlistName == null
					|| "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
					return;
				} else {
					// load playlist from filesystem - stored in binary format
					newPlaylist = loadPlaylist(playlistName, maxAgeMillis);
					// Cancellation wins over a successful load. The new playlist is dropped and
					// loadedPlaylist keeps its old value, although AudioService.onPlaylistLoaded
					// has already received it inside loadPlaylist.
					if (cancelled
						|| (fileOperation != null && fileOperation.isCancelled())
						|| (expandOperation != null && expandOperation.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else {
						if (newPlaylist != null) {
							// set loadedPlaylist reference to the returned Playlist object
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = newPlaylist;
							loadedIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", playlistName);
							loadedIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(loadedIntent);
							return;
						} else {
							// The status extra lets receivers tell apart the outcomes loadPlaylist
							// recorded, such as NOT_FOUND, STALE or ERROR_LOADING.
							Intent unloadedIntent = new Intent();
							unloadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							unloadedIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.STATUS", status.name());
							unloadedIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME", playlistName);
							broadcaster.sendBroadcast(unloadedIntent);
						}
					}
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// the currently loaded playlist is the one to expand
				Playlist oldPlaylist = loadedPlaylist;
				String oldPlaylistId = null;
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				// string array resources holding the new track data
				int filesResId = intent.getIntExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME");
				// A null filename still counts as a save request here. savePlaylist then rejects
				// it with ERROR_SAVING. An empty filename turns saving off.
				boolean saveAfterCreation = !"".equals(filename)
											&& intent.getBooleanExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expandOperation = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
						if (expandOperation != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// copy the old playlist's data into the builder
							expandOperation.tracks = oldPlaylist.tracks;
							expandOperation.repeatMode = oldPlaylist.repeatMode;
							expandOperation.position = oldPlaylist.position;
							expandOperation.shuffleMode = oldPlaylist.shuffleMode;
							// add the resource tracks and build the new playlist
							newPlaylist = expandOperation.addTracks(filenames, titles, descriptions, trackTypes).build();
						} else {
							newPlaylist = null;
						}
					} else {
						newPlaylist = null;
					}
				} else {
					newPlaylist = null;
				}

				if (expandOperation != null
					&& expandOperation.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (newPlaylist != null) {
					// operation completed successfully
					setStatus(PlaylistStatus.EXPANDED);
					// notify AudioService with the expanded playlist
					AudioService.onPlaylistExpanded(newPlaylist);
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = newPlaylist;
					expandedIntent.putExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcaster.sendBroadcast(expandedIntent);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

				// if required save newly created playlist
				if (saveAfterCreation) {
					savePlaylist(newPlaylist, filename);
				}
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.teldarel.anashed_mshary.PlaylistManager.extra.FILENAME"));
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests at once and passes intents on to the worker thread
	 *
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so CANCEL takes effect while the worker thread is still
		// busy. Other intents only wait in the IntentService queue.
		if (intent != null
			&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			// The flag is never cleared. It stays set for the rest of this service instance's
			// life.
			cancelled = true;
			if (fileOperation != null) {
				fileOperation.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expandOperation != null) {
				expandOperation.cancel();
			}
			// stopSelf() without a start id stops the service even when further intents are
			// queued.
			stopSelf();
		}

		// CANCEL is still passed on, so it also reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
