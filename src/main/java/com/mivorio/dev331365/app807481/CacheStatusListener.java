/*
 * Declares the callback through which a cache reports each file's new state.
 */
package com.mivorio.dev331365.app807481;

/**
 * Follows the status changes of a cache's items.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String file, CacheItem.CacheState state);
    }
}
