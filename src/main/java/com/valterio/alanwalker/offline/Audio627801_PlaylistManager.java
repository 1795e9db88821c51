/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist file and accepts it
 * only if it is fresh enough. An expand builds a new playlist from the current playlist plus four
 * string-array resources, and can then save it. Each step writes a LoadStatus both to a volatile
 * field and to private shared preferences, so other components can poll it through readStatus and
 * the is* helpers. The static current playlist is set just before a loaded or expanded broadcast
 * goes out, so receivers can fetch it from there.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio627801_PlaylistManager extends IntentService {
    // Action prefixes
    private final static String ACTION_PREFIX = "com.sampledev.alanwalker.offline.Audio627801.PlaylistManager";
    /**
     * Appends a dot so action names become the prefix, a dot, then the action suffix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
    
    // Actions
    private final static String ACTION_PREFIX_PRIVATE = getActionPrefix();
    private final static String ACTION_CANCEL =
        ACTION_PREFIX_PRIVATE + "action.CANCEL";
    public final static String ACTION_LOAD =
        ACTION_PREFIX_PRIVATE + "action.LOAD";
    public final static String ACTION_EXPAND =
        ACTION_PREFIX_PRIVATE + "action.EXPAND";
    public final static String ACTION_SAVE =
        ACTION_PREFIX_PRIVATE + "action.SAVE";
    
    // Broadcasts
    private final static String BROADCAST_PREFIX_PRIVATE =
        ACTION_PREFIX + ".broadcast.";
    public final static String BROADCAST_ERROR =
        BROADCAST_PREFIX_PRIVATE + "ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX_PRIVATE + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX_PRIVATE + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX_PRIVATE + "PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX_PRIVATE + "PLAYLIST_SAVED";
    
    // Extra data (their prefix does not contain the action prefix)
    private final static String EXTRA_PREFIX =
        "com.sampledev.alanwalker.offline.PlaylistManager.extra.";
    public final static String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    public final static String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public final static String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    // Shared preferences
    private final static String PREFERENCES_NAME =
        ACTION_PREFIX_PRIVATE.substring(0, ACTION_PREFIX_PRIVATE.length() - 1);
    private static final String PREF_STATUS = "STATUS";
    
    // Current loaded/expanded playlist
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads and writes these fields on the worker thread.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;

    public Audio627801_PlaylistManager() {
        super("Audio627801_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone while the status is SAVING, so a save job is not
        // cut short by service teardown.
        if (status != LoadStatus.SAVING) {
        	if (store != null && (store.isLoading() || store.isSaving()))
        		store.state = Playlist.PlaylistStore.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// This runs on the main thread before the intent is queued, so a cancel reaches a job
    	// already running on the worker. The intent is still passed on to super and reaches
    	// onHandleIntent, which ignores it.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (store != null) store.state = Playlist.PlaylistStore.State.CANCELLED;
    			if (expander != null) expander.cancel();
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(LoadStatus.LOADING);
            	final String filename =
            		intent.getStringExtra(EXTRA_FILENAME);
            	// Defaults to one day
            	final long maxAge =
            			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            	if (filename == null || "".equals(filename)) {
            		setStatus(LoadStatus.ERROR_LOADING);
    				broadcastError(filename, null);
            	} else {
            		final Playlist playlist = loadPlaylist(filename, maxAge);
            		// Cancellation is checked before the result, so a cancel overrides even a
            		// playlist that did load.
            		if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(LoadStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
            		} else if (playlist != null) {
            			broadcastLoaded(filename, playlist);
            		} else {
            			// The status extra carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
            			broadcastNotLoaded(filename);
            		}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(LoadStatus.EXPANDING);
            	Playlist playlist = Audio627801_PlaylistManager.getCurrentPlaylist();
            	String playlistId = null;
            	Playlist expanded = null;
            	boolean save = false;
            	int filesResId = 0;
            	int titlesResId = 0;
            	int descriptionsResId = 0;
            	int trackTypesResId = 0;
            	String filename = null;
            	if (playlist == null) {
            		setStatus(LoadStatus.ERROR_EXPANDING);
            		broadcastError(filename, playlistId);
            		return;
            	} else {
            		playlistId = playlist.id;
            		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		descriptionsResId =
            			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		trackTypesResId =
            			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename =
                		intent.getStringExtra(EXTRA_FILENAME);
                	// Saving after the expand needs both the flag extra and a filename that is not
                	// empty.
                	save = !"".equals(filename)
                		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                				false);
            		if (cancelled) {
            			setStatus(LoadStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		} else if (playlist != null) {
	            		Resources res = getResources();
	            		if (res != null) {
	            			expander =
	            				new Playlist.PlaylistExpander(
	            						playlist.id, playlist.title);
	            			if (expander != null) {
	                    		String[] files =
	            					res.getStringArray(filesResId);
	                    		String[] titles =
	            					res.getStringArray(titlesResId);
	                    		String[] descriptions =
	            					res.getStringArray(descriptionsResId);
	                    		String[] trackTypes =
	            					res.getStringArray(trackTypesResId);
	                    		expander.description = playlist.description;
	                    		expander.genre = playlist.genre;
	                    		expander.author = playlist.author;
	                    		expander.artwork = playlist.artwork;
	            				expanded =
	            					expander.addTracks(files, titles, descriptions,
	            							trackTypes).build();
	            			}
	            		}
            		}
            	}
        		// The outcome follows cancel, then success, then error. On success the playlist
        		// goes to AudioService and the broadcast is sent before any save, so listeners
        		// hear EXPANDED before SAVED.
        		if (expander != null && expander.isCancelled()) {
        			setStatus(LoadStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
        		} else if (expanded != null) {
        			setStatus(LoadStatus.EXPANDED);
        			AudioService.onPlaylistExpanded(expanded);
        			broadcastExpanded(expanded);
        			if (save) savePlaylist(expanded, filename);
        		} else {
        			setStatus(LoadStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
        		}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(LoadStatus.SAVING);
            	savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the store loaded, was not cancelled and is fresh enough, and
     * null otherwise. Each outcome sets its own status: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long timestamp = 0;
        store = new Playlist.PlaylistStore();
        if (store != null) {
        	try {
        		// The clock is read before load, so elapsed time is measured against the start of
        		// the read.
        		timestamp = System.currentTimeMillis();
				store.load(this, filename);
	        	if (!store.isCancelled() && !store.hasFailed()) {
	        		long elapsed = timestamp - store.timestamp;
	        		// A maxAge of 0 or less means no limit. For example, with the default of one
	        		// day and a file stored two hours earlier, elapsed is 7,200,000, which is
	        		// within 86,400,000, so the playlist is fresh. A negative elapsed, meaning a
	        		// store timestamp ahead of the clock, counts as stale.
	        		if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
	        			playlist = store.toPlaylist(this);
	        			setStatus(LoadStatus.FRESH);
	        			AudioService.onPlaylistLoaded(playlist);
	        		} else {
	        			setStatus(LoadStatus.STALE);
	        		}
	        	} else if (store.hasFailed()) {
	        		setStatus(LoadStatus.ERROR_LOADING);
	        	}
			} catch (FileNotFoundException e) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
        }
    	return playlist;
    }
    
    /**
     * Every path that does not reach the early return, whether from a null playlist, an empty or
     * null filename or an IOException, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(LoadStatus.SAVING);
    		store = new Playlist.PlaylistStore(playlist);
    		if (store != null) {
    	    	try {
    				store.save(this, filename);
    				setStatus(LoadStatus.SAVED);
    				broadcastSaved(filename);
    				return;
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    /**
     * Sets the field first, because the broadcasts read status.name() straight after this call.
     */
    private void setStatus(LoadStatus status) {
    	this.status = status;
		putStatus(PREF_STATUS, status);
    }
    
	// Saves preference.
	private void putStatus(String key, LoadStatus value) {
		SharedPreferences settings =
			getSharedPreferences(Audio627801_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes the change synchronously, so a readStatus call that follows on any
				// thread sees the new value.
				editor.commit();
			}
		}
	}
    
    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name is turned back into the
     * enum with valueOf.
     */
    static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences settings =
			context.getSharedPreferences(Audio627801_PlaylistManager.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			status = LoadStatus.valueOf(settings.getString(PREF_STATUS,
					LoadStatus.UNKNOWN.name()));
		}
		return status;
	}
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == LoadStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	LoadStatus status = readStatus(context);
    	return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	LoadStatus status = readStatus(context);
    	return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }
    
    /**
     * A max age of 0 lets loadPlaylist accept the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context,
    			Audio627801_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    private void broadcastLoaded(String filename, Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_LOADED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		// The playlist is stored before the broadcast goes out, so a receiver calling
    		// getCurrentPlaylist gets this one.
    		Audio627801_PlaylistManager.setCurrentPlaylist(playlist);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist so the receiver can tell STALE, NOT_FOUND and
		// ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastExpanded(Playlist playlist) {
    	if (playlist != null) {
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		Audio627801_PlaylistManager.setCurrentPlaylist(playlist);
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		broadcastManager.sendBroadcast(intent);
    	}
    }
    
    private void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and id are added only when known, so a receiver must treat both extras as
		// optional.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
    }
}
