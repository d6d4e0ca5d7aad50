/*
 * Records a finished download in any cache file. It uses the map AudioCacheService holds for that
 * name; failing that it parses the file, and if the file doesn't exist yet it starts an empty map.
 * The track is marked kept, given the downloaded file's name and set to DOWNLOADED. The map is
 * then written straight back rather than through AudioCacheSaver. The service runs in the
 * foreground with the shared cache notification.
 */
package com.teldarel.anashed_mshary;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the open one: its registered map, else the file itself. The file is saved, and
 * SAVED goes out with all the extras given, or ERROR with the KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.teldarel.anashed_mshary.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.teldarel.anashed_mshary.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // Starts as the ERROR broadcast and becomes SAVED only after the write succeeds, so any
        // IOException, including from a corrupt file, reports ERROR.
        Intent done = new Intent("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setCached(key, true);
            // Only the last path segment is stored. getFilePath joins it back onto the cache
            // folder, whatever folder PATH named.
            map.getItem(key).fileName = new File(path).getName();
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
            }
            done = new Intent("com.teldarel.anashed_mshary.AudioCacheUpdater.broadcast.SAVED");
            // Copies every extra of the request; KEY is then set again below for both outcomes.
            done.putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
