/*
 * Declares only the listener through which the cache state of a track, identified by a string key,
 * is reported.
 */
package com.mivorio.dev842139.app994010;

/**
 * Holds the cache state of the tracks in a list (implemented by AudioCacheService).
 */
public interface TrackListHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
