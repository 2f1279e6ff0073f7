package com.mivorio.dev130378.app326599;

/**
 * One entry of an AudioCacheMap, keyed there by the track's URI. The map hands out copies, so an
 * item read from it keeps its values when the map changes afterwards.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    // Absolute path of the cached file, "" when there is none.
    public String filePath = "";
    // Set once the file is downloaded and kept in the cache.
    public boolean pinned;
    public CacheState state = CacheState.NONE;
    // Playback position in milliseconds to resume from.
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
