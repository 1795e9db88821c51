package com.valterio.alanwalker.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity to display the list of audio tracks 
 */
public class Audio627804 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator  {

	private static boolean enabled = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	/**
	 * Registered in onStart for the ringtone service's "set" and "error" actions, and unregistered
	 * and cleared in onStop.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.example.alanwalker.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.alanwalker.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * Receives the audio service's broadcasts through the LocalBroadcastManager. Each action
	 * updates only views that this activity finds by id, and each view reference is null-checked
	 * because onStop clears seekBar and titleView.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist, so a
			// track from another playlist never changes this screen's controls.
			if (!isPlayingCurrentPlaylist()) return;
			if ("com.example.alanwalker.offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.example.alanwalker.offline.extra.STATE");
                intent.getIntExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws NullPointerException on a missing state extra and
				// IllegalArgumentException on a name that is not an AudioService.State, so the
				// service must always send a valid name.
				switch (AudioService.State.valueOf(stateName)) {
				// While a track loads, the title is taken from the service and the controls show
				// the pause button with the position reset to zero. updatePlayPauseButtons(true)
				// shows pause only when this playlist is the one playing.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				case Stopped:
					// onStop nulls seekBar, so a Stopped broadcast that arrives after a restart
					// looks the view up again before resetting it to zero.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// statusText holds the last title given to setTrackTitle. The title is cleared
					// only when it is not already the "no track" text, which leaves that
					// placeholder in place.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// refreshPlaybackUi reads the duration and position again and, because the
					// service is playing, schedules progressRunnable to move the seek bar every
					// second.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused is the only state that starts the blinking current time. stopBlinking,
				// used by the other states, stops it.
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				default:
					break;
				}
				
                // Every state change rebinds all rows so the adapter can redraw each track with
                // the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.example.alanwalker.offline.broadcast.POSITION_CHANGED".equals(action)) {
				// update seek bar position (but only if it exists!)
				if (seekBar != null) {
					// The extra is a position in milliseconds, and the seek bar's maximum is the
					// duration in milliseconds set by refreshPlaybackUi, so the value can be
					// passed straight through.
					int msec = intent.getIntExtra("com.example.alanwalker.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(msec);
					setCurrentTime(TimeFormat.format(msec));
				}
			}
			else if ("com.example.alanwalker.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.example.alanwalker.offline.extra.NOW_PLAYING_TEXT");
				// A null or empty title shows the "no track" text. Otherwise, when the service is
				// Stopped and the title view is not already showing that text, the title is
				// blanked to match the Stopped branch above.
				if (title==null || title.length()==0) {
					title = getString(R.string.no_track);
				} else if (audioService!=null && audioService.getState()==AudioService.State.Stopped && statusText != null &&
				!statusText.equals(getString(R.string.no_track))) {
					// keep the title cleared while stopped
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.example.alanwalker.offline.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do on a track change
			}	
			else if ("com.example.alanwalker.offline.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title only when the broadcast carries one;
				// otherwise the current title stays.
				String errorMessage = intent.getStringExtra("com.example.alanwalker.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}
	private AudioServiceReceiver audioServiceReceiver;
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }
    
    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both swap in the manager's
     * playlist, NOT_LOADED triggers an expansion, and ERROR stops the refresh spinner only for an
     * expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // PlaylistManager has loaded or refreshed the playlist from storage
                boolean wasPlaying = (audioService != null && (
                                     audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                // wasPlaying is worked out above before currentPlaylist is replaced, because
                // afterwards the comparison would be against the new object. Repeat and shuffle
                // are read now so that the new playlist keeps the user's modes; these normally
                // come from the saved preferences.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayMode shuffleMode = currentPlaylistMode();
                // The manager hands its result over through a static field, so this reads whatever
                // it last stored, and a null result leaves the current playlist untouched.
                Playlist newPlaylist = Audio627804_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // preserve repeat and shuffle state
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playMode = shuffleMode;
                    // sync with audio service playlist
                    syncServicePlaylist(currentPlaylist);
                    
                    // refresh UI
                    refreshAdapter();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    
                    // save playlist to storage
                    savePlaylist();
                    
                    // When the service had no playlist or held this one, it is pointed at the
                    // refreshed object even if syncServicePlaylist returned early, and the track
                    // offset is reset to zero.
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackOffset = 0;
                    }
                    
                    // The UI is redrawn last, after the service has the new playlist, so that
                    // isPlayingCurrentPlaylist compares against the new object.
                    refreshPlaybackUi();
                    // refreshPlaybackUi never starts the blinking time, so a paused playback needs
                    // it started here again.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.State.Paused) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            }
            else if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // request expansion of the playlist
                expandPlaylist();
            }
            else if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that no save is requested, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean wasPlaying = (audioService != null && (
                                     audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(currentPlaylist)));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.PlayMode shuffleMode = currentPlaylistMode();
                Playlist newPlaylist = Audio627804_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    // preserve repeat and shuffle state
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playMode = shuffleMode;
                    // sync with audio service playlist
                    syncServicePlaylist(currentPlaylist);
                    
                    // refresh UI
                    refreshAdapter();
                    updateShuffleIndicator(currentPlaylistMode());
                    updateRepeatIndicator(currentRepeatMode());
                    
                    if (wasPlaying) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.trackOffset = 0;
                    }
                }
                // The spinner is stopped even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                stopProgress();
            }
            else if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do after saving
            }
            else if ("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on a status name that is not a LoadStatus. Only an expansion
                // error stops the spinner, since only expandPlaylist starts it.
                String statusString = intent.getStringExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (LoadStatus.valueOf(statusString)) {
                    case ERROR_EXPANDING:
                        stopProgress();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    } 
    private PlaylistManagerReceiver playlistManagerReceiver;
    
	/**
	 * Set in onCreate and used for every register and unregister call, so these broadcasts stay
	 * inside the app process.
	 */
	private LocalBroadcastManager localBroadcast;

    /**
     * Background pass that brings the cache service's records for each track back in line with the
     * files on disk and with the current playback state. doInBackground returns true when any
     * record changed, and onPostExecute then rebinds the list.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it with no null
         * check.
         */
        Audio627804 activity;
        @Override
        protected final Boolean doInBackground(Object ... args) {
            boolean changed = false;
            
            if (activity.currentPlaylist != null && activity.audioCacheService != null) {
                // When network use is not allowed, allowScanCached is false and every cached or
                // downloaded record below is reset as if its file were missing.
                boolean allowScanCached = NetworkChecker.isNetworkAllowed();
                boolean allowQueued = NetworkChecker.isWifiConnected();
                if (activity.audioService != null) {
                    // Only when this playlist is the service's playlist is the service's current
                    // item compared against; otherwise AudioItem.none() is used as the current
                    // item.
                    boolean currentPlaylistIsPlaying = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentPlaylistIsPlaying ? 
                                             activity.audioService.getCurrentItem() : AudioItem.none());
                    int itemCount = activity.currentPlaylist.size();
                    for (int index=0; index<itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String fromUri = item.fileUri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A record marked cached whose file is missing, or that cannot be
                                // checked, loses its cached flag.
                                if (cacheItem.cached) {
                                    if (!allowScanCached || !activity.isCachedFile(cacheItem.fileName)) {
                                        // flag was set but file is not there, so reset it
                                        activity.audioCacheService.setFileFlag(fromUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED record becomes NONE when its file is missing,
                                    // and is marked cached when the file exists. Both outcomes
                                    // count as a change.
                                    if (!allowScanCached || !activity.isCachedFile(cacheItem.fileName)) {
                                        // file status is downloaded but file is not there, so reset the status
                                        activity.audioCacheService.setFileStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        activity.audioCacheService.setFileFlag(fromUri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are passed to the cache service again only on
                                // Wi-Fi, and only for downloadable items that are not live
                                // streams.
                                if (allowQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.fileUri);
                                    }
                                } 
                                else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A record left as PLAYING or STREAMING for a track that is
                                    // not the one now playing from this playlist is set to
                                    // STOPPED.
                                    if (!currentPlaylistIsPlaying || !isCurrent) {
                                        activity.audioCacheService.setFileStatus(fromUri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the track now playing, the record follows the service: STREAMING
                            // or PLAYING while it plays, PAUSED while paused, and left unchanged
                            // in any other state.
                            if (currentPlaylistIsPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setFileStatus(fromUri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setFileStatus(fromUri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setFileStatus(fromUri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service, only the file checks run. The continue
                    // statements skip the change mark for a cached record whose file exists and
                    // for any other status, so changed is set only after a reset or a new cached
                    // flag.
                    int itemCount = activity.currentPlaylist.size();
                    for (int index=0; index<itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.currentPlaylist.getItem(index);
                        if (item != null) {
                            String fromUri = item.fileUri;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.cached) {
                                    if (allowScanCached && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileFlag(fromUri, false);
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (!allowScanCached || !activity.isCachedFile(cacheItem.fileName)) {
                                        // file status is downloaded but file is not there, so reset the status
                                        activity.audioCacheService.setFileStatus(fromUri, CacheItem.CacheStatus.NONE);
                                    } else {
                                        activity.audioCacheService.setFileFlag(fromUri, true);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            
            return changed;
        }
        @Override
        protected final void onPostExecute(final Boolean changed) {            
            // Rebinds the rows only when the pass changed something and was not cancelled; onStop
            // cancels the task and clears the field.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    private CacheUpdateTask cacheTask;
	
    /**
     * The trackInfo fields below hold the text of the info dialog. They are written by
     * showTrackInfo, saved in onSaveInstanceState and read back in onCreate, so an open dialog
     * keeps its content across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is saved with the state while the lookup is pending
     * and cleared by showTrackInfo once results arrive.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    
    /**
     * A live-stream URI that isNewHtml treats as already seen; a live item with this URI skips the
     * network lookup and shows empty metadata.
     */
    volatile String lastBadHtml;
	
	/**
	 * True when the track resource arrays need expanding by the playlist manager; it decides
	 * whether the playlist is loaded, saved and refreshed through the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no auto-play index is set, the first track is played once both the adapter and
	 * the service are ready.
	 */
	private boolean startPlayback;
	
	/** Set in onRetainCustomNonConfigurationInstance, cleared in onPause. */
	private boolean retaining;

	/**
	 * -1 means the theme id has not been looked up yet; onCreate fills it with AppInfo.getThemeId.
	 */
	int themeId = -1;
	/**
	 * Action code of a context-menu request waiting for a permission step: 1 for ringtone, 2 for
	 * notification sound, 3 for alarm sound. -1 means none is pending; pendingRequestArg holds the
	 * matching track index.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;

    /**
     * Read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	/**
	 * These initial values last only until applyThemeColors runs at the end of onCreate.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int swatchColor;
	/**
	 * serviceBindRequested is set as soon as bindService is called, and serviceBound once the
	 * connection arrives. onStop unbinds when either is set, so a bind still in flight is also
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * The four flags below gate the ringtone, notification, alarm and share entries of the track
	 * context menu and their handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOptionEnabled = true;

	/**
	 * Toggled by the blink runnable; its value decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean blinkOn = false;

	/**
	 * Assumed non-null after onCreate; several methods read its adapter without a check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist currentPlaylist;
	private AudioService audioService;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    
	/**
	 * Created in the constructor, so it is never null while the activity exists. Paused playback
	 * starts it and stopBlinking stops it.
	 */
	private BlinkController blinkController;
	
    /**
     * The refresh menu item, or null when the menu has not been built or the refresh item was
     * removed. startProgress puts a spinner into it.
     */
    private MenuItem refreshItem;
	
    private ImageButton playButton;
    private ImageButton pauseButton;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
    /**
     * Cleared when the cache service disconnects.
     */
    private NowPlayingHolder nowPlayingHolder;
	private SeekBar seekBar;
	/** Runnable that tracks playback position and updates the SeekBar.  Reschedules itself every second while playing. */
	private Runnable progressRunnable;
	
	/**
	 * Set when startProgress runs before the menu exists; onCreateOptionsMenu then shows the
	 * spinner. Saved and restored with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu item is kept; true for expandable playlists.
	 */
	private boolean needRefresh;
	
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int rotation = -1;
	
	/**
	 * Created when the activity is constructed on the main thread, so every runnable posted to it
	 * runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/** Index of track to start playing after the service has been bound, or -1. */ 
	private int autoPlayIndex = -1;
	
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing and is
     * restored in onCreate, which lets the title survive recreation.
     */
    private String statusText;
	
	 /**
	  * Both runnables are built once here and shared for the activity's lifetime: one toggles the
	  * current-time text for blinking and one moves the seek bar forward.
	  */
	 public Audio627804() {
		blinkController = new BlinkController(new Runnable() {
			public void run() {
				if (currentTimeView != null) {
					// Each tick flips the visibility. With blinkOn false at first, the first tick
					// hides the time, the second shows it, and so on.
					if (blinkOn) {
						currentTimeView.setVisibility(View.VISIBLE);
					} 
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});
		progressRunnable = new Runnable() {
			public void run() {
				if (audioService != null) {
					if (seekBar != null) {
						// The service reports -1 when the position is unknown. The seek bar is
						// still given -1, which it clamps to its minimum, and the time label shows
						// 0:00.
						int msec = audioService.getCurrentPosition();
						if (msec != -1) {
							seekBar.setProgress(msec);
							setCurrentTime(TimeFormat.format(msec));
						} 
						else {
							seekBar.setProgress(msec);
							setCurrentTime("0:00");
						}
						// The runnable reposts itself only while the service plays, so it ends on
						// its own after pause or stop; refreshPlaybackUi posts it again.
						if (audioService.isPlaying()) {
							// reschedule for 1 second later
							seekBar.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
						}
					}
				}
			}
		};
	}
	 
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio627804_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Overridden with an empty body, so the superclass handling of this hint does not run for this
	 * activity.
	 */
	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the controls stub is inflated before the buttons are looked up, and
		// the RecyclerView and layout manager exist before any path can call refreshAdapter.
		super.onCreate(savedInstanceState);
		
		localBroadcast = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Audio627804_activity_title);

        {
            // The controls are inflated from a stub; when inflation yields no view, the stub is
            // hidden so it takes no space.
            ViewStub stub = findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the id of the inflated root from its own layout file.
                stub.setInflatedId(View.NO_ID);
                if (stub.inflate() == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleModeButton = findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }
        
        ImageButton repeatModeButton = findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

		// recyclerView is used without a null check from here on, so the layout must contain this
		// id.
		recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }
		
		boolean getTrackInfo = false;
		// Each key read here must match the key written in onSaveInstanceState, including the
		// spelling "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending lookup counts as showing track info, which sets the maximum playlist age
			// to zero below.
			if (trackInfoItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, so the control bar keeps its text before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        // An auto-play index of -1 means none; otherwise that track is played as soon as the
        // adapter and the service are both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            /* boolean fromNotification = */ intent.getBooleanExtra("fromNotification", false);
        } 
        startPlayback = false; 

        // When the playlist manager is idle, this activity decides how to get the playlist; when
        // it is busy, the result arrives later as a broadcast.
        if (!Audio627804_PlaylistManager.isLoadingOrExpanding(this)) {
                // not running, start it here (no restore needed)
                playlistExpandable = Playlist.isExpandable(this, 
                                                R.array.Audio627804_track_types, 
                                                R.array.Audio627804_track_files);
                if (playlistExpandable) {
                    needRefresh = true;
                   
                    // The age limit for the stored playlist is one day, 86,400,000 ms, normally,
                    // and 0 while the track info dialog is showing or a lookup is pending.
                    long maxAgeMilliseconds;
                    if (!showingTrackInfo && !getTrackInfo) {
                        maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                    } else {
                        maxAgeMilliseconds = 0;
                    }
                    loadPlaylist(maxAgeMilliseconds);
                } 
                else {
                    // A playlist that needs no expansion is built here from the resource arrays
                    // synchronously, with the id "Audio627804/playlist_0" and the current modes,
                    // and bound to the list at once.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.id = "Audio627804" + "/playlist_0";
                    expander = expander.addTracks(this, 
                                    R.array.Audio627804_track_files,
                                    R.array.Audio627804_track_titles,
                                    R.array.Audio627804_track_descriptions,
                                    R.array.Audio627804_track_types);
                    expander.type = Playlist.Type.AUTOMATIC;
                    expander.playMode = currentPlaylistMode(); 
                    expander.repeatMode = currentRepeatMode();
                    expander.activityClassName = getClass().getName();
                    currentPlaylist = expander.build();
                    refreshAdapter();
                }
        } 
        else {
                // playlist manager is running
                if (savedInstanceState==null) {
                    // On a fresh start the flags are computed here; after recreation both keep the
                    // values restored from the bundle above.
                    needRefresh = playlistExpandable = Playlist.isExpandable(this, 
                                                    R.array.Audio627804_track_types, 
                                                    R.array.Audio627804_track_files);
                }
                // If an expansion is already running, the spinner is shown; startProgress defers
                // it until the menu exists.
                if (Audio627804_PlaylistManager.isExpanding(this)) {
                    startProgress();
                }
        } 
        
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
                rotation = display.getRotation();
        }
        // White means "use the toolbar theme's colours" in applyThemeColors.
        applyThemeColors(Color.WHITE);
	}
	
	/** Applies the given color to the playback controls; white means the toolbar theme's color. */
	private void applyThemeColors(int color) {		
		// For example, a white argument takes the primary colour from the toolbar theme, while any
		// other colour is used as given. The secondary colour starts equal to the primary and is
		// replaced by the theme's secondary colour, derived from the primary, when the theme
		// attribute resolves.
		if (color == Color.WHITE) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, theme), primaryColor);
            }
        }
        
        // The primary colour goes to the play, pause, previous and next icons and to the title and
        // time texts; the secondary colour goes only to the shuffle and repeat indicators.
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }
        
        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }
        
        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryColor);
        }

        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(primaryColor);
        }
        
        ImageView prevImage = findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }
        
        ImageView nextImage = findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, Mode.SRC_IN);
        }
        
        ImageView shuffleModeImage = findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null) {
            shuffleModeImage.setColorFilter(secondaryColor, Mode.SRC_IN);
        }
        
        ImageView repeatModeImage = findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            repeatModeImage.setColorFilter(secondaryColor, Mode.SRC_IN);
        }

        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(primaryColor);
        }
	}
	
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // A white toolbar colour is not copied to the control bar background; any other colour is
        // kept in swatchColor and painted there.
        if (toolbarColor != Color.WHITE) {
            swatchColor = toolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }
        // A white text colour makes applyThemeColors fall back to the theme colour instead of
        // painting the controls white.
        applyThemeColors(textColor);
    }
    
	/**
	 * Builds the lowercase event name "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase()+"_"+"event";
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        
		// The bind happens at most once per start; BIND_AUTO_CREATE creates the service if it is
		// not running, and onServiceConnected finishes the setup.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.example.alanwalker.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so the next onStart registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.alanwalker.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.example.alanwalker.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.alanwalker.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.alanwalker.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.alanwalker.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.alanwalker.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.alanwalker.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		} 
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // On the first start the service is not bound yet, so this shows the idle state;
        // onServiceConnected refreshes again once it is bound.
        refreshPlaybackUi(); 
	}
    
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only an expandable playlist is reloaded on return: an EXPANDED status triggers a new
		// expansion and a SAVED status reloads the file with a one-day age limit; other statuses
		// change nothing.
		if (playlistExpandable) {
		    AdManager.reset();
            LoadStatus status = Audio627804_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	@Override
	public void onPause() {
		super.onPause();
		// The first visible row and the current track are saved on every pause, so
		// restoreListPosition can scroll back to them.
		saveListState();
		retaining = false;
	}
	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));        
	}
	@Override
	public void onStop() {
		super.onStop(); 
		 
		// The playlist is saved only for expandable playlists, and not while the manager is
		// already saving or expanding.
		if (playlistExpandable && !Audio627804_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// Cancelling with interrupt stops the reconciliation loop, which checks isCancelled on
		// every item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Resetting both flags lets the next onStart bind again; audioService itself stays set
		// until onDestroy.
		if (serviceBound || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } 
		
		// These views are dropped so that later calls look them up again; stopProgress also clears
		// any deferred spinner.
		titleView = null;
		seekBar = null;
		stopProgress();
	}
	@Override
	public void onDestroy() {
		// A pending info lookup is cancelled so its result does not arrive after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause clears it again.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending lookup item is stored only while a lookup runs; onCreate treats its presence
		// as "track info requested".
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the stored trackInfoScrollY is left out of the bundle.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    // ask the playlist manager to expand the playlist and save it afterwards
    private void expandPlaylist() {
        // The manager is seeded through its static setter with an empty playlist that carries the
        // id and current modes, and then told to fill it from the four resource arrays and save it
        // to the JSON file. Its PLAYLIST_EXPANDED broadcast ends the spinner started below.
        Intent intent = new Intent("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.EXPAND", null, 
                                   getApplicationContext(), Audio627804_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio627804" + "/playlist_0";
        expander.type = Playlist.Type.AUTOMATIC; 
        expander.playMode = currentPlaylistMode(); 
        expander.repeatMode = currentRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio627804_PlaylistManager.setPlaylist(expander.build());

        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio627804_track_files);
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio627804_track_titles);
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio627804_track_descriptions);
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio627804_track_types);
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", "Audio627804_playlist.json");
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startProgress();        
    }

	/**
	 * Creates the adapter the first time and swaps the playlist into it afterwards, restores the
	 * scroll, then decides on auto-play. That last step needs both a playlist and a bound service.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, 
                                                        R.layout.audio_list_row_audio627804));
        } 
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

		restoreListPosition();
		
		if (currentPlaylist==null || audioService==null) return;

        // For example, with auto-play index 3 and the service stopped, track 3 plays. With the
        // service paused on this same playlist nothing starts, yet the index is still consumed, so
        // it is never tried again.
        if (autoPlayIndex >= 0) {
            boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !same)) {
                playTrack(autoPlayIndex);
            }
            autoPlayIndex = -1;
        }
        else if (startPlayback) {
            boolean same = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() && !same)) {
                playTrack(0);
            }
        } 
        // startPlayback is cleared whenever a playlist and a service are present, whether or not
        // playback started.
        startPlayback = false;
	}

	/** 
	 * Plays the clicked track of the current playlist.
	 * @param trackIndex Index number for the track in the current playlist
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		// A negative index, such as a click on no row, is ignored.
		if (trackIndex < 0) return;

		playTrack(trackIndex);
		
		{
			eventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Audio", "Play", "Audio627804");
		}
	}
	
	/** Selects the track at the given index of the current playlist and asks the audio service to play it. */
	private void playTrack(int index) {
		// The index is selected on the playlist even when the service is not bound, so the list
		// can still mark the chosen track.
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}
		
        // The item comes from the adapter, so recyclerView must be set; without an item or a
        // service nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem theItem = (adapter != null ? adapter.getItem(index) : null);
		if (theItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.trackOffset = 0;
            audioService.setAutoResume(false); 
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.alanwalker.offline.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing titleView makes the next refreshPlaybackUi take the title from the service
			// instead of keeping the old one.
			titleView = null;

			// When not yet bound, the play intent is also used to bind, and onServiceConnected
			// refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}	
			else {
				refreshPlaybackUi();
			}
		}
	}
	
	/**
	 * Shared preferences file for the repeat and shuffle modes, separate from the activity's own
	 * preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.example.alanwalker.offline.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Set the repeat mode to the specified repeat mode.
	 * @param mode New repeat mode.
	 * @param message Toast message to show, or null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The mode is applied to the service, the local playlist, the indicator and the stored
		// preference in turn. commit writes synchronously, so the next currentRepeatMode call sees
		// the new value.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Set the shuffle mode to the specified shuffle mode.
	 * @param mode New playlist mode.
	 * @param message Toast message to show, or null.
	 */
	private void setPlaylistMode(Playlist.PlayMode mode, String message) {
		// Switching to shuffle reshuffles the local playlist each time; switching to sequential
		// only changes the mode.
		if (currentPlaylist != null) {
			currentPlaylist.playMode = mode;
			if (mode==Playlist.PlayMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist currentServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (currentServicePlaylist != null) {
			currentServicePlaylist.playMode = mode;
			if (mode==Playlist.PlayMode.SHUFFLE) {
				// The service's playlist is shuffled only when its order differs from the local
				// playlist's. After onServiceConnected both may be the same object, which this
				// shuffled once above, so it is not shuffled a second time.
				boolean equalInDiffOrders = (currentPlaylist != null ? !currentServicePlaylist.hasSameOrder(currentPlaylist) : true);
				if (equalInDiffOrders) {
					currentServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Returns the current repeat mode.
	 * @return Current repeat mode, from the saved preference, else from the playlist or the audio service.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		// savedRepeatMode falls back to OFF when nothing is stored, so the fallbacks below run
		// only when getPrefs returns null.
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			// fall back if we don't have a saved preference
			if (currentPlaylist != null) {
				mode = currentPlaylist.repeatMode;
			} 
			else if (audioService != null) { 
				mode = audioService.getRepeatMode();
			} 
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Returns the current shuffle mode.
	 * @return Current shuffle mode, from the saved preference, else from the playlist or the audio service.
	 */
	private Playlist.PlayMode currentPlaylistMode() {
		// As with repeat, the stored preference defaults to SEQUENTIAL, so the playlist and
		// service are consulted only when no preferences are available.
		Playlist.PlayMode mode = savedPlaylistMode();
		if (mode == null) {
			// fall back if we don't have a saved preference
			if (currentPlaylist != null) {
				mode = currentPlaylist.playMode;
			} 
			else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} 
			else {
				mode = Playlist.PlayMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Returns the saved repeat mode preference value, or its default state.
	 * @return Saved repeat mode.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
		return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
	}

	/**
	 * Returns the saved shuffle mode preference value, or its default state.
	 * @return Saved shuffle mode.
	 */
	private Playlist.PlayMode savedPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a PlayMode name.
		return (prefs != null ? Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name())) : null);
	}

	private void restoreListPosition() {
		// Reads the row saved by saveListState from the activity's own preferences, defaulting to
		// the top row, 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int currentShown = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(currentShown);
			}
		}
	}
	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION, -1, comes back when no row is fully visible; 0 is stored instead so the
			// restore scrolls to the top.
			int currentShown = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentShown == RecyclerView.NO_POSITION) {
				currentShown = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", currentShown);
					if (currentPlaylist != null) {
						edit.putString("playerState", currentPlaylist.playerState.name());
						edit.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is always shown as a toolbar action with its share
        // icon; otherwise it is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } 
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be refreshed, and a spinner deferred
        // by startProgress is applied now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } 
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the current shuffle and repeat mode
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem optionItem = null;
				// The submenu shows "on" for SHUFFLE and for any mode other than SEQUENTIAL.
				switch (currentPlaylistMode()) {
				case SEQUENTIAL:
					optionItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
					break;
				case SHUFFLE:
				default:
					optionItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
					break;
				}
				if (optionItem != null) {
					optionItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				MenuItem optionItem = null;
				switch (currentRepeatMode()) {
				case ONE_TRACK:
					optionItem = repeatModeMenu.findItem(R.id.repeat_mode_single);
					break;
				case ALL_TRACKS:
					optionItem = repeatModeMenu.findItem(R.id.repeat_mode_all);
					break;
				case OFF:
				default:
					optionItem = repeatModeMenu.findItem(R.id.repeat_mode_off);
					break;
				}
				if (optionItem != null) {
					optionItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The list position is saved before refreshing, so restoreListPosition can return to it
		// when the expanded playlist is bound.
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			{
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio627804");
			}
			return true;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			return true;
		case R.id.goto_current_track:
			// Scrolls only when the service is playing this playlist and its current index is
			// valid; otherwise a toast says there is no current track.
			if (isPlayingCurrentPlaylist() && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex())) {
				layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			return true;
		case R.id.repeat_mode_off:
			// Repeat options are handled only when a playlist exists; otherwise they fall through
			// to the superclass.
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				return true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				return true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				return true;
			}
			break;
		// Shuffle options break instead of returning, so the superclass also sees the selection
		// and its result is returned.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlayMode.SHUFFLE, null);
			break;
		case R.id.share:
			{
				String message = "";
				// With a loaded track the message is the now-playing title wrapped in
				// listening_to, plus the URI for a remote item. For example, title "Song" from a
				// remote URI gives the wrapped "Song", a space, then the URI. Without a loaded
				// track, the selected track is described instead, and the app name is the last
				// fallback.
				if (audioService != null && audioService.isTrackLoaded()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (message.length() > 0) message = message + " ";
						message = message + playingItem.fileUri;
					}
				} 
				else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					message = describeItem(currentPlaylist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is bound, a playlist exists and the service holds the same
		// playlist.
		return (audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// adds the context menu entries for the track at the given index
		if (currentPlaylist != null) {
			if (currentPlaylist.isValidIndex(index)) {
				AudioItem item = currentPlaylist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} 
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhoneCapable()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index from onCreateItemContextMenu, and the group id selects
		// the action.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
			// Sound actions first need permission to write system settings and then storage
			// permission. The action code doubles as the permission request code, so the result
			// can be mapped back to the right sound type.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					// Sharing a row builds its message with describeItem and falls back to the app
					// name when the item yields no text.
					if (currentPlaylist != null) {
						AudioItem theItem = currentPlaylist.getItem(index);
						if (theItem != null) {
							String message = describeItem(theItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} 
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				{
					if (currentPlaylist != null) {
						AudioItem theItem = currentPlaylist.getItem(index);
						if (theItem != null) {
							trackInfoItem = theItem;
							// trackInfoItem must be set before showDialog,
							// because onPrepareDialog starts the lookup for it.
							showDialog(DIALOG_PROGRESS);
						}
					}
				}
				break;
			case 11:
				{
					if (currentPlaylist != null) {
						AudioItem theItem = currentPlaylist.getItem(index);
						// Group 11 downloads a downloadable, non-live track and plays it
						// afterwards. The play intent, carrying the index, playlist id, manager
						// prefix, title and a nested playlist-load intent, is wrapped in a
						// PendingIntent that the cache service fires after the download.
						if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                            int requestId = UniqueIds.next();

                            Playlist playlist = currentPlaylist;
                            String title = theItem.title;
                            Intent playIntent = new Intent("com.example.alanwalker.offline.audio.action.PLAY", null, Audio627804.this, AudioService.class);
                            playIntent.putExtra("com.example.alanwalker.offline.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);                            
                        
                            if (playlist != null) {
                                playIntent.putExtra("com.example.alanwalker.offline.extra.PLAYLIST_ID", playlist.id);
                            }
                        
                            playIntent.putExtra("com.example.alanwalker.offline.extra.PLAYLIST_MANAGER_PREFIX", 
                                                Audio627804_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.alanwalker.offline.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio627804_PlaylistManager.createLoadIntent(this, "Audio627804_playlist.json");
                            playIntent.putExtra("com.example.alanwalker.offline.extra.PLAYLIST_LOAD_INTENT", 
                                                PendingIntent.getService(Audio627804.this, UniqueIds.next(), loadIntent, 0));

                            // The request id comes from UniqueIds.next, so this PendingIntent is
                            // created with its own request code.
                            PendingIntent afterDownloadIntent = PendingIntent.getService(Audio627804.this, requestId, playIntent, 0);
                            if (afterDownloadIntent != null) {
                                // A bound cache service is called directly; otherwise the service
                                // is started with a DOWNLOAD intent carrying the same URI and
                                // autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(theItem.fileUri, false, true, afterDownloadIntent);
                                } else {
                                    // start the AudioCacheService
                                    Intent intent = new Intent("com.example.alanwalker.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", theItem.fileUri);
                                    intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT", afterDownloadIntent);
                                    startService(intent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Audio", "Play", "Audio627804");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
						}
					}
				}
				break;
			// Group 12 queues a download without autoplay, either on the bound cache service or by
			// starting it.
			case 12:
				{
					if (currentPlaylist != null) {
						AudioItem theItem = currentPlaylist.getItem(index);
						if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.enqueueDownload(theItem.fileUri);
							} else {
								// start the AudioCacheService
								Intent intent = new Intent("com.example.alanwalker.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", theItem.fileUri);
								intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				{
					// Group 13 cancels a download only through a bound cache service; with none
					// bound it does nothing.
					if (currentPlaylist != null && audioCacheService != null) {
						AudioItem theItem = currentPlaylist.getItem(index);
						if (theItem != null) {
							audioCacheService.cancelDownload(theItem.fileUri);
						}
					}
				}
				break;
			case 14:
				{
					playTrack(index);
					{
						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio627804");
					}
				}
				break;
			case 15:
				{
					playTrack(index);
					{
						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio627804");
					}
				}
				break;
			case 16:
				{
					// Groups 16 and 17 pause or stop only when the row is the current track of the
					// playlist the service is playing.
					if (audioService != null && currentPlaylist != null) {
						Playlist currentAudioServicePlaylist = audioService.getPlaylist();
						if (currentPlaylist.isSamePlaylist(currentAudioServicePlaylist) && currentPlaylist.isCurrentIndex(index)) {
							audioService.trackOffset = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			case 17:
				{
					if (audioService != null && currentPlaylist != null) {
						Playlist currentAudioServicePlaylist = audioService.getPlaylist();
						if (currentPlaylist.isSamePlaylist(currentAudioServicePlaylist) && currentPlaylist.isCurrentIndex(index)) {
							audioService.trackOffset = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			case 18:
				{
					// Group 18 rewinds. For the playing track it seeks to 0 and clears its cached
					// progress; for any other track only the cached progress is cleared, which
					// needs a bound cache service. The list is rebound only if something was done.
					if (audioService != null && currentPlaylist != null) {
						boolean done = false;
						Playlist currentAudioServicePlaylist = audioService.getPlaylist();
						boolean isCurrentTrack = (currentPlaylist.isSamePlaylist(currentAudioServicePlaylist) && currentPlaylist.isCurrentIndex(index));
						if (isCurrentTrack) {
							audioService.trackOffset = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setFileProgress(currentPlaylist.getUri(index), 0);
							}
							done = true;
						} 
						else {
							// just reset state of cached file
							if (audioCacheService != null) {
								audioCacheService.setFileProgress(currentPlaylist.getUri(index), 0);
								done = true;
							}
						}
						if (done) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case 19:
				{
					// Group 19 deletes the track's cached file, either through the bound cache
					// service or by starting it with a DELETE intent.
					if (currentPlaylist != null) {
						AudioItem theItem = currentPlaylist.getItem(index);
						if (theItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(theItem.fileUri);
							} else {
								// start the AudioCacheService
								Intent intent = new Intent("com.example.alanwalker.offline.AudioCache.action.DELETE", null, getApplicationContext(),
									AudioCacheService.class);
								intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", theItem.fileUri);
								startService(intent);
							}
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass, as do items with id -1 below.
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void requestStoragePermission(int action, int index) {
		// The action and index are stored first, because the rationale dialog and the permission
		// result arrive later and read them back from these fields.
		pendingRequestCode = action;
		pendingRequestArg = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When a rationale should be shown, the request is made only after OK, and a
				// negative answer or cancel clears the pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio627804.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
			} else {
				// The action code is the request code, so onRequestPermissionsResult can choose
				// the sound type from it.
				ActivityCompat.requestPermissions(Audio627804.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, action);
			}
		} else {
			// Permission has already been granted
			switch (action) {
			// With storage already granted, the sound is set at once and the pending fields are
			// cleared.
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRequestArg = -1;
		}
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so it must switch on the button it receives.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A result for code 1, 2 or 3 sets that sound type for the stored track index only when
		// the first permission was granted. The pending fields are cleared whatever the outcome.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}

	/**
	 * Opens the system screen where the user lets this package write settings. The result comes
	 * back in onActivityResult with request code 50, and the pending fields carry the action
	 * there.
	 */
	private void requestWriteSettingsPermission(int action, int index) {
		pendingRequestCode = action;
		pendingRequestArg = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.valterio.alanwalker.offline"));
						startActivityForResult(intent, 50);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}
	
	private boolean canWriteSettings() {
		// Before Android M the write-settings permission is granted at install, so the check
		// passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} 
		else {
			return true;
		}
	}
	
	/**
	 * Called from the lookup task's listener. The task and item are cleared first so a later save
	 * no longer records a pending lookup, and the dialog work is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_PROGRESS);
					if (metadata != null && metadata != TrackMetadata.empty()) {
						
						String lineSeparator = System.getProperty("line.separator");
						
						// With metadata, a song title is appended under the item title after a
						// blank line; for example "Radio" and "Live Set" give "Radio", two line
						// separators, then "Live Set".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
							metadata.getSongTitle();
						} 
						else {
							trackInfoTitle = item.title;
						}
						
						// Builds the stream status text: online or offline, then current and
						// unique listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
						(metadata.status != 0 ? getString(R.string.metadata_status_online) : 
						getString(R.string.metadata_status_offline)) + lineSeparator +
						getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
						getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
						getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
						getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blanked here, so their sections stay
					// hidden in the info dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.fileUri);
				}
			});
		}
	}
	
	private boolean isNewHtml(String uri) {
		// For example, with lastBadHtml equal to "u", the URI "u" gives false and any other
		// non-null URI gives true; a null URI always gives false.
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/** Whether the cached file with the given name exists. */
	private boolean isCachedFile(String fileName) {
		// False when no cache service is bound or the name is empty; otherwise the file at the
		// service's path for that name must exist.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/** Hands the given playlist to the audio service, keeping the selected track when it is the same playlist. */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a playlist, a different playlist is not handed over (the
		// method returns early). A playlist with the same identity is handed over with its
		// selection kept, and the service's state is copied onto it.
		if (audioService != null && newPlaylist != null) {
			Playlist currentAudioServicePlaylist = audioService.getPlaylist();
			if (currentAudioServicePlaylist != null) {
				Playlist.beginSync();
				if (!currentAudioServicePlaylist.matches(currentPlaylist)) {
					if (!currentAudioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// same playlist -- preserve the selected track
					int selectedIndex = currentAudioServicePlaylist.getCurrentIndex();
					if (selectedIndex == -1 || 
						!AudioItem.areSame(currentAudioServicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
						// find the selected item in the new playlist
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							selectedIndex = newPlaylist.indexOf(selectedItem);
							if (selectedIndex == -1) {
								// try a file of the same name
								selectedIndex = newPlaylist.indexOfFile(selectedItem.fileUri);
							}
						} else {
							selectedIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist at all, in which case the new playlist
			// is handed over as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.trackOffset = 0;
		}
	}
	
	/**
	 * Ids for the managed dialogs created by showDialog and built in onCreateDialog.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_PROGRESS = 3;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView, which onPrepareDialog,
				// onSaveInstanceState and the static helpers read.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						// Closing the dialog by OK or by cancel clears showingTrackInfo, so it is
						// not saved as open.
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
					.create();
			}
			break;
		case DIALOG_PROGRESS:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops a running lookup and drops its item; with
				// no task running, cancel does nothing extra.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
			}
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) { 
		super.onPrepareDialog(id, dialog);
		
		// The dialog is filled only while showingTrackInfo is set. Each section's heading, divider
		// and text are hidden when its field is empty.
		if (id == DIALOG_TRACK_INFO)  {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						titleTextView.setText(getString(R.string.track_has_no_title));
					} 
					else {
						titleTextView.setText(trackInfoTitle);
					}
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				} 
				else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				} 
				else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				} 
				else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				} 
				else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				} 
				else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling earlier would have no content height to scroll within.
						ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} 
		else if (id == DIALOG_PROGRESS) {
			// Picks the lookup by item kind: a live stream queries the stream unless its URI was
			// marked bad, an asset is read through a file descriptor, and anything else is read by
			// URI. Each path reports back through showTrackInfo.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.fileUri)) {
						trackInfoItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfoRetrieved(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.fileUri);
					} 
					else {
						// A live stream whose URI matches lastBadHtml gets empty metadata without
						// a network call.
						showTrackInfo(item, TrackMetadata.empty());
					}
				} 
				else {
					trackInfoItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfoRetrieved(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							String fromUri = item.fileUri;
							String folder = currentPlaylist.folder;
							AssetFileDescriptor afd;
							{
								String filename;
								// Asset path example: folder "music" and URI "a.mp3" open
								// "music/a.mp3"; with no folder, "a.mp3" alone.
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + fromUri;
								} else {
									filename = fromUri;
								}
								afd = getAssets().openFd(filename);
							}
							task.execute(afd);
						} 
						catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} 
					else {
						StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.fileUri);
					}
				}
			} 
			else {
				// With no item to look up, the progress dialog is removed on the next UI tick.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}
		}
	}

    /** Clears the track-info fields and the scroll position. */
    static void resetTrackInfo(Audio627804 owner) {
        // Empty strings, not null, so the dialog sections read as empty and get hidden.
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = "";
        owner.trackInfoScrollY = 0;
    }

    /** Heading, divider and text ids of the artist, album, year, shoutcast and description rows. */
    private static final int[][] TRACK_INFO_SECTIONS = {
        {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
        {R.id.album_heading, R.id.album_line, R.id.album_text},
        {R.id.year_heading, R.id.year_line, R.id.year_text},
        {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
        {R.id.description_heading, R.id.description_line, R.id.description_text}
    };

    /**
     * Sets the title of an open track-info view from the fields and, as onPrepareDialog does,
     * shows each section's heading, divider and text only when its field is not empty.
     */
    static void updateTrackInfoLabels(Audio627804 owner) {
        // Does nothing when the dialog view was never inflated. Visibility follows the same
        // empty-or-not rule as onPrepareDialog.
        if (owner.trackInfoView == null) return;
        TextView titleTextView = owner.trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText((owner.trackInfoTitle == null || owner.trackInfoTitle.length() <= 0)
                    ? owner.getString(R.string.track_has_no_title) : owner.trackInfoTitle);
        }
        String[] values = {owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear,
                owner.trackInfoShoutcast, owner.trackInfoDescription};
        for (int i = 0; i < values.length; i++) {
            boolean empty = values[i] == null || values[i].length() <= 0;
            for (int id : TRACK_INFO_SECTIONS[i]) {
                View view = owner.trackInfoView.findViewById(id);
                if (view != null) view.setVisibility(empty ? View.GONE : View.VISIBLE);
            }
        }
    }

    /** Puts the fields into an open track-info view's section texts and restores its scroll. */
    static void refreshTrackInfoFields(Audio627804 owner) {
        if (owner.trackInfoView == null) return;
        String[] values = {owner.trackInfoArtist, owner.trackInfoAlbum, owner.trackInfoYear,
                owner.trackInfoShoutcast, owner.trackInfoDescription};
        for (int i = 0; i < values.length; i++) {
            // Column 2 of each row is the text view id. Unlike onPrepareDialog, the scroll here is
            // applied immediately, not posted.
            TextView textView = owner.trackInfoView.findViewById(TRACK_INFO_SECTIONS[i][2]);
            if (textView != null) textView.setText(values[i]);
        }
        ScrollView scrollView = owner.trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) scrollView.scrollTo(0, owner.trackInfoScrollY);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write-settings screen. If the permission is now granted and a request is
		// pending, the flow moves on to the storage permission; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRequestArg != -1) {
					requestStoragePermission(pendingRequestCode, pendingRequestArg);
				}
			} 
			else {
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isPhoneCapable() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as phone-capable; only a phone type of NONE returns
		// false.
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void setAsSound(int index, int soundType) {
		// Checks external storage, a valid index, that the item is not a live stream, and
		// telephony for ringtones, then starts the ringtone service with the item, folder and
		// sound type. Its outcome comes back as a broadcast to SetRingtoneReceiver.
		if (isStorageMounted()) {
			if (currentPlaylist != null) {
				AudioItem theItem = null;
				if (currentPlaylist.isValidIndex(index)) {
					theItem = currentPlaylist.getItem(index);
				}
				if (theItem != null) {
					if (theItem.type.isLiveStream()) {
						Toast.makeText(
							this, 
							getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)),
								Toast.LENGTH_LONG
						).show();
						return;
					}
					// Notification and alarm sounds need no telephony; only the ringtone type is
					// refused on devices without it.
					if (isPhoneCapable() || soundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.alanwalker.offline.SetRingtoneService.AUDIO_ITEM", theItem);
						intent.putExtra("com.example.alanwalker.offline.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
						intent.putExtra("com.example.alanwalker.offline.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
						return;
					} 
					else {
						Toast.makeText(
							this, 
							R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
						return;
					}
				} 
				else {
					// this is unexpected
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} 
			else {
				// this is unexpected
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} 
		else {
			Toast.makeText(
				this, 
				getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)),
				Toast.LENGTH_LONG
			).show();
		}
	}
	
	private String soundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			// The callers in setAsSound pass only the three RingtoneManager types, so this branch
			// is reached only for another value.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	private static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * For example, title "T", artist "A" and year "Y" give "T (A, Y)". A remote item adds a space
	 * and its URI. With no title the URI is used. The result is wrapped in listening_to unless
	 * empty.
	 */
	private String describeItem(AudioItem theItem) {
		// Further cases: title "T" with album "B" and year "Y" gives "T (B, Y)", and year alone
		// gives "T (Y)". The URI is added after the parenthesis only for a remote item with a
		// title.
		String message = "";
		if (theItem != null) {
			String title = theItem.title;
			if (title != null && title.length() > 0) {
				String artist = theItem.artist;
				String album = theItem.album;
				String year = theItem.year;
				
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				
				message = title;
				if (haveArtist || haveAlbum || haveYear) {
					message = message + " (";
					if (haveArtist) {
						message = message + artist;
						if (haveAlbum) {
							message = message + ", " + album;
						}
						if (haveYear) {
							message = message + ", " + year;
						}
					} 
					else {
						if (haveAlbum) {
							message = message + album;
							if (haveYear) {
								message = message + ", " + year;
							}
						} 
						else {
							if (haveYear) {
								message = message + year;
							}
						}
					}
					message = message + ")";
				}
				if (theItem.isRemote()) {
					if (message.length() > 0) message = message + " ";
					message = message + theItem.fileUri;
				}
			} 
			else {
				String fromUri = theItem.fileUri;
				if (fromUri != null && fromUri.length() > 0) {
					// title is not set, use file name
					message = theItem.fileUri;
				}
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the local playlist to the service and plays its current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.trackOffset = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.example.alanwalker.offline.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
					startService(intent);

					{
						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio627804");
					}
				}
			} 
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} 
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} 
			else if (id == R.id.prev) {
				// When the service plays this playlist it moves to the previous track; otherwise
				// only the local selection moves and the rows are rebound, with nothing played.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} 
				else if (currentPlaylist != null) {
					currentPlaylist.previous();
					// refresh the adapter so the current item is set
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} 
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (id == R.id.next) {
				// Same split for next: the service advances, or the local playlist steps forward
				// as a manual trigger.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} 
				else if (currentPlaylist != null) {
					currentPlaylist.next(Playlist.Trigger.MANUAL);
					// refresh the adapter so the current item is set
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} 
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new
				// state.
				if (currentPlaylistMode() == Playlist.PlayMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} 
				else {
					setPlaylistMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} 
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
				switch (currentRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	private void startProgress() {
		// Puts an indeterminate ProgressBar into the refresh item. Without the item yet, the
		// request is remembered and applied by onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
		} 
		else {
			startProgressWhenReady = true;
		}
	}
	
	private void stopProgress() {
        // Removes the spinner and cancels any deferred request.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
	}
	
	private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        
		if (seekBar != null) {
			// When this playlist is not the one playing, the controls reset to the idle state:
			// disabled seek bar, zero times, "no track" title, no blinking.
			if (audioService==null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} 
			else {
				seekBar.setEnabled(true);
				// The seek bar's maximum is the track duration in milliseconds, so progress and
				// positions share one unit.
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The service's title is used only when the title view has not been found yet,
					// nothing has been shown, or the "no track" text is showing; otherwise the
					// last broadcast title stays.
					if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// A position or duration of -1 means unknown and is shown as 0:00.
					int current = audioService.getCurrentPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormat.format(current));
					} 
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormat.format(total));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// reschedule for 1 second later
						seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
					}
				} 
				else {
					seekBar.setProgress(0);
				}
				// Only touch changes seek the service, and only while it plays this playlist;
				// changes made by code are ignored.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
					if (fromTouch && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormat.format(progress));
					}
				}
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				public void onStopTrackingTouch(SeekBar seekBar) {
				}});
				// The buttons end up following the service's play state.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when there is no
     * usable file, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.LOAD", null, this, Audio627804_PlaylistManager.class);
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", "Audio627804_playlist.json");
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.exampledev.alanwalker.offline.Audio627804.PlaylistManager.action.SAVE", null, this, Audio627804_PlaylistManager.class);
        intent.putExtra("com.exampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", "Audio627804_playlist.json");
        // The playlist is placed in the manager's static field before the service starts, because
        // the service reads it from there.
        Audio627804_PlaylistManager.setPlaylist(currentPlaylist);
        startService(intent);
    }
    
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause is shown only while playing this playlist; exactly one of the two buttons is
		// visible when both exist.
		if (isPlaying && isPlayingCurrentPlaylist()) {
			isPlaying = true;
		} 
		else {
			isPlaying = false;
		}
        
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } 
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } 
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}
	
	private void updateShuffleIndicator(Playlist.PlayMode shuffleMode) {
        // set the playlist mode indicator
        ImageButton shuffleModeImage = findViewById(R.id.indicator_shuffle);
        if (shuffleModeImage != null) {
            // SHUFFLE only recolours the icon with the primary colour; any other mode resets the
            // icon and uses the secondary colour.
            switch (shuffleMode) {
            case SHUFFLE:
                shuffleModeImage.setColorFilter(primaryColor, Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                shuffleModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleModeImage.setColorFilter(secondaryColor, Mode.SRC_IN);
                break;
            }
        }
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // set the repeat mode indicator
        ImageView repeatModeImage = findViewById(R.id.indicator_repeat);
        if (repeatModeImage != null) {
            // OFF and any unknown mode show the plain repeat icon in the secondary colour.
            // ONE_TRACK shows the repeat-one icon, and ALL_TRACKS shows the plain icon in the
            // primary colour, so colour alone tells ALL_TRACKS from OFF.
            switch (repeatMode) {
            default:
            case OFF:
                repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeImage.setColorFilter(secondaryColor, Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatModeImage.setColorFilter(primaryColor, Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatModeImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatModeImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatModeImage.setColorFilter(primaryColor, Mode.SRC_IN);
                break;
            }
        }
	}
		
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the text of the one on screen.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
        // The view is looked up lazily and cached; with no such view the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
	}

	private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
	}
	
    private void setTrackTitle(String title) {
        // statusText is set before the view lookup, so the text is kept even when the view is
        // missing.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }
	private void stopBlinking() {
		// Blinking may have left the time hidden, so it is made visible again; nothing happens
		// until the time view has been found.
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection serviceConnection = new ServiceConnection() {
	
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder holds a reference to the service; the fields below must be set before the
			// UI refresh reads them.
			ServiceBinder binder = (ServiceBinder) service;
			
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();
			
			// refreshPlaybackUi does not start blinking, so a paused service restarts it here.
			if (audioService != null && isPlayingCurrentPlaylist() && 
                audioService.getState() == AudioService.State.Paused) {
				if (blinkController != null) blinkController.start();
			}

			// sync the activity playlist and audio service playlist
			if (currentPlaylist != null && audioService != null) {
				Playlist currentAudioServicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's playlist.
				if (currentAudioServicePlaylist==null || currentAudioServicePlaylist.size()==0) {
					// audio service playlist is not set up -- set it up from the current playlist
					audioService.setPlaylist(currentPlaylist);
					audioService.trackOffset = 0;
					audioService.setAutoResume(false);
				} 
				else {
					// audio service playlist exists
					if (currentPlaylist.isSamePlaylist(currentAudioServicePlaylist)) {
                        // When the service already holds this playlist, the activity adopts the
                        // service's object, so both share one current index and shuffle order.
                        currentPlaylist = currentAudioServicePlaylist;
                        audioService.trackOffset = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentAudioServicePlaylist);
                        }
					}
				}
				// Auto-play runs here when the adapter was ready before the service;
				// refreshAdapter covers the opposite order.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPlayback = false;
				} 
				else if (startPlayback) {	
					playTrack(0);
					startPlayback = false;
				}
			}

			// update UI for repeat and shuffle mode
			updateShuffleIndicator(currentPlaylistMode());
			updateRepeatIndicator(currentRepeatMode());
        }
	
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	/** Callbacks for the audio cache service binding. */
	private ServiceConnection cacheConnection = new ServiceConnection() {
	
		@Override
		public final void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			// Once bound, the cache service selects the shared cache file and then merges this
			// activity's own cache file into it.
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio627804_cache.dat");
		}
	
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			nowPlayingHolder = null;
		}

	};

}
