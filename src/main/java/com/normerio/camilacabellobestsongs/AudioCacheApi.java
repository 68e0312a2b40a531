/*
 * Declares the callback through which cache maps announce status changes; the interface itself
 * declares no methods.
 */
package com.normerio.camilacabellobestsongs;

/**
 * The audio cache as its clients see it. AudioCacheService implements it; the screens hold
 * references of this type.
 */
public interface AudioCacheApi {

    /**
     * Told each time an item's cache status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
