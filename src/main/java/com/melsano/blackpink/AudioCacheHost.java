package com.melsano.blackpink;

/**
 * Implemented by the service that owns the audio cache map. Its listener hears every status
 * change of a cache entry.
 */
public interface AudioCacheHost {
    /**
     * Called for every status change, and also when setStatus creates an entry.
     */
    interface StatusListener {
        /**
         * key is the source URL of the entry whose status changed.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
