/*
 * A mutable per-track record whose public volatile fields other classes read and write directly.
 * empty() hands out one shared instance for tracks that have no record.
 */
package com.teldarel.anashed_mshary;

/**
 * What the audio cache knows of one track: its download or play state, the name of its
 * downloaded file, whether that file is kept, and the saved play progress.
 */
public class CacheItem {
    public enum CacheState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, NONE, PLAYING, STREAMING, PAUSED, STOPPED}

    /**
     * One instance is shared by every empty() caller, so writing to its fields changes it for all
     * of them.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public volatile CacheState state = CacheState.NONE;
    public volatile String fileName;
    /**
     * True while the downloaded file is kept on storage.
     */
    public volatile boolean backedUp;
    volatile int progress;
    volatile String partialPath;

    /**
     * The item of an untracked track.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
