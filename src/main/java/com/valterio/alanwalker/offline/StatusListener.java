/*
 * Callback for cache entry changes, keyed by each entry's string key.
 */
package com.valterio.alanwalker.offline;

/**
 * Told by an AudioCacheMap whenever an entry changes, with the entry's key and current status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
