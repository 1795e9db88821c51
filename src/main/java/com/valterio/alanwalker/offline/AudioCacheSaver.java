/*
 * Persists a registered map away from the main thread. onStartCommand first moves the service to
 * the foreground, and then the IntentService worker looks up the map by file name, saves it with
 * AudioCacheMap.save and broadcasts the outcome locally. onDestroy removes the foreground
 * notification once the queued intents are done.
 */
package com.valterio.alanwalker.offline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME with AudioCacheService to that file, and reports
 * SAVED, CANCELLED (nothing registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The service starts this with startForegroundService, so each start shows the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From Android O on, a service started with startForegroundService must call
        // startForeground soon after starting, so this happens before the intent is queued.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
        // Null when no map is registered under the name, which gives CANCELLED without touching
        // the file.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        // The result word forms the end of the action, and only FILENAME goes back with it.
        Intent resultIntent = new Intent("com.example.alanwalker.offline.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the channel that
     * AudioCacheService creates. AudioCacheUpdater uses it too.
     */
    static void showForeground(Service service) {
        // Below O no notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This resource id serves as the notification id, so the saver and the updater share
            // one notification.
            service.startForeground(R.id.audio_cache_save_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.ic_menu_save)
                            .setOnlyAlertOnce(true)
                            .setShowWhen(false)
                            .build());
        }
    }
}
