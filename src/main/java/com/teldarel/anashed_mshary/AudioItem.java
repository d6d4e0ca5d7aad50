/*
 * Holds one playlist track's URI, texts and type, and works out from the URI how the track can be
 * used. It is shareable and downloadable only for http or https, and counts as an asset when it
 * has no colon. Items travel as Parcels: writeToParcel writes seven fields in a fixed order and
 * createFromParcel reads them back in the same order. Equality compares every field, while the
 * hash uses only uri, which stays consistent because equal items have equal uris.
 */
package com.teldarel.anashed_mshary;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. A uri without a scheme names a bundled asset; an http or https uri
 * names a file or a live stream on a server.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of track, as written in R.array.Audio467243_track_types: "audio" or "live".
     */
    public enum Type {
        AUDIO,
        LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Type from(String name) {
            // Any value other than live, in any letter case and including null, becomes AUDIO.
            return "live".equalsIgnoreCase(name) ? LIVE : AUDIO;
        }
    }

    /**
     * One instance, shared by every call to empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.AUDIO);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * The item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    private boolean isWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A web address can be passed on to others; a bundled asset cannot.
     */
    public boolean isShareable() {
        return isWebUri();
    }

    public boolean isDownloadable() {
        // A live stream at a web address is shareable but not downloadable.
        return isWebUri() && !type.isLiveStream();
    }

    public boolean isAsset() {
        // A scheme needs a colon, so track.mp3 and songs/track.mp3 count as assets while http: or
        // content: URIs do not. Null and empty never count.
        return uri != null && !uri.isEmpty() && !uri.contains(":");
    }

    /**
     * Where a bundled track lies in the assets: in folder, or at the root for null or "".
     */
    public String getAssetPath(String folder) {
        // Folder music and uri a.mp3 give music/a.mp3. No slash is trimmed, so a folder that ends
        // in one gives a double slash.
        return folder != null && !folder.isEmpty() ? folder + "/" + uri : uri;
    }

    /**
     * True when both are null or they are equal items.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        return EqualsHelper.areEqual(a, b);
    }

    /**
     * The uri without surrounding blanks or a trailing slash, for comparing; "" for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String result = uri.trim();
        while (result.endsWith("/"))
            result = result.substring(0, result.length() - 1);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return EqualsHelper.areEqual(uri, other.uri) && EqualsHelper.areEqual(title, other.title)
                && EqualsHelper.areEqual(description, other.description) && EqualsHelper.areEqual(album, other.album)
                && EqualsHelper.areEqual(artist, other.artist) && EqualsHelper.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title and description are read
            // in the order writeToParcel wrote them. type is restored after the remaining strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
