/*
 * Runs on IntentService's worker thread, one intent at a time. onHandleIntent reads the track, its
 * folder and the sound type from extras, then copies the audio that open supplies (bundled asset,
 * kept download or network) into the public folder for that type. It then updates or inserts the
 * media store row for that path and makes the row's URI the default sound for the type. Every
 * intent ends in exactly one local broadcast, RINGTONE_SET or ERROR. Any IOException or
 * RuntimeException inside the try, including the one a missing item extra causes, becomes the
 * ERROR broadcast.
 */
package com.teldarel.anashed_mshary;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the media
 * store as that kind of sound and makes it the default one. Broadcasts RINGTONE_SET, or ERROR with
 * a message.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.teldarel.anashed_mshary.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing extra means TYPE_RINGTONE, and any value other than TYPE_ALARM or
        // TYPE_NOTIFICATION picks the Ringtones folder and the ringtone name below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Resolved before the try so that the error message can name the kind of sound even when
        // the copy fails.
        String soundName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
        Intent result;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored: if the folder can't be made, the FileOutputStream
            // below throws and the ERROR broadcast goes out.
            dir.mkdirs();
            File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
            // Both streams are closed by the try before the media store is touched, so the row
            // always points at a fully written file.
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            String mime = URLConnection.guessContentTypeFromName(file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The platform picks the audio table that holds this path; the same table is used for
            // the lookup, update and insert below.
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // A copy set before keeps its media store row, which takes the new values.
            Uri sound = null;
            // A null cursor is allowed: try-with-resources skips closing a null resource, and
            // sound stays null, so the insert runs.
            try (Cursor row = getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
                if (row != null && row.moveToFirst()) {
                    sound = ContentUris.withAppendedId(table, row.getLong(0));
                    getContentResolver().update(sound, values, null, null);
                }
            }
            if (sound == null)
                sound = getContentResolver().insert(table, values);
            // insert returns null when the provider refuses the row; the file name becomes the
            // detail of the error message.
            if (sound == null)
                throw new IOException(file.getName());
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
            // The type is echoed back so that a listener can tell which default changed.
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // String.valueOf turns a null exception message into the text "null" in the formatted
            // string.
            result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, soundName, String.valueOf(e.getMessage())));
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast, so only receivers in this process see the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * The track's audio: the bundled asset, the downloaded copy, or else its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Sources are tried in order: a bundled asset, then a finished download kept in the map
        // registered as audio_cache.dat, then the network. When no map is registered, getMap gives
        // null and the track is streamed from its URL. The caller owns and closes the returned
        // stream.
        if (item.isAsset())
            return getAssets().open(item.getAssetPath(folder));
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        String cachedPath = cache != null ? cache.getKeptFilePath(item.uri) : null;
        if (cachedPath != null)
            return new FileInputStream(cachedPath);
        return new URL(item.uri).openStream();
    }
}
