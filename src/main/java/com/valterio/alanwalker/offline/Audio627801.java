/*
 * Shows a list of audio tracks, drives playback through a bound AudioService, and keeps the list,
 * the transport controls and the service in step. The playlist is built in onCreate in one of two
 * ways. It is built directly from resource arrays, or it is loaded or expanded by
 * Audio627801_PlaylistManager, whose answers come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * saves the playlist, unbinds the service and unregisters the receivers, so each start repeats the
 * setup. Shuffle and repeat modes and the list position are stored in shared preferences. A row's
 * context menu can share a track, show a track-info dialog filled by a background task, or set the
 * track as a ringtone, notification or alarm sound after two permission steps.
 */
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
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

public class Audio627801 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Used as the id of each playlist this activity builds, in onCreate for the direct build and
     * in expandPlaylist for the manager's placeholder.
     */
    private static final String PLAYLIST_KEY = "Audio627801/playlist_1";

    /**
     * Managed-dialog ids. onCreateDialog and onPrepareDialog switch on them, and removeDialog
     * drops the cached fetching dialog so that the next show creates it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_FETCHING_TRACK_INFO = 3;

    /**
     * File that the playlist manager loads from, saves to and writes after expanding. It is also
     * passed to the load intent built for context group 11.
     */
    private static final String PLAYLIST_FILENAME = "Audio627801_playlist.json";
    /**
     * Name handed to the cache service's merge call when that service connects.
     */
    private static final String CACHE_FILENAME = "Audio627801_cache.dat";

    /**
     * Holds only the shuffle and repeat modes. The list position, player state and current track
     * go to getPreferences instead.
     */
    private static final String PREFERENCE_NAME = "com.sampledev.alanwalker.offline.AudioActivity";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stores a Playlist.PlayMode constant name, which loadSavedShuffleMode reads back through
     * valueOf.
     */
    private static final String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Written by saveListPosition together with the current index, from the local playlist's
     * playerState name.
     */
    private static final String PREFERENCE_STATE = "playerState";
    private static final String PREFERENCE_TRACK = "currentTrack";

    private static final String PREFERENCE_LIST_INDEX = "listIndex";

    /**
     * Bundle keys. Each is written in onSaveInstanceState and read in onCreate, except
     * KEY_TI_SCROLLY, which is written only while the track-info dialog is showing.
     */
    private static final String KEY_GETTING_FTI = "GettingTrackInfo";
    private static final String KEY_LAST_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TI = "ShowingTrackInfo";

    private static final String KEY_TI_TITLE = "TrackInfoTitle";
    private static final String KEY_TI_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TI_ARTIST = "TrackInfoArtist";
    private static final String KEY_TI_YEAR = "TrackInfoYear";
    private static final String KEY_TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TI_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TI_SCROLLY = "TrackInfoScrollY";

    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";

    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * -1 means not yet set. onCreate replaces it with AppInfo.getThemeId, and the value is later
     * passed to AppInfo.getAppName.
     */
    int mThemeId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether to overwrite or clear the title.
     */
    private String mStatusText;

    /**
     * Text for the track-info dialog. onTrackInfoLoaded fills these fields, onPrepareDialog shows
     * them, and the bundle carries them across recreation.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog. It is read from the live view when state is saved
     * and reapplied by a post in onPrepareDialog.
     */
    int mTrackInfoScrollY;

    /**
     * True when the track resources need the playlist manager to expand them. It gates the save in
     * onStop, the reload in onRestart and the refresh menu action.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * When true, index 0 starts playing once both the service and the playlist are ready. onCreate
     * resets it to false, and the connection callback or refreshAdapter clears it after use.
     */
    private boolean mAutoPlayPending;

    /**
     * Set while the activity hands over state for a configuration change and cleared in onPause.
     */
    private boolean mIsRetainingConfig;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it is true.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation through the bundle.
     */
    private boolean mNeedRefreshAction;

    /**
     * Taken from the binder in the connection callback and cleared in onDestroy. Every use checks
     * it for null first, because it stays null until binding completes.
     */
    private AudioService mAudioService;
    boolean mShowingTrackInfo;
    /**
     * The list shown by the adapter. It can be replaced by the service's own instance when both
     * describe the same playlist, so index changes made on either side are then shared.
     */
    private Playlist mPlaylist;
    private SetRingtoneReceiver mRingtoneReceiver;

    /**
     * Display rotation captured in onCreate. It stays -1 when the window manager has no default
     * display.
     */
    private int mDisplayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once by the connection callback or refreshAdapter and then reset to -1.
     */
    private int mAutoPlayIndex = -1;


    @Override
    protected boolean isParentReachable() {
        // The check is delegated to the static checker shared by all instances.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title reuses the toolbar title string.
        return getString(R.string.Audio627801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static boolean sFirstRun = true;
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();


    /**
     * Sets up views, restores saved UI state and builds or requests the playlist. Binding and
     * receiver registration are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers all three receivers through this manager.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio627801_activity_title);

        // Inflates the transport controls. With NO_ID as the inflated id, the root keeps the id
        // from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not yet cached, and each click goes to this
        // activity's onClick.
        if (null == mPlayButton) {
            mPlayButton = findViewById(R.id.play);
        }
        if (null != mPlayButton) {
            mPlayButton.setOnClickListener(this);
        }

        if (null == mPauseButton) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (null != mPauseButton) {
            mPauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat use local lookups because only onClick needs them.
        // The icon updaters look them up again by id.
        ImageButton button = findViewById(R.id.prev);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (null != button) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (null != button) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (null != button) {
            button.setOnClickListener(this);
        }

        // The adapter is attached later by refreshAdapter. Fixed size tells RecyclerView that item
        // changes never resize the list itself.
        mRecyclerView = findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mThemeId == -1) {
            mThemeId = AppInfo.getThemeId(this);
        }

        // Becomes true when a track-info fetch was in flight at save time. It forces a fresh
        // playlist load below so that the fetch can finish against the loaded list.
        boolean reloadingConfig = false;
        if (null != savedInstanceState) {
            mShowingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TI);
            mLastMetadataHtml = savedInstanceState.getString(KEY_LAST_HTML);
            // A non-null item means the fetching dialog was open. Showing that dialog again runs
            // onPrepareDialog, which restarts the task for this item.
            mTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_FTI);
            if (null != mTrackInfoItem) {
                reloadingConfig = true;
            }
            mTrackInfoTitle = savedInstanceState.getString(KEY_TI_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(KEY_TI_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(KEY_TI_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(KEY_TI_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(KEY_TI_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(KEY_TI_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(KEY_TI_SCROLLY, 0);

            mStatusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restoring the status text puts the last title back on screen before the service
            // reconnects.
            if (mStatusText != null) {
                setTrackTitle(mStatusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            mNeedRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            mPlaylistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A negative or missing extra leaves auto-play off.
            mAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayPending = false;

        // When the manager is not busy, this screen decides how to get the playlist. When it is
        // busy, the screen waits for the manager's broadcast.
        if (!Audio627801_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays.
            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio627801_track_types, R.array.Audio627801_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Max age 0 forces a reload from file when the screen is being rebuilt to show
                // track info or to finish a fetch. Otherwise a saved playlist up to one day old is
                // accepted.
                loadPlaylist((mShowingTrackInfo || reloadingConfig) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Direct build for non-expandable tracks. The saved shuffle and repeat modes are
                // applied before build, and refreshAdapter attaches the result at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio627801_track_files,
                        R.array.Audio627801_track_titles, R.array.Audio627801_track_descriptions,
                        R.array.Audio627801_track_types);
                // addTracks returns the expander that is then configured and built, so the mode
                // settings go on that returned object.
                tracksExpander.type = Playlist.Type.AUTOMATIC;
                tracksExpander.playMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.activityClassName = getClass().getName();
                mPlaylist = tracksExpander.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes these flags. A restored instance keeps the values
            // read from the bundle above.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = mNeedRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio627801_track_types, R.array.Audio627801_track_files);
            }
            if (Audio627801_PlaylistManager.isExpanding(this)) {
                // The menu may not exist yet, so the spinner request may only be recorded until
                // onCreateOptionsMenu runs.
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

        // remember the starting display rotation
        WindowManager w = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        // Without a default display, mDisplayRotation keeps -1.
        if (d != null)
            mDisplayRotation = d.getRotation();
        // White selects the theme's toolbar primary color instead of a swatch color.
        applyColorTheme(Color.WHITE);
    }

    /**
     * Last non-white swatch color, used as the background of the transport bar.
     */
    private int mToolbarColor;

    /**
     * Picks a primary and a secondary color and tints the controls with them. Play, pause,
     * previous, next, the title and both time labels get the primary color, and the shuffle and
     * repeat indicators get the secondary color.
     */
    private void applyColorTheme(int color) {
        // White means no swatch, so the primary color comes from the toolbar theme. If the theme
        // attribute is missing, the previous primary color stays.
        if (color == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }
        // The secondary color falls back to the primary one when the theme attribute cannot be
        // resolved.
        secondaryColor = primaryColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.obtainTheme(this, themeRes), primaryColor);
        }

        ImageView btnView = findViewById(R.id.play);
        if (null != btnView) {
            btnView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btnView = findViewById(R.id.pause);
        if (null != btnView) {
            btnView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }

        textView = findViewById(R.id.time_current);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }

        btnView = findViewById(R.id.prev);
        if (null != btnView) {
            btnView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btnView = findViewById(R.id.next);
        if (null != btnView) {
            btnView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start with the secondary tint. updateShuffleIcon and updateRepeatIcon
        // switch them to the primary tint when a mode is on.
        btnView = findViewById(R.id.indicator_shuffle);
        if (null != btnView) {
            btnView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        btnView = findViewById(R.id.indicator_repeat);
        if (null != btnView) {
            btnView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (null != textView) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textOnSwatchColor) {
        // A white swatch leaves the bar background unchanged, but the text color is still applied
        // below.
        if (swatchColor != Color.WHITE) {
            mToolbarColor = swatchColor;
            LinearLayout bar = findViewById(R.id.music_controls);
            if (null != bar) {
                bar.setBackgroundColor(mToolbarColor);
            }
        }

        // The text-on-swatch color becomes the primary color unless it is white, in which case
        // applyColorTheme takes the theme's color.
        applyColorTheme(textOnSwatchColor);
    }

    /**
     * Builds the event name by lowercasing the type and adding a suffix, so "Audio" gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Receives the service once binding completes, then settles which playlist instance the
     * service and this screen share and starts any pending auto-play.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            // The binder carries a reference to the service, so mAudioService can be null here.
            // The later steps check it before use.
            mAudioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;

            // refreshPlaybackUi handles a null service by showing the stopped state, so it is safe
            // to call before the playlist checks below.
            refreshPlaybackUi();

            // A service paused on this playlist restarts the time blink that onStop's state loss
            // left stopped.
            if (null != mAudioService && isCurrentPlaylistPlaying()
                    && mAudioService.getState() == AudioService.State.Paused) {
                if (null != mTimeBlink) {
                    mTimeBlink.start();
                }
            }

            // When the service already holds a non-empty copy of the same playlist, this screen
            // adopts the service's instance so both share one current index and state. Otherwise
            // the service is handed this screen's playlist.
            if (null != mPlaylist && null != mAudioService) {
                Playlist playlist = mAudioService.getPlaylist();
                if (null != playlist && playlist.size() != 0) {
                    if (mPlaylist.isSamePlaylist(playlist)) {
                        mPlaylist = playlist;
                        // On each handover the track offset is reset and auto-resume is turned off
                        // before any play request.
                        mAudioService.trackOffset = 0;
                        mAudioService.setAutoResume(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) mRecyclerView
                                .getAdapter());
                        if (null != adapter) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.trackOffset = 0;
                    mAudioService.setAutoResume(false);
                }

                // The explicit index from the intent wins over the pending index-0 request, and
                // both flags are cleared once playback is requested.
                if (mAutoPlayIndex >= 0) {
                    playTrack(mAutoPlayIndex);
                    mAutoPlayIndex = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }

            // The icons reflect the saved preferences, which may differ from the service's own
            // modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            // Only the flag is cleared. mAudioService keeps its last reference until onDestroy.
            mServiceBound = false;
        }
    };

    private ServiceConnection mCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName component, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;

            mCacheService.selectFile("audio_cache.dat");
            mCacheService.mergeAndDelete(CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName component) {
            mCacheServiceBound = false;
            mCacheMonitor = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkController mTimeBlink = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips mTimeVisible, so successive runs alternate between showing and hiding
            // the current time.
            if (null != mTextTime) {
                if (mTimeVisible) {
                    mTextTime.setVisibility(View.VISIBLE);
                } else {
                    mTextTime.setVisibility(View.INVISIBLE);
                }
                mTimeVisible = !mTimeVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then schedules itself one second later while the
     * service is playing. The loop ends when playback stops or mSeekProgress becomes null.
     */
    private Runnable mProgressTask = new Runnable() {
        @Override
        public final void run() {
            int position;
            if (null != mAudioService && null != mSeekProgress) {
                position = mAudioService.getCurrentPosition();
                // A position of -1 means the service has none, so the time label shows 0:00.
                if (position != -1) {
                    mSeekProgress.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    mSeekProgress.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (mAudioService.isPlaying()) {
                    // Posting through the seek bar runs the task on the UI thread that owns the
                    // view.
                    mSeekProgress.postDelayed(mProgressTask, DateUtils.SECOND_IN_MILLIS);
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // mBindRequested blocks a second bind while the first is waiting for its callback.
        if (!mServiceBound && !mBindRequested) {
            mBindRequested = true;
            Intent intent = new Intent("com.example.alanwalker.offline.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null. onStop nulls them, so every start after a stop
        // registers them again.
        if (mAudioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.alanwalker.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.alanwalker.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.alanwalker.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.alanwalker.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.alanwalker.offline.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioReceiver, intentFilter);
            }
        }

        if (mRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.alanwalker.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.alanwalker.offline.SetRingtoneService.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new SetRingtoneReceiver();
            if (mRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mRingtoneReceiver, intentFilter);
            }
        }

        if (mPlaylistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistReceiver = new PlaylistManagerReceiver();
            if (null != mPlaylistReceiver) {
                mBroadcastManager.registerReceiver(mPlaylistReceiver, intentFilter);
            }
        }

        // Shows the stopped state at once. The connection callback refreshes the UI again once the
        // service is known.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist re-syncs on restart, depending on the status the manager
        // last recorded.
        if (mPlaylistIsExpandable) {
            AdManager.reset();

            LoadStatus status = Audio627801_PlaylistManager.readStatus(this);
            // EXPANDED triggers a fresh expansion, and SAVED reloads the file with a one-day
            // limit. Any other status leaves the playlist as it is.
            if (status == LoadStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == LoadStatus.SAVED) {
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

        // Saving here stores the scroll row and playback state before the screen can be stopped or
        // destroyed.
        saveListPosition();
        mIsRetainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // The banner is loaded again into the same container once delayed ads are allowed.
        AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding, so this save does not overlap
        // that work.
        if (mPlaylistIsExpandable && !Audio627801_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (null != mSyncTask) {
            mSyncTask.cancel(true);
            mSyncTask = null;
        }

        // Unbinding also resets mBindRequested so the next onStart binds again. A bind still
        // waiting for its callback is unbound too.
        if (mServiceBound || mBindRequested) {
            unbindService(mServiceConnection);
            mServiceBound = false;
            mBindRequested = false;
        }

        // Receivers are unregistered and nulled so that onStart registers fresh ones.
        if (mAudioReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistReceiver);
            mPlaylistReceiver = null;
        }

        // Dropping the cached views makes the setters look them up again. With mSeekProgress null,
        // a pending progress tick does nothing and does not reschedule.
        mTextTitle = null;
        mSeekProgress = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels any track-info fetch and clears its item so that nothing restarts it, then
        // releases the service reference.
        if (mGetTrackInfoTask != null) {
            mGetTrackInfoTask.cancel(true);
            mGetTrackInfoTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change. onPause clears the
        // mark.
        mIsRetainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is in flight. onCreate reads its presence as the signal to
        // reload and resume fetching.
        if (mTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_FTI, mTrackInfoItem);
        }

        outState.putString(KEY_LAST_HTML, mLastMetadataHtml);
        outState.putBoolean(KEY_SHOWING_TI, mShowingTrackInfo);
        // The scroll position is saved only while the dialog is up. Otherwise the key is absent
        // and onCreate restores 0.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View view = mTrackInfoView.findViewById(R.id.scrollview);
            if (null != view) {
                mTrackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TI_SCROLLY, mTrackInfoScrollY);
            }
        }
        outState.putString(KEY_TI_TITLE, mTrackInfoTitle);
        outState.putString(KEY_TI_ALBUM, mTrackInfoAlbum);
        outState.putString(KEY_TI_ARTIST, mTrackInfoArtist);
        outState.putString(KEY_TI_YEAR, mTrackInfoYear);
        outState.putString(KEY_TI_SHOUTCAST, mTrackInfoShoutcast);
        outState.putString(KEY_TI_DESCRIPTION, mTrackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, mStartProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, mPlaylistIsExpandable);
        outState.putString(KEY_STATUS_TEXT, mStatusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a background expansion of the track resources. First it installs a placeholder
     * playlist with the current id and modes as the manager's current playlist, so the manager
     * starts from them. The result arrives as a PLAYLIST_EXPANDED broadcast, and the manager is
     * told to save the file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio627801_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.type = Playlist.Type.AUTOMATIC;
        expander.playMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // Must happen before startService so that the manager finds this playlist when it handles
        // the intent.
        Audio627801_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627801_track_files);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627801_track_titles);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627801_track_descriptions);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627801_track_types);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner is stopped by the PLAYLIST_EXPANDED or ERROR broadcast.
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter for mPlaylist, restores the saved scroll row, then handles
     * any pending auto-play once the service is known.
     */
    private void refreshAdapter() {
        if (null == mRecyclerView) {
            return;
        }

        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        if (null == adapter) {
            // Created only once. This activity serves as the context, the row click listener and
            // the context-menu creator.
            adapter = new PlaylistAdapter(this, this, this,
                    mPlaylist, R.layout.audio_list_row_audio627801);
            mRecyclerView.setAdapter(adapter);
        } else {
            adapter = mRecyclerView.getAdapter();
            if (null != adapter) {
                ((PlaylistAdapter) adapter).setPlaylist(mPlaylist);
            }
        }

        // Restored after the data is set so that the saved row index exists in the list.
        restoreListPosition();

        if (null != mPlaylist && null != mAudioService) {
            if (mAutoPlayIndex >= 0) {
                boolean matchingPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                // Playback starts when the service is stopped, or when it is paused on a different
                // playlist. A service paused on this same playlist is left paused.
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !matchingPlaylist)) {
                    playTrack(mAutoPlayIndex);
                }
                // The index is consumed even when playback was not started, so a later refresh
                // will not retry it.
                mAutoPlayIndex = -1;
            } else if (mAutoPlayPending) {
                boolean matchingPlaylist = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !matchingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns before resetting mAutoPlayPending.
                return;
            }
            mAutoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio627801");
    }

    /**
     * Moves the local playlist to the position, then asks the service to play that index through a
     * start intent. Nothing happens unless the adapter has an item at that position and the
     * service is known.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter =
                ((PlaylistAdapter) mRecyclerView.getAdapter());
        AudioItem item = null != adapter ? adapter.getItem(position) : null;

        if (item != null && mAudioService != null) {
            // The service gets this screen's playlist instance, so its index changes are shared
            // with the list.
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.trackOffset = 0;
            mAudioService.setAutoResume(false);

            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.example.alanwalker.offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTrackTitle to look up the title view again on its next call.
            mTextTitle = null;

            // If the service is not bound yet, the same intent is used to bind, and the connection
            // callback refreshes the UI. Otherwise the UI is refreshed now.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private SharedPreferences getModePreferences() {
        return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, and saves it. commit
     * writes synchronously, so the mode is stored before returning. A null or empty message shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (null != prefs) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (null != prefsEditor) {
                prefsEditor.putString(PREFERENCE_REPEAT_MODE, mode.name());
                prefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to both the local and the service playlists. Turning shuffle on reshuffles
     * the local list. The service's list is reshuffled only when there is no local list or
     * hasSameOrder reports false against it.
     */
    private void setShuffleMode(Playlist.PlayMode mode, String toastMessage) {
        Playlist localPlaylist = null;
        Playlist servicePlaylist = null;
        if (mPlaylist != null) {
            localPlaylist = mPlaylist;
            mPlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                localPlaylist.shuffle();
            }
        }
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            if (mode == Playlist.PlayMode.SHUFFLE) {
                boolean sameTracks = localPlaylist != null ? servicePlaylist.hasSameOrder(localPlaylist) : false;
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getModePreferences();
        if (null != prefs) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (null != prefEditor) {
                prefEditor.putString(PREFERENCE_SHUFFLE_MODE, mode.name());
                prefEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference decides first. loadSavedRepeatMode falls back to OFF when nothing is
     * stored, so the playlist and service values are used only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode. With nothing stored, the preference default gives SEQUENTIAL.
     */
    private Playlist.PlayMode getShuffleMode() {
        Playlist.PlayMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.playMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getPlaylistMode();
            } else {
                mode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getModePreferences();
        if (null != prefs) {
            // valueOf throws IllegalArgumentException when the stored name is no longer a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlayMode loadSavedShuffleMode() {
        Playlist.PlayMode shuffleMode = null;
        SharedPreferences prefs = getModePreferences();
        if (null != prefs) {
            // Defaults to SEQUENTIAL. valueOf throws for a stored name that is no longer a
            // PlayMode constant.
            shuffleMode = Playlist.PlayMode.valueOf(prefs.getString(PREFERENCE_SHUFFLE_MODE, Playlist.PlayMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Reads from the activity's own preferences, not getModePreferences. A missing entry scrolls
        // to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt(PREFERENCE_LIST_INDEX, 0);
            if (null != mLayoutManager) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, and when a playlist exists, also its player state name
     * and current index. Nothing is written when the layout manager is null.
     */
    private void saveListPosition() {
        int index = 0;
        if (mLayoutManager != null) {
            index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, so the list reopens at the top.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt(PREFERENCE_LIST_INDEX, index);
                    if (mPlaylist != null) {
                        prefsEditor.putString(PREFERENCE_STATE, mPlaylist.playerState.name());
                        prefsEditor.putInt(PREFERENCE_TRACK, mPlaylist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
    /**
     * Pending ringtone action, with 1 for ringtone, 2 for notification and 3 for alarm. The same
     * number is the permission request code, and -1 means nothing pending. The track field holds
     * the row index waiting for that action.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * A single toast is reused, so a new message replaces the one on screen.
     */
    private Toast toast = null;
    /**
     * Starting colors used until applyColorTheme sets theme-derived ones.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Switches for the context-menu entries and the share action. All are on, and each is checked
     * both where the menu is built and where the item is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Created on the thread that builds the activity. Task callbacks post dialog work through it.
     */
    private final Handler handler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The item is kept for later spinner changes. A spinner requested before the menu existed
        // starts now.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (null != subItem) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                int menuId;
                // ONE_TRACK and ALL_TRACKS have their own entries, and any other mode checks the
                // off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Scrolls only when the service is on this playlist and its index is valid.
                // Otherwise a toast is shown.
                if (isCurrentPlaylistPlaying() && mPlaylist.isValidIndex(mPlaylist.getCurrentIndex())) {
                    mLayoutManager.scrollToPosition(mPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the expansion replaces the list, so
                // refreshAdapter can return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio627801");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes are accepted only once a playlist exists. Without one, handled
                // stays false.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Builds the shared text in order. It tries the service's now-playing text plus
                // the URI of a remote item, then the local current item's description, then a line
                // naming the app.
                String message = "";

                if (mAudioService != null && mAudioService.isTrackLoaded()) {
                    String title = mAudioService.getNowPlayingText();
                    // The no_track placeholder counts as no title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (null != currentItem && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.fileUri;
                    }
                } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    message = describeItem(mPlaylist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, mThemeId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // handled stays false here, so the item also reaches super.onOptionsItemSelected.
                setShuffleMode(Playlist.PlayMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whether or not audio
     * is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return mAudioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null && mPlaylist.isValidIndex(position)) {
            AudioItem item = mPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone type.
            if (ringtoneEnabled && isVoiceCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        // The item id carries the track position and the group id carries the action, as set up in
        // onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        // An item id of -1 carries no row, so it goes to the superclass.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        String message;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // With settings writable, the next step is the storage permission. Otherwise
                    // the write-settings screen is requested first, and onActivityResult continues
                    // from there.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, trackIndex);
                        break;
                    }
                    requestWriteSettings(1, trackIndex);
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, trackIndex);
                        break;
                    }
                    requestWriteSettings(2, trackIndex);
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, trackIndex);
                        break;
                    }
                    requestWriteSettings(3, trackIndex);
                }
                break;
            case 4:
                // Shares one row's description, or the app-name line when the row has no title or
                // URI.
                if (shareEnabled) {
                    intent = null;
                    if (mPlaylist != null) {
                        track = mPlaylist.getItem(trackIndex);
                        if (track != null) {
                            message = describeItem(track);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, mThemeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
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
                // Storing the item and showing the fetching dialog starts the fetch, because
                // onPrepareDialog launches the task for mTrackInfoItem.
                if (mPlaylist != null) {
                    track = mPlaylist.getItem(trackIndex);
                    if (track != null) {
                        mTrackInfoItem = track;
                        showDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                }
                break;
            default:
                switch (item.getGroupId()) {
                    // Downloads the track and then plays it. The play intent is wrapped in a
                    // PendingIntent with its own request code, alongside a PendingIntent that
                    // reloads this playlist file. Fresh codes keep the PendingIntents distinct,
                    // since their matching ignores extras. Live streams and items that are not
                    // downloadable are skipped.
                    case 11:
                        if (mPlaylist != null) {
                            AudioItem audioItem = mPlaylist.getItem(trackIndex);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int nextRequestCode = UniqueIds.next();
                                Playlist originPlaylist = mPlaylist;
                                String originName = audioItem.title;
                                intent = new Intent("com.example.alanwalker.offline.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.example.alanwalker.offline.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
                                if (null != originPlaylist) {
                                    intent.putExtra("com.example.alanwalker.offline.extra.PLAYLIST_ID", originPlaylist.id);
                                }
                                intent.putExtra("com.example.alanwalker.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio627801_PlaylistManager.getActionPrefix());
                                if (null != originName && !originName.isEmpty()) {
                                    intent.putExtra("com.example.alanwalker.offline.extra.TITLE", originName);
                                }
                                Intent loadIntent = Audio627801_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                intent.putExtra("com.example.alanwalker.offline.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                                PendingIntent completedIntent = PendingIntent.getService(this, nextRequestCode, intent, 0);
                                if (null != completedIntent) {
                                    // With the cache service known it is called directly.
                                    // Otherwise a download intent with autoplay carries the same
                                    // PendingIntent.
                                    if (mCacheService != null) {
                                        mCacheService.downloadFile(audioItem.fileUri, false, true, completedIntent);
                                    } else {
                                        intent = new Intent("com.example.alanwalker.offline.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", audioItem.fileUri);
                                        intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY", true);
                                        intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY_INTENT", completedIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Audio", "Play", "Audio627801");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Queues the download without playing, directly or through a download intent
                    // with autoplay off.
                    case 12:
                        if (mPlaylist != null) {
                            AudioItem dlItem = mPlaylist.getItem(trackIndex);
                            if (dlItem != null && dlItem.isDownloadable() && !dlItem.type.isLiveStream()) {
                                if (mCacheService != null) {
                                    mCacheService.enqueueDownload(dlItem.fileUri);
                                } else {
                                    intent = new Intent("com.example.alanwalker.offline.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", dlItem.fileUri);
                                    intent.putExtra("com.example.alanwalker.offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the cache service itself. There is no intent fallback.
                    case 13:
                        if (mPlaylist != null && mCacheService != null) {
                            track = mPlaylist.getItem(trackIndex);
                            if (track != null) {
                                mCacheService.cancelDownload(track.fileUri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both start playback of the row.
                    case 14:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio627801");
                        break;
                    case 15:
                        playTrack(trackIndex);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Audio", "Play", "Audio627801");
                        break;
                    // Pauses only when the row is the service's current track on this same
                    // playlist.
                    case 16:
                        if (mAudioService != null && mPlaylist != null
                                && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(trackIndex)) {
                            mAudioService.trackOffset = 0;
                            mAudioService.setAutoResume(false);
                            startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                        }
                        break;
                    case 17:
                        if (mAudioService != null && mPlaylist != null
                                && mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                                && mPlaylist.isCurrentIndex(trackIndex)) {
                            mAudioService.trackOffset = 0;
                            mAudioService.setAutoResume(false);
                            startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                        }
                        break;
                    // Resets the row's position to 0. The current track is also sought back to the
                    // start. For other rows only the cache's stored progress is reset, and only
                    // when the cache service exists. The rows are redrawn when something changed.
                    case 18:
                        if (mAudioService != null && mPlaylist != null) {
                            boolean posChanged = false;
                            boolean isCurrentTrack = mPlaylist.isSamePlaylist(mAudioService.getPlaylist())
                                    && mPlaylist.isCurrentIndex(trackIndex);
                            if (isCurrentTrack) {
                                mAudioService.trackOffset = 0;
                                mAudioService.setAutoResume(false);
                                mAudioService.seekTo(0);
                                if (null != mCacheService) {
                                    mCacheService.setFileProgress(mPlaylist.getUri(trackIndex), 0);
                                }
                                posChanged = true;
                            } else if (null != mCacheService) {
                                mCacheService.setFileProgress(mPlaylist.getUri(trackIndex), 0);
                                posChanged = true;
                            }
                            if (posChanged) {
                                RecyclerView.Adapter adapter = this.mRecyclerView.getAdapter();
                                if (null != adapter) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the row's cached file, directly or through a delete intent.
                    case 19:
                        if (mPlaylist != null) {
                            AudioItem cItem = mPlaylist.getItem(trackIndex);
                            if (cItem != null) {
                                if (mCacheService != null) {
                                    mCacheService.deleteFile(cItem.fileUri);
                                } else {
                                    intent = new Intent("com.example.alanwalker.offline.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.alanwalker.offline.extra.FROM_URI", cItem.fileUri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                break;
        }

        // Every group handled above reports true, even when its action was skipped.
        return true;
    }

    /**
     * Remembers the pending action and track, then makes sure storage writing is allowed. When
     * granted, the action runs at once. Otherwise a rationale or a direct request is shown, and
     * onRequestPermissionsResult finishes the work.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Cancel or any other button clears the pending action. OK requests the
                        // permission using the pending type as the request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio627801.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // The request code is the action type, which onRequestPermissionsResult maps back to a
            // ringtone type.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }
        // Type 1 maps to ringtone, 2 to notification and 3 to alarm. Any other value does nothing
        // except clear the pending fields.
        switch (requestType) {
            case 1:
                startRingtoneSetting(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startRingtoneSetting(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startRingtoneSetting(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * The same listener serves both buttons, and its which argument tells them apart.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSetting(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSetting(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneSetting(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks for confirmation, then opens the system screen where the user allows this package to
     * write settings. Request code 50 pairs with the check in onActivityResult.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.valterio.alanwalker.offline"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before Android M no separate grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Compared with a track's URI by isNewMetadata and carried in the bundle. It is volatile
     * because it is read from task callbacks as well as the UI thread.
     */
    private volatile String mLastMetadataHtml;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View mTrackInfoView;
    /**
     * The running info task. Dialog cancel and onDestroy cancel it.
     */
    private TrackInfoTask mGetTrackInfoTask;

    /**
     * Fills the dialog fields from the item and the fetched metadata and shows the info dialog.
     * The task fields are cleared at once, so a state save in between will not restart the fetch.
     * The UI work is posted to the main handler.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata) {
        mGetTrackInfoTask = null;
        mTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    String sep;
                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    // No metadata gives just the item title and an empty stream block, which hides
                    // that section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        mTrackInfoTitle = item.title;
                        mTrackInfoShoutcast = "";
                    } else {
                        sep = System.getProperty("line.separator");
                        // A song title is appended after a blank line, so item "Radio" and song
                        // "Tune" give "Radio", an empty line and then "Tune".
                        if (metadata.getSongTitle().length() > 0) {
                            mTrackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline and any other value as online. The listener,
                        // peak, max and bitrate lines follow, separated by line breaks.
                        mTrackInfoShoutcast = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Only the title, stream block and description come from this path. Empty
                    // artist, album and year hide their rows.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = item.description;
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;

                    // Showing the dialog runs onPrepareDialog, which copies these fields into the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewMetadata(item.fileUri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from mLastMetadataHtml. For example "a" against a
     * stored "b" gives true, and a null URI gives false.
     */
    private boolean isNewMetadata(String uri) {
        if (uri != null && !uri.equals(mLastMetadataHtml)) {
            return true;
        }
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_FETCHING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled and removed. Otherwise the cancel just
                        // closes the dialog.
                        if (null != mGetTrackInfoTask) {
                            mGetTrackInfoTask.cancel(true);
                            mGetTrackInfoTask = null;
                            mTrackInfoItem = null;
                            removeDialog(DIALOG_FETCHING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                mTrackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing by OK or by cancel clears the showing flag, so a
                                // recreated activity will not reopen the dialog.
                                mShowingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider and text are shown only when its field is non-empty,
            // and hidden with GONE otherwise.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleText = mTrackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleText.setText(mTrackInfoTitle);
                    } else {
                        // An empty title is replaced by a placeholder so that the title row never
                        // shows blank.
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistText = mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumText = mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new text is laid out.
                        // Otherwise the saved offset could exceed the content height.
                        final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == DIALOG_FETCHING_TRACK_INFO) {
            // Picks the fetch for the stored item. A live stream uses the live-stream info task,
            // an asset uses a file descriptor, and anything else is fetched by URI.
            final AudioItem trackItem = mTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose URI matches mLastMetadataHtml skips the fetch and shows
                    // the dialog with empty metadata.
                    if (isNewMetadata(trackItem.fileUri)) {
                        mTrackInfoItem = trackItem;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoRetrieved(TrackMetadata metadata) {
                                onTrackInfoLoaded(trackItem, metadata);
                            }
                        };
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(streamListener);
                        mGetTrackInfoTask = shoutcastTask;
                        shoutcastTask.execute(trackItem.fileUri);
                        return;
                    }
                    onTrackInfoLoaded(trackItem, TrackMetadata.empty());
                    return;
                }
                mTrackInfoItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfoRetrieved(TrackMetadata metadata) {
                        onTrackInfoLoaded(trackItem, metadata);
                    }
                };
                if (trackItem.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    mGetTrackInfoTask = assetTask;
                    try {
                        String uri = trackItem.fileUri;
                        String folder = mPlaylist.folder;
                        // Asset paths are prefixed with the playlist folder when it is set, so
                        // folder "music" and file "a.mp3" give "music/a.mp3". A null or empty
                        // folder leaves just "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        // On failure the fields are cleared and the dialog removal is posted
                        // rather than done inside this prepare call.
                        e.printStackTrace();
                        mGetTrackInfoTask = null;
                        mTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_FETCHING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamTrackInfoTask urlTask = new StreamTrackInfoTask(listener);
                mGetTrackInfoTask = urlTask;
                urlTask.execute(trackItem.fileUri);
                return;
            }
            // Without an item nothing is fetched, and the dialog removal is posted.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_FETCHING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registered in onStart for the two ringtone-service actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.alanwalker.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.alanwalker.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts by adopting the loaded or expanded playlist,
     * re-expanding when loading failed, and stopping the spinner on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced. It is true when the service has no
                // playlist or is on the one being replaced, and only then does the service receive
                // the new list.
                boolean sameUri = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                // The modes are read before replacement so that the current choice carries over to
                // the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio627801_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.playMode = shuffleMode;
                    mergePlaylist(mPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (sameUri) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.trackOffset = 0;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist restarts the time blink.
                    if (null != mAudioService && isCurrentPlaylistPlaying() &&
                            mAudioService.getState() == AudioService.State.Paused) {
                        if (null != mTimeBlink) {
                            mTimeBlink.start();
                        }
                    }
                }
                return;
            } else if ("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed or stale load falls back to expanding from the resources.
                expandPlaylist();
                return;
            } else if ("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving or a UI refresh, since the
                // expand intent already asked the manager to save.
                boolean sameUri = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio627801_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    mPlaylist = newPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.playMode = shuffleMode;
                    mergePlaylist(mPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameUri) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.trackOffset = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if ("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws when the status extra is not a LoadStatus name. Only
                    // ERROR_EXPANDING stops the spinner.
                    switch (LoadStatus.valueOf(statusValue)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // brings a freshly loaded playlist in line with the one the service is playing
    private void mergePlaylist(Playlist playlist) {
        // Carries the service's current track and player state into the new list, then hands the
        // list to the service. Both callers set mPlaylist to the same object first, so the matches
        // check compares the service's list with the new one.
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                if (!servicePlaylist.matches(mPlaylist)) {
                    // A service playlist that neither matches mPlaylist nor is the same playlist as
                    // the new one is left alone. The early return keeps the new list from taking
                    // over another playlist's playback.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the new list is searched for that
                    // item, then by its file URI, and -1 means nothing is current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfFile(current.fileUri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves the new list's own current index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.playerState = mAudioService.getState();
            }
            // Reached unless the early return fired. The service takes the new list when it had
            // none, when it matched, or when it was the same playlist.
            mAudioService.setPlaylist(playlist);
            mAudioService.trackOffset = 0;
        }
    }

    /**
     * True only when the cache service exists, the name is non-empty and a file exists at the path
     * the service gives for it.
     */
    private boolean hasCachedFile(String fileName) {
        return mCacheService != null && fileName != null && fileName.length() > 0
                && new File(mCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask mSyncTask;

    /**
     * Walks the playlist in the background and reconciles each tracked cache entry with the disk,
     * the network setting and playback. It returns whether any entry changed, and onPostExecute
     * then redraws the rows unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio627801 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && null != activity.mRecyclerView) {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean updated = false;
            if (playlist != null && activity.mCacheService != null) {
                // Network state is read once per run, so every row in a run sees the same values.
                boolean networkAllowed = NetworkChecker.isNetworkAllowed();
                boolean wifiConnected = NetworkChecker.isWifiConnected();
                if (activity.mAudioService != null) {
                    boolean isSamePlaylist = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // The service's current item counts only when the service is on this playlist.
                    AudioItem playingItem = isSamePlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.none();
                    int count = activity.mPlaylist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.mPlaylist.getItem(i);
                        if (null != ai) {
                            String uri = ai.fileUri;
                            boolean isSameItem = ai.isSameAs(playingItem);
                            if (activity.mCacheService.isTracked(uri)) {
                                CacheItem item = activity.mCacheService.getCacheItem(uri);
                                // A cached entry keeps its flag only while the network is allowed
                                // and its file still exists on disk. Otherwise the flag is
                                // cleared.
                                if (item.cached) {
                                    if (!(networkAllowed && activity.hasCachedFile(item.fileName))) {
                                        activity.mCacheService.setFileFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (networkAllowed && activity.hasCachedFile(item.fileName)) {
                                        activity.mCacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.mCacheService.setFileStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // On Wi-Fi a queued entry is queued again, but only for
                                // downloadable items that are not live streams.
                                if (wifiConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.mCacheService.enqueueDownload(ai.fileUri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isSamePlaylist || !isSameItem)) {
                                    activity.mCacheService.setFileStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service state. A stopped service leaves the row as it is and does
                            // not count as a change.
                            if (isSamePlaylist && isSameItem) {
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        activity.mCacheService.setFileStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.mCacheService.setFileStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    activity.mCacheService.setFileStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled, and playback marks
                    // are left alone.
                    int count = activity.mPlaylist.size();
                    updated = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.mPlaylist.getItem(i);
                        if (null != ai) {
                            String uri = ai.fileUri;
                            if (activity.mCacheService.isTracked(uri)) {
                                CacheItem item = activity.mCacheService.getCacheItem(uri);
                                if (item.cached) {
                                    if (networkAllowed && activity.hasCachedFile(item.fileName)) {
                                        continue;
                                    }
                                    activity.mCacheService.setFileFlag(uri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (networkAllowed && activity.hasCachedFile(item.fileName)) {
                                        activity.mCacheService.setFileFlag(uri, true);
                                    } else {
                                        activity.mCacheService.setFileStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }
    }

    /**
     * Turns the service's broadcasts into UI updates. All broadcasts are ignored while the service
     * is on a different playlist or unknown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            String state;
            if ("com.example.alanwalker.offline.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.example.alanwalker.offline.extra.STATE");
                intent.getIntExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
                // The state extra must be present and be a State name. valueOf throws on
                // null or on an unknown name.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the new title, shows the pause button and resets the time to
                    // 0:00.
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (null != mSeekProgress) {
                            mSeekProgress.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time. The title is cleared unless it already
                    // shows the no_track placeholder.
                    case Stopped:
                        if (mSeekProgress == null) {
                            mSeekProgress = findViewById(R.id.seekbar);
                        }
                        if (null != mSeekProgress) {
                            mSeekProgress.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (mStatusText != null &&
                                !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing runs a full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != mTimeBlink) {
                            mTimeBlink.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so they can reflect the new state.
                RecyclerView.Adapter adapter = Audio627801.this.mRecyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.alanwalker.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing.
                if (null != mSeekProgress) {
                    int position = intent.getIntExtra("com.example.alanwalker.offline.extra.SEEK_POSITION", 0);
                    mSeekProgress.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.example.alanwalker.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.example.alanwalker.offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A stopped service that still
                // shows a real title gets an empty title instead.
                if (state == null || state.length() == 0) {
                    state = getString(R.string.no_track);
                } else if (mAudioService != null &&
                        mAudioService.getState() == AudioService.State.Stopped &&
                        mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                    state = "";
                }
                setTrackTitle(state);
            } else if (!"com.example.alanwalker.offline.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.example.alanwalker.offline.broadcast.ERROR".equals(action)) {
                    state = intent.getStringExtra("com.example.alanwalker.offline.extra.ERROR_MESSAGE");
                    if (state != null) {
                        setTrackTitle(state);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A missing telephony manager counts as capable. Otherwise only PHONE_TYPE_NONE means the
     * device cannot take calls.
     */
    private boolean isVoiceCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item and that the item is not a live stream. A ringtone also needs a device that
     * takes calls. It then asks SetRingtoneService to apply the item, and each failed check shows
     * a toast instead.
     */
    private void startRingtoneSetting(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem ai;
            if (mPlaylist != null) {
                ai = null;
                if (mPlaylist.isValidIndex(trackIndex)) {
                    ai = mPlaylist.getItem(trackIndex);
                }
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (isVoiceCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.example.alanwalker.offline.SetRingtoneService.AUDIO_ITEM", ai);
                        intent.putExtra("com.example.alanwalker.offline.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                        intent.putExtra("com.example.alanwalker.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ringtone, notification and alarm types are accepted. Any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only storage is rejected.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds a share line from the title, with any album, artist and year in parentheses. For
     * example "Song", album "Live" and artist "Band" give "Song (Live, Band)". Remote items add
     * their URI, an untitled item falls back to its URI, and the result goes into the listening_to
     * string. Empty input stays empty.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    // The title is non-empty on this path, so a space always separates it from the
                    // URI.
                    description = (title.length() > 0 ? title + " " : title) + item.fileUri;
                } else {
                    description = title;
                }
            } else if (item.fileUri != null && item.fileUri.length() > 0) {
                description = item.fileUri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // Play hands over this screen's playlist first, then asks for its current
                    // index, or 0 when there is no playlist.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.trackOffset = 0;
                    intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    int trackIndex = 0;
                    if (null != mPlaylist) {
                        trackIndex = mPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.example.alanwalker.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Audio", "Play", "Audio627801");
                }
                return;
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
                }
                return;
            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                return;
            } else if (id == R.id.prev) {
                // When the service is on another playlist, only the local selection moves and the
                // rows are redrawn. Nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                } else if (mPlaylist != null) {
                    mPlaylist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                if (getShuffleMode() == Playlist.PlayMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlayMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlayMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Bound means the connection callback has run. Bind-requested covers the gap between
     * bindService and that callback.
     */
    private boolean mServiceBound = false;
    private boolean mBindRequested = false;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private TextView mTextTime;
    private TextView mTextTotal;
    private TextView mTextTitle;
    private SeekBar mSeekProgress;
    /**
     * Flipped by the blink runnable on each run.
     */
    private boolean mTimeVisible = false;

    /**
     * Swaps the refresh item for a progress bar when the menu exists. Otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (null != mRefreshMenuItem) {
            MenuItemCompat.setActionView(mRefreshMenuItem, new ProgressBar(this));
            mStartProgressWhenReady = false;
            return;
        }
        mStartProgressWhenReady = true;
    }

    /**
     * Clears the spinner and any recorded request.
     */
    private void stopRefreshAnimation() {
        if (null != mRefreshMenuItem) {
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
        mStartProgressWhenReady = false;
    }

    private MenuItem mRefreshMenuItem;

    /**
     * Rebuilds the playback controls from the service. When the service is not on this playlist,
     * it shows a disabled bar, zero times and the no_track title. Otherwise it loads the duration,
     * position and title, starts the progress loop while playing and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        mSeekProgress = findViewById(R.id.seekbar);
        if (null == mSeekProgress) {
            return;
        }
        if (mAudioService == null || !isCurrentPlaylistPlaying()) {
            mSeekProgress.setEnabled(false);
            mSeekProgress.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        mSeekProgress.setEnabled(true);
        if (mAudioService.isTrackLoaded()) {
            mSeekProgress.setMax(mAudioService.getDuration());
            // The title is replaced only when there is no title view, no status text or just the
            // placeholder, so a title set by a broadcast is kept.
            if (mTextTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                setTrackTitle(mAudioService.getNowPlayingText());
            }
            int position = mAudioService.getCurrentPosition();
            if (position != -1) {
                mSeekProgress.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            } else {
                mSeekProgress.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = mAudioService.getDuration();
            if (duration != -1) {
                setTotalTime(TimeFormat.format(duration));
            } else {
                setTotalTime("0:00");
            }
            if (mAudioService.isPlaying()) {
                mSeekProgress.postDelayed(mProgressTask, DateUtils.SECOND_IN_MILLIS);
            }
        } else {
            mSeekProgress.setProgress(0);
        }
        mSeekProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only while the service is on this playlist. The time
                // label follows the drag either way.
                if (fromUser && mAudioService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        mAudioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
        });
        updatePlayPauseButtons(mAudioService.isPlaying());
    }

    /**
     * Asks the manager to load the saved file if it is newer than the given age. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.action.LOAD",
                null, this, Audio627801_PlaylistManager.class);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.sampledev.alanwalker.offline.Audio627801.PlaylistManager.action.SAVE",
                null, this, Audio627801_PlaylistManager.class);
        intent.putExtra("com.sampledev.alanwalker.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager reads the playlist to save from its current-playlist slot, so it must be set
        // before the intent is sent.
        Audio627801_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this playlist. In every other
        // case the play button shows.
        boolean playing = isPlaying && isCurrentPlaylistPlaying();
        if (null == mPlayButton) {
            mPlayButton = findViewById(R.id.play);
        }
        if (null != mPlayButton) {
            if (playing) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == mPauseButton) {
            mPauseButton = findViewById(R.id.pause);
        }
        if (null != mPauseButton) {
            if (playing) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and uses the primary tint. Any other mode restores the
     * shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.PlayMode mode) {
        ImageButton btn = findViewById(R.id.indicator_shuffle);
        if (null != btn) {
            Resources res = this.getResources();
            switch (mode) {
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SEQUENTIAL:
                default:
                    btn.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS and OFF share the repeat drawable and
     * differ in tint, primary when on and secondary when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView v = findViewById(R.id.indicator_repeat);
        if (null != v) {
            Resources res = getResources();
            switch (mode) {
                case ONE_TRACK:
                    v.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    v.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                default:
                    v.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Creates the toast on first use and afterwards only changes its text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String timeStr) {
        // The view is looked up lazily so that the setter works after onStop cleared cached views.
        if (null == mTextTotal) {
            mTextTotal = findViewById(R.id.time_total);
        }
        if (null != mTextTotal) {
            mTextTotal.setText(timeStr);
        }
    }

    private void setCurrentTime(String timeStr) {
        if (null == mTextTime) {
            mTextTime = findViewById(R.id.time_current);
        }
        if (null != mTextTime) {
            mTextTime.setText(timeStr);
        }
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be saved and restored.
        mStatusText = title;
        if (null == mTextTitle) {
            mTextTitle = findViewById(R.id.track_title);
        }
        if (null != mTextTitle) {
            mTextTitle.setText(title);
        }
    }

    private void stopTimeBlink() {
        // Stopping the blink also forces the time visible, so it is never left hidden.
        if (null != mTimeBlink && null != mTextTime) {
            mTimeBlink.stop();
            mTextTime.setVisibility(View.VISIBLE);
        }
    }

    private AudioServiceReceiver mAudioReceiver;
    private LocalBroadcastManager mBroadcastManager;
    private PlaylistManagerReceiver mPlaylistReceiver;
    /**
     * Non-null only while a track-info fetch is pending or running.
     */
    AudioItem mTrackInfoItem;
    private AudioCacheService mCacheService;
    private boolean mCacheServiceBound;
    private CacheMonitor mCacheMonitor;
}
