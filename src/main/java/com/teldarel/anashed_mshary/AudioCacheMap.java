/*
 * Keeps one cache record per track URI in a concurrent map. track creates a record on first write,
 * and reads of unknown keys get CacheItem.empty(). Each file name is derived once per key and
 * stored in its record, so the path methods all resolve inside the AudioCache folder. setCached
 * and setStatus notify the delete callback and the status listener. writeTo and readFrom turn the
 * records into JSON text and back for the loader, saver and updater services.
 */
package com.teldarel.anashed_mshary;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by track URI. Downloaded files live in one folder on
 * external storage, each named after its URI.
 */
public class AudioCacheMap {
    /**
     * Told when the map deletes a track's downloaded file.
     */
    public interface CacheDeleteCallback {
        void onDeleted(String file, String cachePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Visible within the package and set from outside the class; while it is null, setStatus only
     * records the state.
     */
    AudioCacheController.StatusListener statusListener;
    CacheDeleteCallback deleteCallback;
    /**
     * A ConcurrentHashMap lets merge and writeTo iterate while other threads write. It also
     * rejects null keys, which is why the public methods check the key first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * Creates and stores the record on first use and names its file at once, so later path lookups
     * reuse the same name.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(key);
            items.put(key, item);
        }
        return item;
    }

    /**
     * True when the track's downloaded file is kept.
     */
    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.backedUp;
    }

    /**
     * Marks the track's downloaded file as kept, or not; a file that is no longer kept is deleted.
     */
    public void setCached(String key, boolean cached) {
        if (key == null)
            return;
        CacheItem item = track(key);
        item.backedUp = cached;
        File file = new File(getFilePath(key));
        // Only un-keeping deletes; marking a file as kept never touches storage. The callback is
        // told whether File.delete succeeded.
        if (!cached && file.exists()) {
            boolean deleted = file.delete();
            if (deleteCallback != null)
                deleteCallback.onDeleted(key, file.getPath(), deleted);
        }
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        if (key == null)
            return;
        track(key).state = state;
        // The record is updated before the listener is called, so a listener that reads getState
        // sees the new value.
        if (statusListener != null)
            statusListener.setStatus(key, state);
    }

    /**
     * The track's item, or CacheItem.empty() for an untracked one.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Sets the saved play progress of a tracked track.
     */
    public void setProgress(String key, int progress) {
        CacheItem item = key != null ? items.get(key) : null;
        // Untracked keys are ignored, so saving progress never creates a record.
        if (item != null)
            item.progress = progress;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * Where the downloaded file of a track URI, or of a downloaded file name, lives.
     */
    public String getFilePath(String keyOrFileName) {
        // A tracked URI uses its stored name. An untracked value containing a slash is treated as
        // a URI and gets a derived name. Anything else is taken as a file name, so abc.mp3
        // resolves to AudioCache/abc.mp3. A null argument throws here, because the concurrent map
        // rejects null keys.
        CacheItem item = items.get(keyOrFileName);
        String name = item != null && item.fileName != null ? item.fileName
                : keyOrFileName.contains("/") ? fileNameFor(keyOrFileName) : keyOrFileName;
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The track's downloaded file while it is kept and still on storage, else null.
     */
    public String getKeptFilePath(String key) {
        String path = isCached(key) ? getFilePath(key) : null;
        // Both checks matter: if a kept record's file is gone from storage, this still returns
        // null and AudioService streams instead.
        return path != null && new File(path).exists() ? path : null;
    }

    /**
     * Where the track's download is written until it is complete.
     */
    public String getPartialPath(String key) {
        return getFilePath(key) + ".part";
    }

    public void setPartialPath(String key, String path) {
        if (key != null)
            track(key).partialPath = path;
    }

    /**
     * The URI's last path segment, made safe as a file name, after a hash of the whole URI so
     * that two URIs ending alike get two files.
     */
    private static String fileNameFor(String key) {
        String last = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + last;
    }

    /**
     * Takes in the other map's items. Where both track a URI, the other's item wins unless only
     * this one keeps a downloaded file.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            // For each key, this map's record is replaced when it is absent, when it keeps no
            // file, or when the incoming record also keeps a file. A kept local file is therefore
            // never dropped for an unkept one. The incoming records are shared, not copied.
            if (mine == null || !mine.backedUp || entry.getValue().backedUp)
                items.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Writes the items as JSON text.
     */
    void writeTo(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("state", item.state.name());
                // A null fileName or partialPath makes JSONObject.put leave the key out;
                // readFrom's optString calls cope with that.
                value.put("fileName", item.fileName);
                value.put("backedUp", item.backedUp);
                value.put("progress", item.progress);
                value.put("partialPath", item.partialPath);
                json.put(entry.getKey(), value);
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map that writeTo wrote.
     */
    static AudioCacheMap readFrom(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads the whole stream into memory first, because JSONObject parses from the complete
        // text.
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                // An unknown state name makes valueOf throw IllegalArgumentException. Like a
                // missing required field, it becomes the IOException below.
                item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                item.fileName = value.optString("fileName", null);
                item.backedUp = value.getBoolean("backedUp");
                item.progress = value.getInt("progress");
                item.partialPath = value.optString("partialPath", null);
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not an audio cache file", e);
        }
        return map;
    }
}
