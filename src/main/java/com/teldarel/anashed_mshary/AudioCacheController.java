/*
 * Declares the listener through which a tracked file's cache state changes are reported.
 */
package com.teldarel.anashed_mshary;

/**
 * A keeper of downloaded audio, such as AudioCacheService.
 */
public interface AudioCacheController {
    /**
     * Told of every change of a cached track's state.
     */
    interface StatusListener {
        void setStatus(String file, CacheItem.CacheState state);
    }
}
