/*
 * Holds the per-track cache state: file name, path, status, a cached flag and a playback position.
 */
package com.valterio.alanwalker.offline;

/**
 * One entry of an AudioCacheMap: the cached file of a track and the state shown for it.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    // Name of the file inside the cache folder; empty until a path is set.
    public String fileName = "";
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    // True once the file is downloaded and present.
    public boolean cached;
    // Playback position kept for the track.
    public int progress;

    /**
     * The item reported for an untracked URI.
     */
    public static CacheItem empty() {
        // A new item: status NONE, not cached, progress 0, and empty file name and path.
        return new CacheItem();
    }

    /**
     * Copies every field one by one; the strings are shared, which is harmless because Java
     * strings cannot change.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.path = path;
        item.status = status;
        item.cached = cached;
        item.progress = progress;
        return item;
    }
}
