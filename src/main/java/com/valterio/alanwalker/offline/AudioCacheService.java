/*
 * An Android service that keeps a map from remote audio URIs to cached local files. It starts
 * worker services to download a file, to save or load that map on disk, or to record a finished
 * download in another saved map. Requests arrive as intent actions in onStartCommand or as direct
 * calls through the binder. Four inner receivers, registered in onCreate, take the workers' local
 * broadcasts, update item state in the active AudioCacheMap and send AudioCache events. The active
 * map belongs to currentFileName, and a static registry lets workers find a map by file name. A
 * download counter and a set of pending URIs decide when the service leaves the foreground and
 * saves unsaved changes.
 */
package com.valterio.alanwalker.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.valterio.alanwalker.offline.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one map, held in cache, is active at a time. The saving and loading names below let the
 * service drop a second save or load request for a file whose job is already running.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Static registry shared by every instance and by the worker services, keyed by file name.
     * registerCache creates it on first use; an entry is dropped by registering null or by the
     * merge handling in the loader receiver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file the active map belongs to; empty means no file chosen yet. It is the
     * fallback name for save and load actions, and each download is tagged with it so receivers
     * can tell whether a result belongs to the active map.
     */
    private String currentFileName = "";
    /**
     * File whose save is running; empty when none. startSaver skips a request for this same name,
     * and the saver receiver clears it on any outcome. onCreate sets it to empty before the first
     * save.
     */
    private String savingFileName;
    /**
     * File whose load is running; empty when none. startLoader skips the same name again until the
     * loader receiver clears it on LOADED, CANCELLED or an error.
     */
    private String loadingFileName;
    /**
     * When non-empty, the saver receiver starts a load for this name after the running save ends,
     * whether it is saved, cancelled or failed. startLoader clears it when it starts that same
     * name.
     */
    private String queuedFileName = "";
    private NotificationManager notificationManager;
    /**
     * Built once by getDownloadNotification and then changed in place, so each progress update
     * edits the same builder and notification.
     */
    private NotificationCompat.Builder downloadNotification;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Time of the last status change or load. hasUnsavedChanges compares it with lastSaveTime: a
     * change at 5000 after a save at 4000 means a save is still owed.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED broadcast arrives for savingFileName, not when the save starts.
     */
    private long lastSaveTime;
    /**
     * One count per foreground notification shown by downloadFile. finishActive takes one off and,
     * at zero, leaves the foreground and saves.
     */
    private int activeDownloads;
    /**
     * URIs whose download is in progress, or null when there are none. downloadFile returns early
     * for a URI already in here, and receivers call finishActive for a finished URI only if it was
     * in here.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second listener that gets each status change after the broadcast is sent; skipped
     * while null.
     */
    private StatusListener statusListener;

    /**
     * File Removal Listener implementation
     */
    private AudioCacheMap.RemovalListener fileRemovalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built when the service object is constructed, before onCreate, with the size from
     * getDefaultCacheSize. onCreate replaces it only when it is null or the shared EMPTY_CACHE.
     */
    private AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileRemovalListener);

    // Local broadcast manager for service events
    LocalBroadcastManager localBroadcast;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers get this context before any download check or map work below needs them.
        NetworkChecker.init(this);
        AudioCacheMap.init(this);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // A new map is made only when the construction-time one is missing or is the shared empty
        // placeholder, so a map that already holds entries is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE)
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileRemovalListener);

        // From here on, each status change in the active map goes through cacheStatusListener and
        // is broadcast.
        cache.listener = cacheStatusListener;

        // Each receiver is registered once, guarded by its null field. onDestroy unregisters it
        // and sets the field back to null. The action names must match what FileDownloader sends,
        // and the DEFAULT category matches the category the senders add.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alanwalker.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.alanwalker.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.alanwalker.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.alanwalker.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.alanwalker.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alanwalker.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.alanwalker.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.alanwalker.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starting empty means the first save request for any file name is not skipped as
                // a duplicate.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alanwalker.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.alanwalker.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.alanwalker.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.alanwalker.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starting empty means the first load request for any file name is not skipped as
                // a duplicate.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Implement Listener for Status Change
     * Send status via local broadcast
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as its enum name, so a receiver rebuilds it with
            // CacheStatus.valueOf.
            intent.putExtra("com.example.alanwalker.offline.extra.STATUS", status.name());
            intent.putExtra("com.example.alanwalker.offline.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY below means the system does not restart the service with a null intent
        // after a kill. The intent must come from a caller and carry one of the actions compared
        // here.
        String action = intent.getAction();
        if (action.equals("com.example.alanwalker.offline.AudioCache.action.START")) {

        } else if (action.equals("com.example.alanwalker.offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
            // With no file name given, the current file is saved. If that is also empty, the name
            // stays null or empty and startSaver does nothing.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED set, a save starts only when a change came after the last
            // confirmed save. Without it, the save always runs.
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.alanwalker.offline.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                requestSave(fileName);
            }
        } else if (action.equals("com.example.alanwalker.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
            // Same fallback as for saving; startLoader ignores an empty name and a name already
            // being loaded.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            startLoader(fileName);
        } else if (action.equals("com.example.alanwalker.offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.alanwalker.offline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.alanwalker.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.alanwalker.offline.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.alanwalker.offline.extra.AUTOPLAY", false);
            // The download runs the caller's PendingIntent when it finishes, if AUTOPLAY is set.
            PendingIntent callback = intent.getParcelableExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoPlay, callback);
        } else if (action.equals("com.example.alanwalker.offline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.alanwalker.offline.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // A killed service is not restarted; callers resend their actions.
        return START_NOT_STICKY;
    }

    /**
     * Every call counts as one active download, even though startForeground always uses the same
     * id. So one notification stands for all running downloads, and each call must be matched by
     * one finishActive.
     */
    private void showForegroundNotification(Notification notification) {
        this.activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves the active map under currentFileName when changes are pending. An empty current name
     * makes startSaver a no-op.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private void requestSave(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered under the name before the saver starts, because the saver intent
     * carries only the file name and the saver has to find the map through getRegisteredCache. A
     * name that is already being saved is skipped. On API 26 and later, startForegroundService
     * requires the saver to call startForeground soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(this.savingFileName)) {
                Intent saver = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);
                saver.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
                this.savingFileName = fileName;
                ContextCompat.startForegroundService(this, saver);
            }
        }
    }

    /**
     * The loader gets only the file name and reports back through AudioCacheLoaderReceiver.
     * loadingFileName blocks a second load of the same name until that receiver clears it.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(loader);
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Ignores a null or empty name. A null map removes the entry, since ConcurrentHashMap accepts
     * neither null keys nor null values.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null when no map was ever registered, the name is null or empty, or nothing is
     * stored under the name.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        AudioCacheMap cache = null;
        if(fileName != null && fileName.length() > 0) {
            if (cacheMaps != null)
                cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Asks the loader to read another saved file so its entries can be merged into the active map.
     * The result is handled in the MERGE_AND_DELETE branch of the loader receiver. Names marked
     * not found in preferences and the current name are skipped. fileName must not be null.
     */
    public final void mergeAndDelete(String fileName) {
        if(fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
            intent.putExtra("com.example.alanwalker.offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Registers the active map again before saving, so the saver picks up this map object even if
     * the registry entry under that name was replaced or removed.
     */
    private void resaveCurrent() {
        registerCache(currentFileName, cache);
        requestSave(this.currentFileName);
    }

    /**
     * When nothing is registered under the name, a fresh empty map becomes active at once and a
     * load starts. When LOADED arrives for that name, the loader receiver calls this again with
     * loadCurrent true, and the map then registered under the name becomes active. It takes in
     * entries from the current map when they are different objects. Listeners are attached again
     * because a registered map may not have them. currentFileName changes last on both paths.
     */
    private void switchCache(String fileName, boolean loadCurrent) {
        AudioCacheMap registeredCache = getRegisteredCache(fileName);
        if(registeredCache == null) {
            this.cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), fileRemovalListener);
            this.cache.listener = cacheStatusListener;
            registerCache(fileName, this.cache);
            startLoader(fileName);
        }
        else {
            registeredCache.removalListener = fileRemovalListener;
            registeredCache.listener = cacheStatusListener;
            if(loadCurrent && this.cache != null && registeredCache != this.cache) {
                registeredCache.mergeFrom(this.cache);
            }
            this.cache = registeredCache;
        }
        currentFileName = fileName;
    }

    /**
     * Choosing the current name again does nothing. With no current name, switching merges, so
     * items tracked before any file was chosen move into the chosen file's map. Otherwise the
     * current map is saved first, then the switch runs without merging. For example, from "a" to
     * "b": "a" is saved, then "b" is loaded into a fresh map. fileName must not be null.
     */
    public final void selectFile(String fileName) {
        if(fileName.length() > 0) {
            if (this.cache != null) {
                if(fileName.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                resaveCurrent();
            }
            switchCache(fileName, false);
        }
    }

    /**
     * Both times start at 0, so a fresh service reports no unsaved changes until a status change
     * or load sets lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The set is created on first use; adding a URI twice keeps one entry.
     */
    private void trackPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe to call with a null URI or when nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void removePending(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // Dropping the empty set lets isPending treat empty and null the same way.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // Leaves the foreground state once no download is active anymore
    private void finishActive() {
        // Two downloads give a count of 2: the first finish leaves 1 and keeps the notification,
        // the second reaches 0. Clamping at 0 keeps an extra call from carrying a negative count
        // into the next download. The save starts before the service leaves the foreground, and
        // stopForeground(true) also removes the notification.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Same result as downloadFile with no overwrite, no autoplay and no callback.
     */
    public final boolean enqueueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Built on first use on the "audio_cache" channel. setOnlyAlertOnce keeps the repeated
     * progress rebuilds from alerting again, and ongoing keeps it from being swiped away.
     * downloadFile resets the content text for each new download.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (downloadNotification == null) {
            downloadNotification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return downloadNotification;
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * download was started. Returns false when there is no active map, the URI is null or empty,
     * or no network is available.
     */
    public final boolean downloadFile(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if(isPending(fromUri))
            return true;

        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists. It is then marked READY and
            // reported as ALREADY_IN_CACHE. A missing file falls through to a new download.
            if(!overwrite && this.cache.isCached(fromUri)) {
                String cachedPath = this.cache.getPath(fromUri);
                if(new File(cachedPath).exists()) {
                    this.cache.setStatus(fromUri, CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, cachedPath);
                    return true;
                }
            }
            // The network is checked before the notification is shown, so the service never enters
            // the foreground for a download that cannot start.
            if (NetworkChecker.isAvailable()) {
                // This increments activeDownloads, so every download started below must later
                // reach finishActive through one of the receivers.
                showForegroundNotification(getDownloadNotification().setContentText("").build());

                final Intent intent;

                // Stays QUEUED until the downloader's DOWNLOADING broadcast arrives.
                this.cache.setStatus(fromUri, CacheStatus.QUEUED);

                // Creates the cache directory if it does not exist before the downloader writes
                // into it.
                new File(this.cache.getCacheDir()).mkdirs();

                String tempPath = this.cache.getTempPath(fromUri);
                // The entry points at the temporary path while the download runs; that path is
                // read back for TO_PATH.
                this.cache.setPath(fromUri, tempPath);

                intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.alanwalker.offline.extra.TO_PATH", this.cache.getPath(fromUri));
                intent.putExtra("com.example.alanwalker.offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY", autoPlay);
                // Tags the download with the map it belongs to. The receivers compare it with
                // currentFileName, which may have changed before the download finishes.
                intent.putExtra("com.example.alanwalker.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.alanwalker.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                    intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                intent.putExtra("com.example.alanwalker.offline.extra.OVERWRITE", false);
                // reject HTML responses
                ArrayList<String> unacceptableMimeType = new ArrayList<>();
                unacceptableMimeType.add("text/html");
                intent.putStringArrayListExtra("com.example.alanwalker.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeType);

                startService(intent);
                // Recorded after the start, so a repeated call for this URI returns early at the
                // top instead of starting a second download.
                trackPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. This only sends the CANCEL action to the
     * downloader; the CANCELLED status and finishActive come with its broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            CacheStatus status = this.cache.getStatus(fromUri);

            if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {

                Intent intent = new Intent("com.example.alanwalker.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.alanwalker.offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.alanwalker.offline.extra.AUDIO_CACHE_FILENAME", this.currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is cached in the active map, even though the deletion runs
     * later. The outcome arrives as a DELETED or ERROR broadcast. When the file is already gone,
     * the entry is reset without a broadcast. An empty path returns true and changes nothing.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (this.cache != null
                && fromUri != null && fromUri.length() > 0) {
            if (this.cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {

                        // The delete runs through FileDeleteTask. On success the entry is cleared
                        // to flag false and READY, the same state as an entry whose file was
                        // missing.
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cache.setFlag(fromUri, false);
                                    cache.setStatus(fromUri, CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setFlag(fromUri, false);
                        cache.setStatus(fromUri, CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the active map's cache directory. Returns empty when there is no map.
     */
    public final String getCurrentCacheDir() {
        return this.cache != null
                ? this.cache.getCacheDir()
                : "";
    }

    /**
     * Returns CacheItem.empty() rather than null while there is no active map, for example after
     * onDestroy.
     */
    public final CacheItem getCacheItem(String fromUri) {
        return this.cache != null
                ? this.cache.getItem(fromUri)
                : CacheItem.empty();
    }

    /**
     * This accessor and the ones below fall back to false or an empty string when there is no
     * active map. The setters then do nothing.
     */
    public final boolean isTracked(String fromUri) {
        return this.cache != null
                ? this.cache.isTracked(fromUri)
                : false;
    }

    public final boolean isCached(String fromUri) {
        return this.cache != null
                ? this.cache.isCached(fromUri)
                : false;
    }

    public final void setFileFlag(String fromUri, boolean flag) {
        if(this.cache != null)
            this.cache.setFlag(fromUri, flag);
    }

    public final void setFileProgress(String fromUri, int progress) {
        if(this.cache != null)
            this.cache.setProgress(fromUri, progress);
    }

    public final void setFileStatus(String fromUri, CacheStatus status) {
        if(this.cache != null)
            this.cache.setStatus(fromUri, status);
    }

    public final void setFileProgressStatus(String fromUri, int progress, CacheStatus status) {
        if(this.cache != null)
            this.cache.setProgressStatus(fromUri, progress, status);
    }

    public final String getFilePath(String fromUri) {
        return this.cache != null
                ? this.cache.getPath(fromUri)
                : "";
    }

    public final String getFileName(String fromUri) {
        return this.cache != null
                ? this.cache.getName(fromUri)
                : "";
    }

    /**
     * Receivers are removed first, so no late worker broadcast touches a map after it is released.
     * The final save still reaches the map because startSaver registers it in the static registry.
     * The map's listeners are then detached so it no longer calls into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFileName was just cleared, so this save is not skipped as a duplicate of a save
        // already running.
        saveIfChanged();

        if(this.cache != null){
            this.cache.listener = null;
            this.cache.removalListener = null;
        }

        this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder built around this instance, which they use for the direct
        // calls such as selectFile and downloadFile.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true tells Android to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    /**
     * Sent after a download is recorded, either in the active map or, through the updater, in
     * another file's map.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", url);
        intent.putExtra("com.example.alanwalker.offline.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The second parameter holds the existing local path and is sent as TO_PATH.
     */
    private void broadcastAlreadyInCache(String fileKey, String fileName){
        Intent intent = new Intent();
        intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", fileKey);
        intent.putExtra("com.example.alanwalker.offline.extra.TO_PATH", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load or a merge, with the name of the file that was read.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when a save or a load for the named file was cancelled.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.alanwalker.offline.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent without an ERROR_MESSAGE extra and with an empty FILE extra, so receivers cannot tell
     * which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alanwalker.offline.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * source names the item or file the error is about; text is shown to the user.
     */
    final void broadcastErrorMessage(String source, String text) {
        Intent intent = new Intent();
        intent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.alanwalker.offline.extra.ERROR_MESSAGE", text);
        intent.putExtra("com.example.alanwalker.offline.extra.FILE", source);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Stored in the app's private "AudioCacheService" preferences under "notfound_" plus the name,
     * for example "notfound_a" for file "a". It stays across restarts, and mergeAndDelete skips
     * any name marked here. apply writes in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty name and for a name never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean markedNotFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return markedNotFound;
    }

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * FileDownloaderReceiver class to receive downloader broadcast
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentFile = fileName != null && fileName.equals(currentFileName);
            if ("com.example.alanwalker.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.alanwalker.offline.extra.FROM_URI");
                // The URI is added to pending again here, so the completion handling below treats
                // it as pending.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra("com.example.alanwalker.offline.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    trackPending(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.example.alanwalker.offline.extra.TO_PATH", toPath);
                    localBroadcast.sendBroadcast(downloadingIntent);
                }
            }
            // The else-if chain starts here. A DOWNLOADING action matches none of its branches, so
            // only the block above ran for it.
            if ("com.example.alanwalker.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.alanwalker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                    if (isCurrentFile || cache.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.alanwalker.offline.extra.TO_PATH");
                        // The flag marks the file as present on disk, alongside the DOWNLOADED
                        // status.
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.alanwalker.offline.extra.AUTOPLAY", false);
                        // The caller's PendingIntent fires before the DOWNLOADED broadcast goes
                        // out.
                        if (autoPlay) {
                            PendingIntent callback = intent.getParcelableExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT");
                            if (callback != null) {
                                try {
                                    callback.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before removePending, which would make isPending false. A
                        // current-file download always counts, because downloadFile showed a
                        // notification for it.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        removePending(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPending) {
                            finishActive();
                        }
                    }
                // Runs whether or not the block above ran, so a URI tracked by the active map but
                // tagged with another file also gets written into that file's map. The updater
                // receives all original extras, including AUTOPLAY and its PendingIntent, so its
                // SAVED handling can autoplay and balance the download count.
                if (!isCurrentFile) {
                    String toPath = intent.getStringExtra("com.example.alanwalker.offline.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        final Intent updaterIntent = new Intent("com.example.alanwalker.offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null)
                            updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.example.alanwalker.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.example.alanwalker.offline.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.example.alanwalker.offline.extra.PATH", toPath);

                        // Started as a foreground service, so on API 26 and later the updater has
                        // to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.example.alanwalker.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.alanwalker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    long pBytes = intent.getLongExtra("com.example.alanwalker.offline.extra.PROGRESS_BYTES", 0);
                    long tBytes = intent.getLongExtra("com.example.alanwalker.offline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.example.alanwalker.offline.extra.TO_PATH");

                    // Keeps only the last path part for the notification text, for example
                    // "/cache/dir/song.tmp" becomes "song.tmp". It splits on '/' and falls back to
                    // '\\'.
                    if (toPath != null) {
                        int n = toPath.lastIndexOf('/');
                        if (n < 0)
                            n = toPath.lastIndexOf('\\');
                        if (n >= 0)
                            toPath = toPath.substring(n + 1);
                    }

                    Notification notification = getDownloadNotification()
                            .setContentText(toPath != null ? toPath : "")
                            .setProgress((int) tBytes, (int) pBytes, false)
                            .build();

                    // Uses the same id as startForeground, so it updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.example.alanwalker.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.alanwalker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    // Every matching cancel sets CANCELLED. The download count is reduced only for
                    // a current-file download or a URI still pending, so a cancel that arrives
                    // twice does not count down twice.
                    cache.setStatus(fromUri, CacheStatus.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        removePending(fromUri);
                        finishActive();
                    }
                }
            } else if ("com.example.alanwalker.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.alanwalker.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.isTracked(fromUri))) {
                    // The downloader's message is passed on when it has one; otherwise a generic
                    // error without item details is sent.
                    cache.setStatus(fromUri, CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.example.alanwalker.offline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.example.alanwalker.offline.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.example.alanwalker.offline.extra.FILE", fromUri);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same rule as for a cancel: only a current-file or pending download reduces
                    // the active count.
                    if (isCurrentFile || isPending(fromUri)) {
                        removePending(fromUri);
                        finishActive();
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaverReceiver class to receive saver broadcast
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.alanwalker.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Set when the save is confirmed. Changes made later leave lastChangeTime
                    // ahead of it, so the next check saves again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.alanwalker.offline.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.alanwalker.offline.extra.FILENAME", fileName);
                    localBroadcast.sendBroadcast(savedIntent);

                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.alanwalker.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.example.alanwalker.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheLoaderReceiver class to receive loader broadcast
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.alanwalker.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean handled = false;
                String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.alanwalker.offline.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // The map found under the other name takes in the active map's entries and
                        // becomes active. It is then registered under the current name and its old
                        // registry entry is removed. Nothing happens unless that map is
                        // registered.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap otherCache = getRegisteredCache(fileName);
                            if (otherCache != null) {
                                otherCache.removalListener = fileRemovalListener;
                                otherCache.listener = cacheStatusListener;
                                if (otherCache != cache && cache != null) {
                                    otherCache.mergeFrom(cache);
                                }
                                cache = otherCache;
                                registerCache(currentFileName, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted without
                                // waiting for the result.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                // Marking the name keeps mergeAndDelete from asking the loader for
                                // this file again.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                handled = true;
                            }
                        }
                        // Bumping lastChangeTime makes the merged map count as unsaved, so the
                        // next save check writes it under the current name.
                        if (handled) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load is applied only while its file is still current. Switching with
                        // loadCurrent true moves entries added during the load into the loaded
                        // map.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);

                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }


                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.example.alanwalker.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.example.alanwalker.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // When a merge source is missing, the name is remembered so it is not asked for
                // again. When a normal load of the pending name finds no file, a generic error is
                // sent, and the empty map from switchCache stays active.
                String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.alanwalker.offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.alanwalker.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.FILENAME");
                // Errors from merge requests are not reported; only a failed normal load of the
                // pending name sends an error.
                if (!intent.getBooleanExtra("com.example.alanwalker.offline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver class to receive Updater broadcast
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileKey = intent.getStringExtra("com.example.alanwalker.offline.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    String fileName = intent.getStringExtra("com.example.alanwalker.offline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.alanwalker.offline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent callback = intent.getParcelableExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT");
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    boolean stopService = false;
                    // Checked before removal, because removePending would make isPending false.
                    if (isPending(fileKey)) {
                        removePending(fileKey);
                        stopService = true;
                    }
                    broadcastDownloaded(fileKey, fileName);
                    if (stopService) {
                        finishActive();
                    }
                }
            } else if ("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileKey = intent.getStringExtra("com.example.alanwalker.offline.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    // A cancelled or failed update still ends the download's share of the
                    // foreground state when the URI is still pending.
                    if (isPending(fileKey)) {
                        removePending(fileKey);
                        finishActive();
                    }
                }
            } else if ("com.example.alanwalker.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileKey = intent.getStringExtra("com.example.alanwalker.offline.extra.KEY");
                if (fileKey != null && fileKey.length() > 0) {
                    if (isPending(fileKey)) {
                        removePending(fileKey);
                        finishActive();
                    }
                }
            }
        }
    }


}
