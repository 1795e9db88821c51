/*
 * Handles only SET_DOWNLOADED intents, on the IntentService worker thread. It takes the map
 * registered for the file name, or loads it from disk. It then records the key as cached and
 * DOWNLOADED at PATH, saves the file, and broadcasts the outcome locally. Like AudioCacheSaver, it
 * enters the foreground in onStartCommand and leaves it in onDestroy.
 */
package com.valterio.alanwalker.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.valterio.alanwalker.offline.CacheItem.CacheStatus;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the stored map of a file that is not the active one: the
 * registered map for AUDIO_CACHE_FILENAME if there is one, else the map read from that file.
 * Reports SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions and a null intent are dropped without any broadcast.
        if (intent == null || !"com.example.alanwalker.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.alanwalker.offline.extra.KEY");
        String path = intent.getStringExtra("com.example.alanwalker.offline.extra.PATH");

        // The action is set only once success or failure is known, and KEY is carried in both
        // cases.
        Intent resultIntent = new Intent();
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.alanwalker.offline.extra.KEY", key);
        try {
            // A registered map is changed in place, so its other users see the download as well.
            AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // Nothing stored yet: the file starts with this entry.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // setPath creates the entry if needed, and setFlag and setStatus then each notify the
            // map's listener.
            cache.setPath(key, path);
            cache.setFlag(key, true);
            cache.setStatus(key, CacheStatus.DOWNLOADED);
            // The whole map is written, not only this entry.
            cache.save(this, fileName);

            resultIntent.setAction("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.example.alanwalker.offline.extra.PATH", path);
            resultIntent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.example.alanwalker.offline.extra.AUTOPLAY", false));
            // The PendingIntent is passed on unchanged for the receiver to use, and it may be
            // null.
            PendingIntent callback = intent.getParcelableExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT");
            resultIntent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT", callback);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            resultIntent.setAction("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
