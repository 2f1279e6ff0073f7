package com.mivorio.dev130378.app326599;

/**
 * Implemented by the service that owns the audio cache; an AudioCacheMap reports its changes
 * through a StatusCallback.
 */
public interface PendingTask {

    interface StatusCallback {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
