/*
 * Keeps the download state of audio files for one open cache file and runs the background work
 * around it. Requests arrive as start commands or as direct calls on the instance handed out
 * through LocalBinder. Downloads go to FileDownloader, and the map is written and read by
 * AudioCacheSaver and AudioCacheLoader, which find it in the static registry filled by
 * registerMap. Their results come back as local broadcasts to four inner receivers, which update
 * cacheMap, the pending set and the active-download counter, and relay each outcome as an
 * AudioCache broadcast. The service stays in the foreground while the counter is above zero, and
 * when it reaches zero it saves the map if lastChangeTime is newer than lastSaveTime.
 */
package com.teldarel.anashed_mshary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheController, so a client bound through LocalBinder can call the public
 * methods such as download, deleteCachedFile and getItem on this instance directly.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file whose map is cacheMap, or empty when none is open. startDownload
     * stamps it on each download, so a receiver can later tell whether a finished download still
     * belongs to the open file.
     */
    String currentFile = "";
    /**
     * Name whose load AudioCacheLoader is running, or empty. While it is set, loadFile will not
     * start a second load of the same name, and cancel or error replies for any other name are
     * ignored.
     */
    private String loadingFile;
    /**
     * Name of the file AudioCacheSaver is writing, or empty. While it is set, saveFile skips
     * another save of the same name, and saver replies naming any other file are ignored.
     */
    private String savingFile;
    /**
     * Start time of the last confirmed save, which hasChanged compares with lastChangeTime. It
     * starts at zero, so the first change after the service is created always counts as unsaved.
     */
    private long lastSaveTime;
    /**
     * When the running save started; a confirmed save counts from then, so changes made while it
     * ran are saved again.
     */
    private long saveStartTime;
    /**
     * Time of the last change to the open map. Every status change reported through
     * statusBroadcaster sets it, and so does each completed load or merge.
     */
    private long lastChangeTime;
    // cached file locations, map concurrently usable by AudioCacheSaver/Loader
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name to load once the running save ends. The saver receiver loads it whatever the outcome of
     * the save, and loadFile clears it when that same name is loaded.
     */
    private String queuedFile = "";
    /**
     * In-process broadcast manager set in onCreate. Every broadcast this service sends or receives
     * goes through it, so none of them leave the app.
     */
    LocalBroadcastManager broadcaster;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * URIs whose download end this service is still waiting for. An empty set is held as null, so
     * every use checks for null first. Together with currentFileCheck it decides whether a
     * finishing download is counted off activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by startDownload that have not yet been counted off. The service
     * stays in the foreground while it is above zero, and each decrement clamps it at zero.
     */
    private int activeDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Delete callback given to every map this service uses. A true result becomes a DELETED
     * broadcast; a false one becomes an ERROR broadcast whose message names the cache path.
     */
    private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
        @Override
        public void onDeleted(String file, String cachePath, boolean deleted) {
            if(deleted)
                broadcastDeleted(file, cachePath);
            else
                broadcastError(file, getString(R.string.unable_to_delete_file, cachePath));
        }
    };
    /**
     * Map of the open cache file. It starts with no status listener: onCreate attaches one, and
     * openFile or a merge load later replace the map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    /**
     * Handles FileDownloader broadcasts for any download, not only those this service started. An
     * event is acted on when its URI is in the open map or the download was started while the same
     * cache file was open. A finished download that belongs to another cache file is also passed
     * on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadCacheFile = intent.getStringExtra("com.teldarel.anashed_mshary.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was 'a' that finishes after 'b' was
            // opened gives false here, so its result is also routed to AudioCacheUpdater for 'a'.
            boolean currentFileCheck = (null != downloadCacheFile && downloadCacheFile.equals(currentFile));

            if ("com.teldarel.anashed_mshary.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileURI = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FROM_URI");
                if (null != fileURI && fileURI.length() > 0 &&
                        (currentFileCheck || cacheMap.contains(fileURI))) {
                    String filePath = intent.getStringExtra("com.teldarel.anashed_mshary.extra.TO_PATH");
                    cacheMap.setStatus(fileURI, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending even when this service did not start the download,
                    // so the end-of-download handling below counts it as pending.
                    addPending(fileURI);
                    broadcastDownloading(fileURI, filePath);
                }
            }
            if ("com.teldarel.anashed_mshary.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // if file downloaded then try to autoplay
                String fileURI = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FROM_URI");
                if (null != fileURI && fileURI.length() > 0) {
                    if (currentFileCheck || cacheMap.contains(fileURI)) {
                        String filePath = intent.getStringExtra("com.teldarel.anashed_mshary.extra.TO_PATH");
                        // The entry is flagged cached before its status changes, so code reacting
                        // to the DOWNLOADED status broadcast already finds it cached.
                        cacheMap.setCached(fileURI, true);
                        cacheMap.setStatus(fileURI, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travels with the download's extras. If it has
                        // been cancelled, the exception is ignored and the rest of the handling
                        // goes on.
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY_INTENT");
                            if (null != autoPlayIntent) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException cancelledException) {
                                }
                            }
                        }

                        // A download for another cache file is counted off here only while it is
                        // still pending. A pending download that is not in the open map skips this
                        // whole block, and it is counted off when AudioCacheUpdater replies.
                        boolean decrementDownloads = true;
                        if (!currentFileCheck && !isPending(fileURI))
                            decrementDownloads = false;

                        // clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileURI);
                            // The set is dropped as soon as it empties, which keeps the
                            // null-means-empty rule that isPending relies on.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(fileURI, filePath);

                        if (decrementDownloads) {
                            activeDownloads--;
                            // Example: with two downloads running, the first end leaves 1 and the
                            // service stays in the foreground. The second leaves 0, so the map is
                            // saved if it changed and the notification is removed. A value below
                            // zero is reset to 0.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // update the cache file this download belongs to
                    if (!currentFileCheck) {
                        String filePath = intent.getStringExtra("com.teldarel.anashed_mshary.extra.TO_PATH");
                        // Without a cache file name, a URI and a path, the updater would have no
                        // entry to write, so the event ends here.
                        if (null == downloadCacheFile || downloadCacheFile.isEmpty() ||
                                null == fileURI || fileURI.isEmpty() || null == filePath || filePath.isEmpty()) {
                            return;
                        }
                        Intent updaterIntent = new Intent("com.teldarel.anashed_mshary.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras are passed on, the autoplay flag and PendingIntent
                        // included. KEY and PATH name the entry under the same extra names that
                        // the updater receiver reads back.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.teldarel.anashed_mshary.extra.AUDIO_CACHE_FILENAME", downloadCacheFile);
                        updaterIntent.putExtra("com.teldarel.anashed_mshary.extra.KEY", fileURI);
                        updaterIntent.putExtra("com.teldarel.anashed_mshary.extra.PATH", filePath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.teldarel.anashed_mshary.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileURI = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FROM_URI");
                if (null != fileURI && fileURI.length() > 0 &&
                        (currentFileCheck || cacheMap.contains(fileURI))) {
                    // Both byte counts default to 0 when the downloader leaves them out.
                    long progressBytes = intent.getLongExtra("com.teldarel.anashed_mshary.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.teldarel.anashed_mshary.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String filePath = intent.getStringExtra("com.teldarel.anashed_mshary.extra.TO_PATH");
                    if (null != filePath) {
                        // The shown name is the text after the last '/', or after the last
                        // backslash when there is no '/'. Example: '/sdcard/audio/track1.mp3'
                        // gives 'track1.mp3'; a path with neither separator is shown whole.
                        int nameDelimPos = filePath.lastIndexOf('/');
                        if (nameDelimPos < 0) nameDelimPos = filePath.lastIndexOf('\\');
                        if (nameDelimPos >= 0)
                            fileName = filePath.substring(nameDelimPos + 1);
                        else
                            fileName = filePath;
                    }
                    // The builder is shared, so the text and progress set here replace those of
                    // the previous update. Posting under the id given to startForeground updates
                    // the foreground notification in place.
                    NotificationCompat.Builder notificationBuilder = getNotificationBuilder();
                    Notification progressNotification = notificationBuilder
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, progressNotification);
                }
            }
            // A cancellation is handled like a completion as far as the pending set and counter
            // go. It leaves the cached flag alone and sends no AudioCache broadcast of its own;
            // the CANCELLED status is relayed through statusBroadcaster.
            if ("com.teldarel.anashed_mshary.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileURI = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FROM_URI");
                if (null != fileURI && fileURI.length() > 0 && (currentFileCheck || cacheMap.contains(fileURI))) {
                    cacheMap.setStatus(fileURI, CacheItem.CacheState.CANCELLED);

                    boolean decrementDownloads = true;
                    if (!currentFileCheck && !isPending(fileURI))
                        decrementDownloads = false;

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (decrementDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.teldarel.anashed_mshary.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileURI = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FROM_URI");
                if (null != fileURI && fileURI.length() > 0 && (currentFileCheck || cacheMap.contains(fileURI))) {
                    cacheMap.setStatus(fileURI, CacheItem.CacheState.ERROR);

                    // A non-empty message is relayed together with the URI; otherwise a generic
                    // error with an empty FILE extra is sent.
                    String fileError = intent.getStringExtra("com.teldarel.anashed_mshary.extra.ERROR_MESSAGE");
                    if (fileError != null && fileError.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.teldarel.anashed_mshary.extra.ERROR_MESSAGE", fileError);
                        errorIntent.putExtra("com.teldarel.anashed_mshary.extra.FILE", fileURI);
                        broadcaster.sendBroadcast(errorIntent);
                    } else
                        broadcastEmptyError();

                    // Same counting rules as for a completed download.
                    boolean decrementDownloads = true;
                    if (!currentFileCheck && !isPending(fileURI))
                        decrementDownloads = false;

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileURI);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    if (decrementDownloads) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Only a reply naming the file in savingFile counts.
     * Each of the three outcomes clears savingFile and then starts any queued load, so a queued
     * load waits until the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldarel.anashed_mshary.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // lastSaveTime takes the save's start time, not the current time. Example: the
                    // save starts at 1000, a status change comes at 1200, and confirmation arrives
                    // at 1500. lastSaveTime becomes 1000, so hasChanged stays true (1200 > 1000)
                    // and the change made during the save is written next time.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.teldarel.anashed_mshary.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // A cancelled or failed save leaves lastSaveTime as it was, so hasChanged
                    // still reports the changes and the next saveIfChanged writes them again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.teldarel.anashed_mshary.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
                if (null != filename && filename.equals(savingFile)) {
                    // The failure is relayed as a generic error without a file name.
                    broadcastEmptyError();
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A plain LOADED reply opens the loaded map as the
     * current one. With MERGE_AND_DELETE set, the reply instead folds the open map into a map read
     * from another file, deletes that file and marks it as not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    // MERGE_AND_DELETE marks the load of some other file whose entries are to be
                    // folded into the open cache file; a reply naming the open file itself is
                    // dropped.
                    boolean otherFile = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.MERGE_AND_DELETE", false);
                    if (otherFile) {
                        if (null == filename || filename.length() <= 0 ||
                                filename.equals(currentFile)) return;

                        // switch to new cache map before merging original cache map
                        AudioCacheMap map = getMap(filename);
                        if (null != map) {
                            // The loaded map takes over this service's delete callback and status
                            // listener before it replaces cacheMap, just as openFile does.
                            map.deleteCallback = deleteCallback;
                            map.statusListener = statusBroadcaster;
                            // merge is called on the loaded map with the open map as its argument,
                            // and merging a map with itself is skipped. The loaded map then
                            // becomes cacheMap and is registered under the open file's name.
                            if (map != cacheMap && null != cacheMap) map.merge(cacheMap);
                            cacheMap = map;

                            // register merged map under old itemfile
                            registerMap(currentFile, cacheMap);

                            // delete the loaded file using file deletion task
                            File loadedFile = getFileStreamPath(filename);
                            // The other file lives in the app's private files directory. It is
                            // removed on a background FileDeleteTask whose result is ignored,
                            // because its entries now live in the open map.
                            String loadedFilePath = loadedFile.getAbsolutePath();
                            if (loadedFile.exists()) {
                                FileDeleteTask deleter = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean deleted) {
                                                // nothing to do
                                            }
                                        });
                                deleter.execute(loadedFilePath);
                            }
                            // Marking the name lets isCacheLoaded keep reporting it as done after
                            // its registry entry is removed below, even if the delete fails.
                            markNotFound(AudioCacheService.this, filename);

                            // remove old unnecessary cache map
                            if (null != filename && filename.length() > 0) {
                                if (null != cacheMaps) cacheMaps.remove(filename);
                            }

                            // Recording a change makes the next saveIfChanged write the merged map
                            // under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Results for a file that is no longer the open one are ignored; its load
                        // has still ended.
                        if (filename.equals(currentFile)) {
                            // openFile runs while loadingFile still holds this name. If openFile
                            // finds no registered map, the loadFile call inside it returns at once
                            // instead of starting a second load. loadingFile is cleared only
                            // afterwards.
                            openFile(filename, true); // load contents
                            // A queued load of the same file has now been served, so it is
                            // dropped.
                            if (filename.equals(queuedFile)) queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile))
                            loadingFile = "";
                    }
                }
            } else if ("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
                // Only a cancel for the load in progress is relayed; a stale one is ignored.
                if (null != filename && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
                boolean otherFile = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.MERGE_AND_DELETE", false);
                if (otherFile) {
                    // For a merge load, a missing file is only recorded, so isCacheLoaded stops
                    // waiting on it; no error reaches listeners.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFile)) {
                        // A missing file for the load in progress is reported as a generic error.
                        broadcastEmptyError();
                        loadingFile = "";
                    }
                }
            } else if ("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
                boolean otherFile = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped without marking the file, so isCacheLoaded
                // stays false for it unless a map is registered under its name.
                if (!otherFile && null != filename && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }
        }
    }


    /**
     * Handles replies from AudioCacheUpdater for downloads that belonged to another cache file. A
     * URI that is still pending here was not counted off when its download finished, so it is
     * counted off now. On SAVED, the DOWNLOADED broadcast is sent whether or not the URI was
     * pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // notify file downloaded and cache file updated
                String key = intent.getStringExtra("com.teldarel.anashed_mshary.extra.KEY");
                if (null != key && key.length() > 0) {
                    String path = intent.getStringExtra("com.teldarel.anashed_mshary.extra.PATH");
                    // Autoplay for a download routed to the updater is fired from this reply,
                    // using the extras that were passed to the updater.
                    boolean autoPlay = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY_INTENT");
                        if (null != autoPlayIntent) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException cancelledException) {
                            }
                        }
                    }
                    // The counter is decremented and, if it reaches zero, the map is saved and the
                    // service leaves the foreground, with the same clamp as in the downloader
                    // receiver.
                    if (isPending(key)) {
                        // clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.teldarel.anashed_mshary.extra.KEY");
                if (null != key && key.length() > 0) {
                    // A cancelled update sends no broadcast; it only ends the pending download so
                    // the counter can reach zero.
                    if (isPending(key)) {
                        // clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.teldarel.anashed_mshary.extra.KEY");
                if (null != key && key.length() > 0) {
                    // A failed update is handled the same way as a cancelled one.
                    if (isPending(key)) {
                        // clear pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Optional outside listener that gets every status change after it has been broadcast. Nothing
     * is forwarded while it is null.
     */
    private AudioCacheController.StatusListener statusListener;
    /**
     * Status listener attached to every map this service uses. Each change moves lastChangeTime
     * forward, which is what makes saveIfChanged save; the change is then broadcast as
     * STATUS_CHANGE and forwarded.
     */
    private AudioCacheController.StatusListener statusBroadcaster = new AudioCacheController.StatusListener() {
        @Override
        public void setStatus(String file, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(file, state);
            if (null != statusListener) statusListener.setStatus(file, state);
        }
    };

    /**
     * Registers map under filename in the registry shared by every instance and by the saver and
     * loader. A null or empty name is ignored, a null map removes the entry, and the registry is
     * created on the first registration.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (null == filename || filename.length() <= 0) return;
        if (null == cacheMaps) cacheMaps = new ConcurrentHashMap<>();
        if (null == map)
            cacheMaps.remove(filename);
        else
            cacheMaps.put(filename, map);
    }

    /**
     * Returns null for a null or empty name, or when no map has been registered yet.
     */
    public static AudioCacheMap getMap(String filename) {
        if (null != filename && filename.length() > 0 && null != cacheMaps) {
            return cacheMaps.get(filename);
        } else
            return null;
    }

    /**
     * Reads the not-found flag kept in the service's private preferences under 'notfound_' plus
     * the name, e.g. 'notfound_songs.dat'. An empty name gives false without reading.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Sets that flag. apply writes it to disk in the background, while reads in this process see
     * the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (null == filename || filename.length() <= 0) return;
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (null != edit) {
                edit.putBoolean("notfound_" + filename, true);
                edit.apply();
            }
        }
    }

    /**
     * Every AudioCache broadcast is built the same way: an action, CATEGORY_DEFAULT, and the
     * event's extras. An intent that carries a category only matches filters that list it, so
     * listeners must add CATEGORY_DEFAULT as the filters in onCreate do.
     */
    final void broadcastError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILE", file);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Error with no message and an empty FILE extra, used where only the fact of a failure is
     * relayed.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is sent by its enum name, e.g. 'DOWNLOADING', which listeners can turn back into
     * a value with CacheItem.CacheState.valueOf.
     */
    final void broadcastStatusChange(String filename, CacheItem.CacheState status) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.STATUS", status.name());
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILE", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * DELETED, DOWNLOADED and DOWNLOADING all carry the same FROM_URI and TO_PATH extras;
     * listeners tell them apart by action.
     */
    final void broadcastDeleted(String file, String cachePath) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", file);
        intent.putExtra("com.teldarel.anashed_mshary.extra.TO_PATH", cachePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldarel.anashed_mshary.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromURI, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldarel.anashed_mshary.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the map's status listener and the
     * four receivers. Each receiver is registered only while its field is null. savingFile and
     * loadingFile are reset together with their receivers so a stale name cannot block a save or
     * load.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The builder in getNotificationBuilder
        // posts to the same 'audio_cache' id. The channel is low importance, shows no badge,
        // lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // cacheMap is already set at construction, so this only replaces a missing map or the
        // shared EMPTY instance before the listener is attached.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = statusBroadcaster; // add status listener

        // The downloader filter takes the five download events, each with the default category.
        if (null == downloaderReceiver) {
            IntentFilter downloaderFilter = new IntentFilter("com.teldarel.anashed_mshary.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.teldarel.anashed_mshary.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.teldarel.anashed_mshary.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.teldarel.anashed_mshary.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.teldarel.anashed_mshary.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        if (null == saverReceiver) {
            IntentFilter saverFilter = new IntentFilter("com.teldarel.anashed_mshary.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.teldarel.anashed_mshary.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.teldarel.anashed_mshary.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, saverFilter);
            savingFile = "";
        }

        if (null == loaderReceiver) {
            IntentFilter loaderFilter = new IntentFilter("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.teldarel.anashed_mshary.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, loaderFilter);
            loadingFile = "";
        }

        if (null == updaterReceiver) {
            IntentFilter updaterFilter = new IntentFilter("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so that no reply changes state during teardown.
     * saveIfChanged must run before cacheMap is set to null because it saves that map; saveFile
     * also registers the map in the static registry, so the saver can still read it after the
     * service lets go.
     */
    @Override
    public void onDestroy() {
        if (null != downloaderReceiver) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the callbacks keeps a registered map that outlives the service from calling
        // back into it.
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Saves the open map under currentFile only when something changed since the last confirmed
     * save. With no file open, saveFile returns without saving.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            saveFile(currentFile, cacheMap);
        }
    }

    /**
     * Compares millisecond timestamps. Example: last change 5000 and last save 4000 gives true;
     * after a confirmed save that started at 5000 or later it gives false until the next change.
     */
    private boolean hasChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused, so every progress update changes the same builder. setOngoing keeps
     * the notification from being swiped away, and setOnlyAlertOnce limits sound or vibration to
     * the first time it is shown.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            // Android v4 support library notification builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, which gives bound clients the
        // service object itself.
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Dispatches the start actions. START and SET_ITEM do nothing beyond starting the service.
     * Every path returns START_NOT_STICKY, so the system does not recreate the service after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.teldarel.anashed_mshary.AudioCache.action.START")) {
        } else if (action.equals("com.teldarel.anashed_mshary.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
            // A missing or empty FILENAME falls back to the open file. If no file is open either,
            // the name passed on is null or empty and saveFile ignores it.
            if ((null == filename || filename.length() == 0) &&
                    null != currentFile && currentFile.length() > 0)
                filename = currentFile;
            boolean checkModified = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
            // confirmed save.
            if (checkModified && !hasChanged()) return Service.START_NOT_STICKY;
            saveCache(filename);
        } else if (action.equals("com.teldarel.anashed_mshary.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FILENAME");
            // Same fallback to the open file as for saving; loadFile ignores a name that is still
            // null or empty.
            if ((null == filename || filename.length() == 0) &&
                    null != currentFile && currentFile.length() > 0)
                filename = currentFile;
            loadFile(filename);
        } else if (action.equals("com.teldarel.anashed_mshary.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.teldarel.anashed_mshary.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FROM_URI");
            // OVERWRITE defaults to false, so a copy already cached on disk is reused unless the
            // caller asks otherwise.
            boolean overwrite = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY", false);
            PendingIntent postIntent = intent.getParcelableExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoPlay, postIntent);
        } else if (action.equals("com.teldarel.anashed_mshary.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.teldarel.anashed_mshary.extra.FROM_URI");
            deleteCachedFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    /**
     * A null URI or a missing set counts as not pending.
     */
    final boolean isPending(String fileURI) {
        return (pendingDownloads != null && fileURI != null && pendingDownloads.contains(fileURI));
    }

    private void addPending(String fileURI) {
        // The set is created on first use and set back to null by the receivers once it empties.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fileURI);
    }

    public final boolean isTracked(String key) {
        if (null != cacheMap)
            return cacheMap.contains(key);
        return false;
    }

    /**
     * Plain download: reuses a cached copy and does no autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when its file is already cached on disk, or
     * when a new download was handed to FileDownloader. Returns false for a missing map or key, or
     * when AutoDownloadPolicy refuses.
     */
    public final boolean startDownload(String key, final boolean overwrite, final boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(key)) return true;

        if (null == cacheMap || null == key || key.length() <= 0) return false;

        // A cached entry whose file is gone from disk falls through and is downloaded again. With
        // overwrite set, this cache check is skipped entirely.
        if (!overwrite && cacheMap.isCached(key)) {
            final String cachePath = cacheMap.getFilePath(key);
            final File localFile = new File(cachePath);
            if (localFile.exists()) {
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.teldarel.anashed_mshary.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", key);
                cachedIntent.putExtra("com.teldarel.anashed_mshary.extra.TO_PATH", cachePath);
                broadcaster.sendBroadcast(cachedIntent);
                return true;
            }
        }
        // Downloads start only when AutoDownloadPolicy allows them; the cached-copy case above
        // does not depend on it.
        if (!AutoDownloadPolicy.isAllowed()) return false;

        // The text is blanked because the builder is shared and may still hold the previous
        // download's file name.
        Notification startingNotification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each call that starts a download adds one. The receivers take it off again when the
        // download finishes, is cancelled or fails.
        activeDownloads++;

        // startForeground runs before the downloader starts, and it uses the same notification id
        // that the PROGRESS updates post under.
        startForeground(R.id.audio_download_notification, startingNotification);
        cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);

        // create file download service
        new File(cacheMap.getDirectory()).mkdirs();
        // The cache directory was created just before this (mkdirs does nothing if it already
        // exists). The partial path is stored in the map before the download begins.
        final String partialPath = cacheMap.getPartialPath(key);
        cacheMap.setPartialPath(key, partialPath);
        Intent dlIntent = new Intent(AudioCacheService.this, FileDownloader.class);
        dlIntent.putExtra("com.teldarel.anashed_mshary.extra.FROM_URI", key);
        String finalPath = cacheMap.getFilePath(key);
        dlIntent.putExtra("com.teldarel.anashed_mshary.extra.TO_PATH", finalPath);
        dlIntent.putExtra("com.teldarel.anashed_mshary.extra.ACCEPT_HEADER", "audio/*");
        dlIntent.putExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY", autoPlay);
        // Stamps the open cache file on the download, so the receiver can route the result to
        // AudioCacheUpdater if a different file is open when the download ends.
        dlIntent.putExtra("com.teldarel.anashed_mshary.extra.AUDIO_CACHE_FILENAME", currentFile);

        dlIntent.putExtra("com.teldarel.anashed_mshary.extra.TIMESTAMP", System.currentTimeMillis());
        if (null != autoPlayIntent)
            dlIntent.putExtra("com.teldarel.anashed_mshary.extra.AUTOPLAY_INTENT", autoPlayIntent);
        dlIntent.putExtra("com.teldarel.anashed_mshary.extra.OVERWRITE", false);
        ArrayList<String> errorTypes = new ArrayList<>();
        errorTypes.add("text/html");
        dlIntent.putStringArrayListExtra("com.teldarel.anashed_mshary.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);
        startService(dlIntent);
        // The key is marked pending after the downloader is started, so a repeated call for the
        // same key returns true at the top without starting another download.
        addPending(key);

        return true;
    }

    /**
     * Through the map's status listener, the change is also broadcast and counted toward the next
     * save.
     */
    public final void setStatus(String file, CacheItem.CacheState state) {
        if (null != cacheMap) {
            cacheMap.setStatus(file, state);
        }
    }

    final void saveCache(String file) {
        saveFile(file, cacheMap);
    }

    /**
     * Starts AudioCacheSaver for filename. The map is registered under that name first, because
     * the registry is where it is looked up, and a save of a name already in savingFile is
     * dropped. saveStartTime is stamped here so the later SAVED reply can set lastSaveTime.
     */
    private void saveFile(String filename, AudioCacheMap map) {
        if (null == filename || filename.length() <= 0 ||
                null == map || filename.equals(savingFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(filename, map); // quick access to map
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILENAME", filename);

        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader for filename unless the same name is already loading. A queued load
     * of that name is cleared because it is now running.
     */
    final void loadFile(String filename) {
        if (null == filename || filename.length() <= 0 ||
                filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.teldarel.anashed_mshary.extra.FILENAME", filename);

        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) queuedFile = "";
    }

    /**
     * Makes filename the open cache file. If a map is registered for it, that map takes over the
     * service's callbacks and becomes cacheMap, with the previous map merged in when clearMap is
     * true. Otherwise a new empty map is registered and a load is requested. currentFile is set in
     * both cases.
     */
    final void openFile(String filename, boolean clearMap) {
        AudioCacheMap oldMap = getMap(filename);
        if (null == oldMap) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusBroadcaster;
            registerMap(filename, cacheMap);
            loadFile(filename);
        } else {
            // merge with old map
            oldMap.deleteCallback = deleteCallback;
            oldMap.statusListener = statusBroadcaster;
            if (clearMap && null != cacheMap) {
                if (oldMap != cacheMap) oldMap.merge(cacheMap);
            }
            cacheMap = oldMap;
        }
        currentFile = filename;
    }

    /**
     * Returns false when there is no map, the key is empty, the policy refuses, or the entry is
     * not cached. Returns true for any cached entry, even when its path is empty and nothing is
     * done. An existing file is deleted on a background task, and the entry is updated only when
     * the task reports success; a file that is already gone is marked uncached at once.
     */
    public final boolean deleteCachedFile(String fileURI) {
        if (null == cacheMap || null == fileURI || fileURI.length() <= 0 ||
                !AutoDownloadPolicy.isAllowed()) return false;
        if (cacheMap.isCached(fileURI)) {
            final String cachePath = cacheMap.getFilePath(fileURI);
            if (null != cachePath && cachePath.length() > 0) {
                final File localFile = new File(cachePath);
                if (localFile.exists()) {
                    FileDeleteTask deleter = new FileDeleteTask(
                            new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // The callback reads the cacheMap field when the task
                                        // finishes, so it updates whichever map is open at that
                                        // moment.
                                        cacheMap.setCached(fileURI, false);
                                        cacheMap.setStatus(fileURI, CacheItem.CacheState.READY);
                                        broadcastDeleted(fileURI, cachePath);
                                    } else
                                        broadcastError(fileURI, getString(R.string.unable_to_delete_file, cachePath));
                                }
                            });
                    deleter.execute(cachePath);
                    return true;
                } else {
                    cacheMap.setCached(fileURI, false);
                    cacheMap.setStatus(fileURI, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean hasFile(String key) {
        if (null != cacheMap)
            return cacheMap.isCached(key);
        return false;
    }

    /**
     * Returns CacheItem.empty() once cacheMap is null, as after onDestroy.
     */
    public final CacheItem getItem(String key) {
        if (null != cacheMap)
            return cacheMap.getItem(key);
        else return CacheItem.empty();
    }

    /**
     * Persisting sets the same cached flag that a completed download sets.
     */
    public final void setPersisted(String key, boolean persist) {
        if (null != cacheMap) {
            cacheMap.setCached(key, persist);
        }
    }

    public final void setProgress(String key, int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * True once the cache file's map is registered, or once the file was merged away or found
     * missing.
     */
    static boolean isCacheLoaded(AudioCacheService service, String filename) {
        // Example: after a merge load of 'old.dat' removes its registry entry, its not-found flag
        // still makes this true.
        return getMap(filename) != null || isMarkedNotFound(service, filename);
    }

    /**
     * Stops using the cache file as the open one. Its map stays registered, so a save of it that
     * is still running can read it.
     */
    final void closeCache(String filename) {
        // Only the name is cleared. cacheMap stays in use, but saveIfChanged then has no name to
        // save under, so saveFile returns without saving.
        if (null != filename && filename.equals(currentFile))
            currentFile = "";
    }

    /**
     * Returns an empty string once cacheMap is null.
     */
    public final String getFilePath(String fileURI) {
        if (null != cacheMap)
            return cacheMap.getFilePath(fileURI);
        else
            return "";
    }
}
