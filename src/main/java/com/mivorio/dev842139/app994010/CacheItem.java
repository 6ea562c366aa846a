/*
 * A mutable cache entry holding a track's download flag, state, file name and size.
 */
package com.mivorio.dev842139.app994010;

/**
 * One entry of an AudioCacheMap: the cached copy of a track.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** File name inside the cache directory; AudioCacheMap.getItemPath gives the full path. */
    public String fileName = "";
    public int size;

    public static CacheItem empty() {
        // Returns a new object on each call, unlike the shared AudioItem.empty().
        return new CacheItem();
    }

    /**
     * A field-by-field copy, so changing the copy leaves the map's entry alone.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.fileName = fileName;
        item.size = size;
        return item;
    }
}
