/*
 * doInBackground creates a MediaMetadataRetriever, lets the subclass point it at the first
 * parameter, reads four tag keys into a TagsResult and always releases the retriever. Any
 * exception from setSource or extraction yields null, which TrackInfoTask hands to its RespondTo.
 */
package com.teldarel.anashed_mshary;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's tags with MediaMetadataRetriever. The result is a TagsResult, or null when the
 * track can't be read.
 */
public abstract class TagsInfoTask<P> extends TrackInfoTask<P> {
    /**
     * Each field is null when the track carries no such tag, since extractMetadata returns null
     * for a missing key.
     */
    public static class TagsResult {
        public String title;
        public String artist;
        public String album;
        public String year;
    }

    protected TagsInfoTask(RespondTo respondTo) {
        super(respondTo);
    }

    /**
     * Points the retriever at the track.
     */
    protected abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    protected Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is used; further ones are ignored.
            setSource(retriever, sources[0]);
            TagsResult tags = new TagsResult();
            tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return tags;
        } catch (Exception e) {
            return null;
        } finally {
            // release can itself throw. Swallowing that keeps the tags or null already chosen from
            // being replaced by an exception.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
