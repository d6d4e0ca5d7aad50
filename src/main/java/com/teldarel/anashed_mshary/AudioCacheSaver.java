/*
 * Persists one registered cache map. It looks the map up in AudioCacheService by FILENAME, writes
 * its JSON over the private app file of the same name, and broadcasts the outcome.
 * startInForeground is also used by AudioCacheUpdater, so both services run with the cache
 * notification.
 */
package com.teldarel.anashed_mshary;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to the app file of that name, and broadcasts
 * SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.teldarel.anashed_mshary.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache's services are started with startForegroundService, so each shows the cache's
     * notification while it works.
     */
    static void startInForeground(Service service) {
        // Uses the audio_cache notification channel and the system download icon. Both services
        // post under the same notification id.
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // The result stays ERROR when no map is registered under that name or when the write
        // fails.
        String result = "ERROR";
        if (map != null) {
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                map.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent done = new Intent("com.teldarel.anashed_mshary.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
