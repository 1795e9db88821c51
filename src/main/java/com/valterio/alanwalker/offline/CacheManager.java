package com.valterio.alanwalker.offline;

/**
 * Marks the service that owns the audio cache. Its callers use AudioCacheService directly, so
 * the interface declares nothing.
 */
public interface CacheManager {
}
