/*
 * Holds a playlist's items, current position and modes, and walks them in play order. next and
 * previous read a fresh index list, or shuffleOrder while shuffling, and move position along it.
 * PlaylistBuilder turns parallel resource arrays into a Playlist, checking its volatile state
 * between steps so that another thread can cancel it. PlaylistFile converts a Playlist to and from
 * JSON text in app file storage with its own cancellable state, and the public constructor copies
 * the loaded playlist out of a file.
 */
package com.teldarel.anashed_mshary;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current track, the shuffle and repeat modes, and the
 * player's state for the current track.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * AUTOMATIC: the playlist's items are built from its tracks whenever it is expanded.
     */
    public enum ExpansionMode {AUTOMATIC}

    /**
     * Why the player moves on: the user asked, the track ended, or the track failed to play.
     */
    public enum AdvanceReason {MANUAL, END_OF_TRACK, ERROR}

    public String id;
    public String name;
    /**
     * The assets folder that relative track uris are read from; null or "" for the assets root.
     */
    public String folder;
    /**
     * The tracks the playlist was expanded from; items holds what is played.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Play order while shuffling: item indexes, each once.
     */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public int timesPlayed;
    /**
     * Index of the current item, -1 for none.
     */
    public int position = -1;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private Playlist() {
    }

    /**
     * The playlist that a PlaylistFile has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // The file must already hold a playlist, from load or from its constructor, or this read
        // throws NullPointerException. The lists are assigned, not copied, so this playlist and
        // the file's share tracks, items and shuffleOrder.
        Playlist p = file.playlist;
        id = p.id;
        name = p.name;
        folder = p.folder;
        tracks = p.tracks;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        expansionMode = p.expansionMode;
        timesPlayed = p.timesPlayed;
        position = p.position;
        playerState = p.playerState;
    }

    /**
     * Whether this app's playlists are loaded, expanded from the resources and saved by the
     * playlist manager rather than built in place.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null items list counts as empty, so every index is then invalid.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        // A stale position outside the items, say 5 with 3 items, reads as -1.
        return isValidIndex(position) ? position : -1;
    }

    public void setCurrentIndex(int index) {
        // Anything out of range, including any index into an empty list, clears the current track
        // to -1.
        position = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(position);
    }

    public boolean isCurrent(int index) {
        // Rejects -1 first so that no row counts as current when there is no current item.
        return index != -1 && index == getCurrentIndex();
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * True when other is the same playlist, perhaps another copy of it: it has the same id.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist without an id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order of all items.
     */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        // Uses Collections.shuffle with its default random source, so each call gives a new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * The item indexes in play order: shuffleOrder while shuffling, else the list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left over from a different item count (say 3 entries for 4
            // items), is rebuilt before use, so play order always covers every item once.
            if (shuffleOrder == null || shuffleOrder.size() != size())
                shuffle();
            return shuffleOrder;
        }
        // Sequential order is built fresh on every call, so it always matches the current size.
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next item in play order and returns its index. A track that ended is played
     * again under ONE_TRACK. After the last item, ALL_TRACKS and a failed track go round to the
     * first; otherwise nothing moves and -1 is returned.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0)
            return -1;
        // Only a natural end repeats under ONE_TRACK; a MANUAL or ERROR advance moves on as usual.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1)
            return position;
        List<Integer> order = playOrder();
        // indexOf gives -1 when no item is current, so step 0 starts at the first item in play
        // order. In shuffle order [2, 0, 1] with position 0, step is 2 and the next item is 1.
        int step = order.indexOf(position) + 1;
        if (step >= order.size()) {
            // With 3 sequential items at position 2 and repeat OFF, a finished track returns -1
            // and keeps position 2, while an ERROR goes round to item 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.ERROR)
                return -1;
            step = 0;
        }
        position = order.get(step);
        return position;
    }

    /**
     * Moves to the previous item in play order and returns its index. Before the first item,
     * ALL_TRACKS goes round to the last; otherwise nothing moves and -1 is returned.
     */
    public int previous() {
        if (size() == 0)
            return -1;
        List<Integer> order = playOrder();
        // With no current item, indexOf gives -1, step is -2, and the guard below returns -1.
        int step = order.indexOf(position) - 1;
        if (step < 0) {
            // With 3 items at position 0 under ALL_TRACKS, step -1 wraps to item 2; ONE_TRACK and
            // OFF stop at the first item.
            if (repeatMode != RepeatMode.ALL_TRACKS || getCurrentIndex() == -1)
                return -1;
            step = order.size() - 1;
        }
        position = order.get(step);
        return position;
    }

    /**
     * Builds a playlist from track arrays, as the screen and the playlist manager do when they
     * expand a playlist from the resources.
     */
    public static class PlaylistBuilder {
        public enum Source {RESOURCES}

        public enum ExpandState {PENDING, EXPANDING, EXPANDED, CANCELLED}

        public String id;
        public String name;
        public Source source;
        public List<AudioItem> tracks = new ArrayList<>();
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int position = -1;
        public String ownerClassName;
        /**
         * Volatile so that build sees, between tracks, a cancel made from another thread.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        /**
         * A builder for a playlist named after the app.
         */
        public PlaylistBuilder(Context context) {
            // The id stays null, so such playlists never match in isSameAs.
            name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Replaces the tracks with those of the arrays, which run in step.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = new ArrayList<>();
            return addTracks(files, titles, descriptions, types);
        }

        /**
         * Adds the tracks of the arrays, which run in step, after those already there. The
         * list is a new one, so a list taken from another playlist is left as it was.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A null track list is treated as empty.
            ArrayList<AudioItem> all = tracks != null ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            // files sets the count. A title, description or type missing from a shorter array
            // becomes null, so with 3 files and 2 titles the third track has no title; extra
            // entries in the other arrays are ignored.
            for (int i = 0; i < files.length; i++) {
                all.add(new AudioItem(files[i], i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.Type.from(i < types.length ? types[i] : null)));
            }
            tracks = all;
            return this;
        }

        /**
         * The playlist, with one item for each track; null when the builder was cancelled.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = ExpandState.EXPANDING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The list is copied, so tracks added to the builder later leave the playlist alone.
            // items holds the same AudioItem objects as tracks.
            playlist.tracks = new ArrayList<>(tracks);
            for (AudioItem track : playlist.tracks) {
                if (isCancelled())
                    return null;
                playlist.items.add(track);
            }
            playlist.expansionMode = expansionMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Set after the items are added, because against an empty list any position would
            // become -1.
            playlist.setCurrentIndex(position);
            // Shuffled after the items too, so the order covers all of them.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            // A cancel during the last steps still discards the result.
            if (isCancelled())
                return null;
            state = ExpandState.EXPANDED;
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * A playlist stored in an app file as JSON text, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileState {LOADING, SAVING, SAVED, FAILED, CANCELLED}

        /**
         * load sets LOADING when it starts, so a cancel counts only once loading has begun; from
         * then on load leaves CANCELLED in place.
         */
        public volatile FileState state;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Stays null after the no-argument constructor until load succeeds; writeTo and the
         * Playlist constructor need it set.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the named app file. Throws FileNotFoundException when there is none, and
         * IOException when it can't be read or holds no playlist.
         */
        public void load(Context context, String name) throws IOException {
            state = FileState.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reading stops at the next buffer once the load is cancelled, and the method then
                // returns with playlist and timestamp untouched.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                if (isCancelled())
                    return;
                // Decoded as UTF-8, matching writeTo.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // A cancel during parsing keeps the CANCELLED state even though playlist has
                // already been replaced.
                if (!isCancelled())
                    state = FileState.SAVED;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                if (!isCancelled())
                    state = FileState.FAILED;
                // IOExceptions, FileNotFoundException included, pass through unchanged. Parse
                // failures are wrapped so that callers only need to catch IOException.
                if (e instanceof IOException)
                    throw (IOException) e;
                throw new IOException("Not a playlist: " + name, e);
            }
        }

        /**
         * Writes the playlist as JSON text, stamped with the time now.
         */
        public void writeTo(DataOutputStream out) throws IOException {
            // The stamp is taken before writing and is kept even when the write fails.
            timestamp = System.currentTimeMillis();
            try {
                // Writes bytes only; the caller flushes and closes out.
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            // put with a null value stores no key, so a null id, name or folder is left out and
            // read back as null by optString.
            json.put("timestamp", timestamp);
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("expansionMode", p.expansionMode.name());
            json.put("timesPlayed", p.timesPlayed);
            // position is saved as it is, even when out of range; Playlist's accessors treat such
            // a value as -1.
            json.put("position", p.position);
            json.put("playerState", p.playerState.name());
            json.put("tracks", itemsToJson(p.tracks));
            json.put("items", itemsToJson(p.items));
            // Written only when set. A missing order loads as null and is rebuilt on its first
            // shuffled use.
            if (p.shuffleOrder != null)
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            return json;
        }

        private static JSONArray itemsToJson(List<AudioItem> items) throws JSONException {
            JSONArray array = new JSONArray();
            // A null list is saved as an empty array and so loads back as an empty list.
            if (items != null) {
                for (AudioItem item : items) {
                    JSONObject json = new JSONObject();
                    json.put("uri", item.uri);
                    json.put("title", item.title);
                    json.put("description", item.description);
                    json.put("album", item.album);
                    json.put("artist", item.artist);
                    json.put("year", item.year);
                    json.put("type", item.type.name());
                    array.put(json);
                }
            }
            return array;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
            p.timesPlayed = json.getInt("timesPlayed");
            p.position = json.getInt("position");
            p.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
            p.tracks = itemsFromJson(json.getJSONArray("tracks"));
            p.items = itemsFromJson(json.getJSONArray("items"));
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++)
                    p.shuffleOrder.add(order.getInt(i));
            }
            return p;
        }

        private static List<AudioItem> itemsFromJson(JSONArray array) throws JSONException {
            ArrayList<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // type is required: a missing key throws JSONException, an unknown name throws
                // IllegalArgumentException, and either one fails the whole load.
                AudioItem item = new AudioItem(json.optString("uri", null), json.optString("title", null),
                        json.optString("description", null), AudioItem.Type.valueOf(json.getString("type")));
                item.album = json.optString("album", null);
                item.artist = json.optString("artist", null);
                item.year = json.optString("year", null);
                items.add(item);
            }
            return items;
        }
    }
}
