/*
 * Tracks download state per URI (file name, path, status, cached flag, progress) in an
 * access-ordered LinkedHashMap capped at maxSize, and persists it as a JSON array. Getters and
 * setters work under the instance lock. Setters create missing entries and, except setPath, notify
 * the StatusListener. Any read that touches an entry also makes it the most recent one. save and
 * load share a lock on the class, so a write and a read of a file never interleave. mergeFrom
 * copies between two maps without holding both locks at once.
 */
package com.valterio.alanwalker.offline;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.valterio.alanwalker.offline.CacheItem.CacheStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries keyed by track URI, least recently used first. Past the maximum size the oldest
 * entry is dropped and its file deleted. Methods are synchronized because the service, the
 * screens' sync task and the saver and updater threads all use the maps.
 */
public class AudioCacheMap {

    /**
     * Called only for evicted entries whose file exists on disk, with the result of deleting it.
     * Entries without a file are dropped without a call.
     */
    public interface RemovalListener {
        void onRemoved(String key, String path, boolean deleted);
    }

    // Size 0, so nothing is ever kept in it.
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    /**
     * Folder of the downloaded files, set by init. Static because the service builds its map
     * before it has a Context.
     */
    private static File baseDir;

    /**
     * Receives the key and current status after setStatus, setFlag, setProgress and
     * setProgressStatus. setPath does not notify.
     */
    public StatusListener listener;
    public RemovalListener removalListener;

    /**
     * When a put makes size() exceed this, the oldest entry is evicted. With 0, as in EMPTY_CACHE,
     * every insert is evicted at once.
     */
    private final int maxSize;

    /**
     * accessOrder true means get and put move the key to the tail, so the head is the least
     * recently used entry. Even isCached and getStatus reorder the map.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // With maxSize 2, a third key makes size 3, so the head entry is removed.
            if (size() <= maxSize)
                return false;
            String path = eldest.getValue().path;
            // An empty path or a file that is already gone skips both the delete and the listener,
            // but the entry is still dropped.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                boolean deleted = new File(path).delete();
                if (removalListener != null)
                    removalListener.onRemoved(eldest.getKey(), path, deleted);
            }
            return true;
        }
    };

    public AudioCacheMap(int size, RemovalListener removalListener) {
        this.maxSize = size;
        this.removalListener = removalListener;
    }

    /**
     * Sets the cache folder to "audio_cache" in the app's files folder. Called once before any
     * download.
     */
    public static void init(Context context) {
        // Uses the application context's files folder, so the path is the same whichever component
        // calls init.
        baseDir = new File(context.getApplicationContext().getFilesDir(), "audio_cache");
    }

    /**
     * Empty until init has run.
     */
    public String getCacheDir() {
        return baseDir != null ? baseDir.getPath() : "";
    }

    /**
     * The path a download of key is written to: a name made from the URI, keeping its extension.
     */
    public String getTempPath(String key) {
        // nameUUIDFromBytes gives a name-based UUID, so the same URI always maps to the same file
        // name. getBytes uses the platform charset.
        String name = UUID.nameUUIDFromBytes(key.getBytes()).toString();
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // A null or empty extension leaves the bare UUID as the name, for example "<uuid>" instead
        // of "<uuid>.mp3".
        if (extension != null && extension.length() > 0)
            name = name + "." + extension;
        // The folder is the one init set.
        return new File(getCacheDir(), name).getPath();
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an untracked key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Untracked keys get a fresh empty item rather than null.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized String getName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * An untracked key is read as a file name in the cache folder, which is how the screens look
     * up CacheItem.fileName.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // For example, an untracked key "abc.mp3" gives "<cache dir>/abc.mp3".
        return item != null ? item.path : new File(getCacheDir(), key).getPath();
    }

    public synchronized CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    // The setters add the key when it is not tracked yet.

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        // fileName is derived from the path, so "/x/audio_cache/u.mp3" gives "u.mp3".
        item.fileName = new File(path).getName();
    }

    public synchronized void setStatus(String key, CacheStatus status) {
        CacheItem item = obtain(key);
        item.status = status;
        // The listener runs while this map's lock is held.
        notifyChanged(key, item);
    }

    public synchronized void setFlag(String key, boolean cached) {
        CacheItem item = obtain(key);
        item.cached = cached;
        notifyChanged(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = obtain(key);
        item.progress = progress;
        notifyChanged(key, item);
    }

    public synchronized void setProgressStatus(String key, int progress, CacheStatus status) {
        CacheItem item = obtain(key);
        item.progress = progress;
        item.status = status;
        notifyChanged(key, item);
    }

    /**
     * Copies the other map's entries into this one. For a key both hold, this map's entry stays
     * only when it has a cached file and the other's has not.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under only the other map's lock and then applied under only this one,
        // so the two locks are never nested, even when two maps merge into each other.
        Map<String, CacheItem> entries = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                entries.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem theirs = entry.getValue();
                // Cases: if this map lacks the key, theirs is taken; if theirs is cached, theirs
                // is taken; if neither is cached, theirs is taken; if this map's entry is cached
                // and theirs is not, this map's entry stays. Each put moves the key to the tail
                // and may evict the oldest entry.
                if (mine == null || theirs.cached || !mine.cached)
                    items.put(entry.getKey(), theirs);
            }
        }
    }

    /**
     * Writes the map as JSON to fileName in the app's files folder.
     */
    public void save(Context context, String fileName) throws IOException, JSONException {
        // The JSON is built under the instance lock first and the file is written under the class
        // lock, so a save never holds both locks.
        String json = toJson();
        synchronized (AudioCacheMap.class) {
            // MODE_PRIVATE replaces any earlier contents of the file.
            Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
            try {
                writer.write(json);
            } finally {
                writer.close();
            }
        }
    }

    /**
     * Reads a map written by save. Throws FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String fileName) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        synchronized (AudioCacheMap.class) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
            try {
                String line;
                // readLine drops line breaks, which the JSON parser does not need.
                while ((line = reader.readLine()) != null)
                    text.append(line);
            } finally {
                reader.close();
            }
        }
        // The new map is sized by the service's default and not by the map that was saved. Entries
        // beyond that size are evicted as the loop puts them in.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = new JSONArray(text.toString());
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.optString("fileName");
            item.path = object.optString("path");
            // A missing status reads as NONE, while an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.status = CacheStatus.valueOf(object.optString("status", CacheStatus.NONE.name()));
            item.cached = object.optBoolean("cached");
            item.progress = object.optInt("progress");
            // "key" is required, and getString throws JSONException without it, while the other
            // fields fall back to defaults.
            cache.items.put(object.getString("key"), item);
        }
        return cache;
    }

    // Oldest entry first, so a loaded map keeps the same order.
    private synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Iterating does not count as access, so the order is the least recently used first.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("key", entry.getKey());
            object.put("fileName", item.fileName);
            object.put("path", item.path);
            object.put("status", item.status.name());
            object.put("cached", item.cached);
            object.put("progress", item.progress);
            array.put(object);
        }
        return array.toString();
    }

    /**
     * Callers already hold the lock. A new item starts with CacheItem's defaults, and inserting it
     * may evict the oldest entry.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyChanged(String key, CacheItem item) {
        if (listener != null)
            listener.onStatusChanged(key, item.status);
    }
}
