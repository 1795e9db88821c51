/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. A LOAD intent reads a stored playlist
 * through Playlist.PlaylistStore and turns it away as stale when it is too old. EXPAND fills the
 * current playlist's tracks from string-array resources through Playlist.PlaylistExpander and can
 * save the result afterwards, while SAVE writes the current playlist to a file. The loaded or
 * expanded playlist is kept in a static field that outlives the service, and each LoadStatus is
 * copied into SharedPreferences so other components can poll it through the static status helpers.
 * A CANCEL intent acts at once on the main thread: it marks the active store or expander cancelled
 * and stops the service.
 */
package com.valterio.alanwalker.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627804_PlaylistManager extends IntentService {
    /**
     * Shared across service instances and the package; it is replaced before each success
     * broadcast, so receivers that call getPlaylist see the new playlist.
     */
    private static Playlist playlist;
    /**
     * The volatile fields are written on the worker thread in onHandleIntent and read or changed
     * on the main thread by onStartCommand and onDestroy; the store holds the latest load or save
     * so cancellation can reach it.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared, so any later LOAD or EXPAND handled by this same instance
     * ends as cancelled.
     */
    private volatile boolean cancelSignal;
    private LocalBroadcastManager localBroadCastManager;
    /**
     * Also copied into each ERROR and PLAYLIST_NOT_LOADED broadcast as the STATUS extra.
     */
    private volatile LoadStatus loadStatus = LoadStatus.UNKNOWN;

    public Audio627804_PlaylistManager() {
        super("Audio627804_PlaylistManager");
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadCastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a load or save running under another status
        // is marked cancelled when the service goes away.
        if ((loadStatus != LoadStatus.SAVING) &&
                (playlistStore != null)) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
        }

        if ((playlistExpander != null) &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the intent now being handled on the worker
        // thread. The intent is still passed to super and later reaches onHandleIntent, where
        // CANCEL does nothing.
        if ((intent != null) &&
                ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelSignal = true;
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String fileName;

        // dispatch on the intent action
        if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(LoadStatus.LOADING);

            fileName = intent.getStringExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME");

            // One day by default; a value of 0 or less turns the age check in loadPlaylist
            // off.
            long maxAgeMillis = intent.getLongExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(LoadStatus.ERROR_LOADING);
                sendError(fileName, null);
            } else {

                Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked before the result, so a playlist that finished loading
                // just as CANCEL arrived is reported as CANCELLED_LOADING, not as loaded.
                if ((cancelSignal) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {

                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendError(fileName, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_LOADED");

                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before broadcasting so receivers can fetch it with getPlaylist;
                        // the broadcast itself carries only the filename and id.
                        playlist = loadedPlaylist;
                        resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", fileName);
                        resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                        localBroadCastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // Reached when loadPlaylist returns null, e.g. for STALE, NOT_FOUND or
                    // ERROR_LOADING; the STATUS extra tells receivers which one.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.STATUS", loadStatus.name());

                    resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", fileName);

                    localBroadCastManager.sendBroadcast(resultIntent);
                }
            }
        } else if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(LoadStatus.EXPANDING);
            // Expansion works on the playlist left by an earlier LOAD or EXPAND; without one it
            // fails with ERROR_EXPANDING.
            Playlist unexpandedPlaylist = playlist;
            String playlistId = null;
            Playlist expandedPlaylist = null;
            if (unexpandedPlaylist == null) {
                setStatus(LoadStatus.ERROR_EXPANDING);
                sendError(null, null);
            } else {
                playlistId = unexpandedPlaylist.id;

                // The four ids default to 0 when absent; each must name a string-array resource,
                // since Resources.getStringArray throws Resources.NotFoundException for an unknown
                // id.
                int filesResId = intent.getIntExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILES_RES_ID", 0);

                int titlesResId = intent.getIntExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.TITLES_RES_ID", 0);

                int descriptionResId = intent.getIntExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                int trackTypesResId = intent.getIntExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                fileName = intent.getStringExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME");
                // A null filename passes this check; savePlaylist then turns it down and reports
                // ERROR_SAVING.
                boolean saveFlag = (!"".equals(fileName)) && (intent.getBooleanExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                if (cancelSignal) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a CANCEL that arrives during addTracks can cancel
                        // it.
                        playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);

                            String[] titles = resources.getStringArray(titlesResId);

                            String[] descriptions = resources.getStringArray(descriptionResId);

                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata of the unexpanded playlist is carried over; only the track
                            // list comes from the resource arrays.
                            playlistExpander.description = unexpandedPlaylist.description;

                            playlistExpander.genre = unexpandedPlaylist.genre;

                            playlistExpander.author = unexpandedPlaylist.author;

                            playlistExpander.artwork = unexpandedPlaylist.artwork;

                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before any save.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        playlist = expandedPlaylist;
                        resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                        localBroadCastManager.sendBroadcast(resultIntent);
                    }

                    // When a save follows, the status moves EXPANDED, SAVING, then SAVED or
                    // ERROR_SAVING, and a PLAYLIST_SAVED or ERROR broadcast comes after the
                    // PLAYLIST_EXPANDED one.
                    if (saveFlag) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
        } else if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(LoadStatus.SAVING);
            // Saves the static playlist as it stands; if nothing has been loaded or expanded yet,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(playlist, intent.getStringExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME"));
        } else if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when loading succeeded and the data was fresh; otherwise it
     * returns null and loadStatus gives the reason (NOT_FOUND, ERROR_LOADING or STALE), and a
     * cancelled load sets no new status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Age is measured from when loading started, so time spent reading the file does
                // not count.
                long loadStartMillis = System.currentTimeMillis();
                playlistStore.load(this, fileName);
                if ((!playlistStore.isCancelled()) &&
                        (!playlistStore.hasFailed())) {
                    // Example: maxAgeMillis 86,400,000 (one day), start 1,000,000,000 and stored
                    // timestamp 900,000,000 give elapsed 100,000,000, which is over the limit, so
                    // STALE. A timestamp later than the start makes elapsed negative and also
                    // counts as stale.
                    long elapsed = loadStartMillis - playlistStore.timestamp;

                    if ((maxAgeMillis > 0L) && (
                            (elapsed < 0L) || (elapsed > maxAgeMillis))) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        loadedPlaylist = playlistStore.toPlaylist(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist p, String fileName) {
        // Input that is turned down still produces an ERROR broadcast, with the filename only when
        // it is not null.
        if ((p == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(fileName, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // Replaces any load store in the field so CANCEL targets the save; onDestroy leaves it
        // alone while the status is SAVING.
        playlistStore = new Playlist.PlaylistStore(p);
        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, fileName);
            setStatus(LoadStatus.SAVED);
            sendSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            sendError(fileName, null);
        }
    }

    private void setStatus(LoadStatus status) {
        // Sets the field first, then SharedPreferences; commit writes synchronously on the worker
        // thread, so the stored status is current before any broadcast that follows.
        loadStatus = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, LoadStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status saved by setStatus, so any component can check it without a reference to
     * the service; returns UNKNOWN until the first status has been written.
     */
    static LoadStatus getStatus(ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = wrapper.getSharedPreferences("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager", Context.MODE_PRIVATE);

        if ((sharedPreferences != null) &&
                (sharedPreferences.contains("STATUS"))) {
            status = LoadStatus.valueOf(sharedPreferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = getStatus(wrapper);
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = getStatus(wrapper);
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns the age check off, so a playlist loaded through this intent is accepted
     * whatever its stored timestamp, unlike the one-day default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.LOAD", null, context, Audio627804_PlaylistManager.class);

        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    private void sendSaved(String fileName) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_SAVED");

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", fileName);

        localBroadCastManager.sendBroadcast(resultIntent);
    }

    /**
     * STATUS comes from the current loadStatus, so callers set the status before calling; the
     * filename and id extras are added only when they are known.
     */
    private void sendError(String filename, String playlistId) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.ERROR");

        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

        resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.STATUS", loadStatus.name());

        if (filename != null) {
            resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            resultIntent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        localBroadCastManager.sendBroadcast(resultIntent);
    }

    /**
     * The common prefix of the action and broadcast names and of the SharedPreferences file name;
     * extra keys use a different prefix without Audio627804.
     */
    public static String getPrefix() {
        return "com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.";
    }
}
