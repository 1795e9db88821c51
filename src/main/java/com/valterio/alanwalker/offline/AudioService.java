/*
 * Owns a single MediaPlayer and the current Playlist. handlePlay, the NEXT and PREVIOUS actions
 * and onCompletion choose a track index, and playIndex builds and asynchronously prepares a fresh
 * player, which onPrepared starts unless a pause came first. State moves among Stopped, Preparing,
 * Playing and Paused through setState, which copies it into the playlist and broadcasts it, and
 * updateForeground keeps the foreground status and notification in step with it. Audio focus is
 * requested on each play or resume, and focus changes pause or resume playback. A PLAY for a
 * playlist the service does not hold sends that playlist's load intent and waits until the static
 * callbacks deliver the playlist on the main thread.
 */
package com.valterio.alanwalker.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with MediaPlayer. Screens bind to it, hand it their playlist,
 * and drive it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions. Changes go out as local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    /**
     * The public getters at the end return these, so screens can build start intents.
     */
    private static final String ACTION_PLAY = "com.example.alanwalker.offline.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.example.alanwalker.offline.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.example.alanwalker.offline.audio.action.STOP";
    private static final String ACTION_NEXT = "com.example.alanwalker.offline.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.example.alanwalker.offline.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.example.alanwalker.offline.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.example.alanwalker.offline.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.example.alanwalker.offline.extra.PLAYLIST_LOAD_INTENT";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";

    /**
     * The running instance, set in onCreate and cleared in onDestroy. Only read on the main
     * thread, where the playlist managers' callbacks are posted.
     */
    private static AudioService instance;

    /**
     * Added to every TRACK_INDEX that a PLAY names.
     */
    public int trackOffset;

    /**
     * Shared with the screens, and setState writes the player state into it.
     */
    private Playlist playlist;
    /**
     * A new instance is made for every track, and it is null after releasePlayer.
     */
    private MediaPlayer player;
    /**
     * The item handed to the player; kept after a stop until another one plays.
     */
    private AudioItem currentItem;
    private State state = State.Stopped;
    /**
     * True only between onPrepared and the next release. Position, duration and seeking all depend
     * on it.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * Set when a transient loss of audio focus paused playback, so regaining focus resumes it.
     * A permanent loss, a stop, and each explicit action of the screens (setAutoResume(false))
     * clear it.
     */
    private boolean autoResume;
    /**
     * A PLAY for a playlist the service did not hold: its id and track wait for the manager's
     * onPlaylistLoaded or onPlaylistExpanded. Null when nothing waits.
     */
    private String pendingPlaylistId;
    /**
     * -1 means no explicit track, in which case the playlist's current index is used.
     */
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcast;
    private AudioManager audioManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        localBroadcast = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From O on, the player notification needs its channel to exist before startForeground
            // is called.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getAppLabel(),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // Actions arrive through startService, and a null or unknown action does nothing.
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // -1 or any other invalid index is ignored by playIndex.
                playIndex(playlist.next(Playlist.Trigger.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playIndex(playlist.previous());
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens get this instance and call its public methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonFocus();
        stopForeground(true);
        // The field is cleared only if it still points here, so a newer instance that set it is
        // kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // Called by the playlist managers from their worker threads.
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    private static void deliverPlaylist(final Playlist p) {
        if (p == null) {
            return;
        }
        // Posting to the main looper moves the hand-off onto the thread where the service's state
        // is read and changed.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A playlist that arrives after the service is destroyed is dropped.
                if (instance != null) {
                    instance.takePendingPlaylist(p);
                }
            }
        });
    }

    /**
     * Plays the waiting track once a playlist with the waiting id holds it.
     */
    private void takePendingPlaylist(Playlist p) {
        // Playlists other than the awaited one are ignored and the wait continues.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(p.id)) {
            return;
        }
        // For example, a pending -1 with current index 3 plays 3, and with current index -1 it
        // plays 0.
        int index = pendingTrackIndex >= 0 ? pendingTrackIndex : Math.max(p.getCurrentIndex(), 0);
        // An unexpanded list may not hold the track yet; its expansion comes later.
        if (p.isValidIndex(index)) {
            // The wait ends only once the index is valid, so a later delivery with the same id can
            // still complete it.
            pendingPlaylistId = null;
            setPlaylist(p);
            playIndex(index);
        }
    }

    private void handlePlay(Intent intent) {
        // -1 means no track was named.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index >= 0) {
            // The offset shifts the screen's index, so index 2 with offset 5 plays 7, while -1
            // stays -1.
            index += trackOffset;
        }

        // A PLAY for a playlist the service doesn't hold asks its manager to load it first.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Without a load intent, the PLAY is dropped and nothing waits.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                // Stored after the offset was applied, so takePendingPlaylist uses it as is.
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    broadcastError("Unable to load the playlist");
                }
            }
            return;
        }
        // No playlist is held and none was named, so there is nothing to play.
        if (playlist == null) {
            return;
        }

        if (index < 0) {
            // A PLAY with no track resumes a paused track where it stopped.
            if (state == State.Paused) {
                resume();
                return;
            }
            // Otherwise the current track plays from the start, or the first track if there is no
            // current one.
            index = Math.max(playlist.getCurrentIndex(), 0);
        } else if (state == State.Paused && player != null && currentItem.isSameAs(playlist.getItem(index))) {
            // The play button on the paused track resumes it.
            resume();
            return;
        }
        playIndex(index);
    }

    /**
     * Loads the playlist's item at index into a new player and prepares it; onPrepared starts it.
     */
    private void playIndex(int index) {
        // An invalid index leaves the current player playing.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The old player is released first, and the mp != player checks make its late callbacks do
        // nothing.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        streaming = item.isRemote();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Folder "music" and file "a.mp3" give the asset path "music/a.mp3", and with no
                // folder the URI alone is used.
                String path = folder == null || folder.length() == 0 ? item.fileUri : folder + "/" + item.fileUri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player keeps its own reference to the descriptor, so it can be closed
                    // once setDataSource returns.
                    fd.close();
                }
            } else {
                // Remote URIs and plain paths go straight to the player.
                player.setDataSource(item.fileUri);
            }
            // Returns at once, and onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            // IOException from openFd or setDataSource, or a player in the wrong state.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
            return;
        }

        // Focus, state and broadcasts only follow a successful setup, since fail has already
        // reported Stopped.
        requestFocus();
        setState(State.Preparing);
        // Carries no extras, and the title follows in its own broadcast.
        sendBroadcast("com.example.alanwalker.offline.broadcast.TRACK_CHANGED");
        broadcastNowPlayingText();
        updateForeground();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that was released.
        if (mp != player) {
            return;
        }
        // Set even when paused, so resume can start the player directly.
        prepared = true;
        // A pause that came while preparing holds the track.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
            updateForeground();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // The playlist's repeat and play modes pick the next track, or -1 to stop.
        int index = playlist != null ? playlist.next(Playlist.Trigger.AUTOMATIC) : -1;
        if (index < 0) {
            // A negative index ends playback and stops the service.
            stop();
        } else {
            playIndex(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            // For example, what 1 and extra 2 give "Playback error (1, 2)".
            fail("Playback error (" + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Regaining focus resumes only a pause caused by a transient loss, and the flag is cleared
        // either way.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }
            autoResume = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Cleared before pausing, so a later focus gain does not resume.
            autoResume = false;
            pause();
        } else if (state == State.Playing || state == State.Preparing) {
            // transient loss: pause until focus comes back
            pause();
            // Set after pause, which leaves the flag alone. Any other loss value, including a
            // ducking loss, lands in this branch.
            autoResume = true;
        }
    }

    private void pause() {
        // While Playing, the player is paused. While Preparing, only the state changes, so
        // onPrepared will not start it. Stopped and Paused return without a broadcast.
        if (state == State.Playing) {
            player.pause();
        } else if (state != State.Preparing) {
            return;
        }
        setState(State.Paused);
        updateForeground();
    }

    private void resume() {
        if (player == null) {
            return;
        }
        requestFocus();
        // A pause during preparation leaves prepared false, and going back to Preparing lets
        // onPrepared start the player.
        if (prepared) {
            player.start();
            setState(State.Playing);
        } else {
            // onPrepared starts it
            setState(State.Preparing);
        }
        updateForeground();
    }

    private void stop() {
        releasePlayer();
        abandonFocus();
        autoResume = false;
        // STATE_CHANGED Stopped blanks the screens' title; an empty NOW_PLAYING_TEXT would put
        // "no track" in its place.
        setState(State.Stopped);
        stopForeground(true);
        // stopSelf ends the started service, but bound screens keep it alive until they unbind.
        stopSelf();
    }

    /**
     * Stops playback and reports the failure; the error goes last so the screens show it.
     */
    private void fail(String message) {
        stop();
        broadcastError(message);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even when there is no player, so the getters report that nothing is loaded.
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Keeps the playlist's copy of the state in step with the service.
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.example.alanwalker.offline.broadcast.STATE_CHANGED");
        intent.putExtra("com.example.alanwalker.offline.extra.STATE", newState.name());
        intent.putExtra("com.example.alanwalker.offline.extra.PLAYER_TYPE", 0);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * In the foreground with the track's notification while playing or preparing; a paused
     * track keeps its notification outside the foreground.
     */
    private void updateForeground() {
        if (state == State.Playing || state == State.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == State.Paused) {
            // false leaves the paused notification showing.
            stopForeground(false);
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getAppLabel())
                .setContentText(getNowPlayingText())
                .setOngoing(true);
        // Tapping it opens the playlist's screen.
        if (playlist != null && playlist.activityClassName != null) {
            Intent intent = new Intent();
            intent.setClassName(this, playlist.activityClassName);
            intent.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras, and FLAG_IMMUTABLE stops receivers from changing it.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private CharSequence getAppLabel() {
        return getApplicationInfo().loadLabel(getPackageManager());
    }

    private void requestFocus() {
        // Asks for long-term focus on the music stream.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendBroadcast(String action) {
        localBroadcast.sendBroadcast(newBroadcast(action));
    }

    private void broadcastNowPlayingText() {
        Intent intent = newBroadcast("com.example.alanwalker.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.example.alanwalker.offline.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast("com.example.alanwalker.offline.broadcast.ERROR");
        intent.putExtra("com.example.alanwalker.offline.extra.ERROR_MESSAGE", message);
        localBroadcast.sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    /**
     * The loaded track's title; empty when stopped or nothing is loaded.
     */
    public String getNowPlayingText() {
        // Stopped gives an empty title even though currentItem is kept.
        if (state == State.Stopped || currentItem == null || currentItem.title == null) {
            return "";
        }
        return currentItem.title;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    /**
     * Whether regaining audio focus resumes a track that a transient focus loss paused. The
     * screens switch it off before each explicit action; the play button resumes a paused track
     * either way.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The track last handed to the player, or AudioItem.none().
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.none();
    }

    /**
     * True while playing or preparing to play.
     */
    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * True while a remote item is loaded.
     */
    public boolean isStreaming() {
        // Both flags are checked, though releasePlayer clears them together.
        return streaming && player != null;
    }

    /**
     * True when a player is prepared or preparing for a current item.
     */
    public boolean isTrackLoaded() {
        return player != null && currentItem != null;
    }

    public int getDuration() {
        // -1 until onPrepared has run for the current player.
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Position in ms, or -1 when unknown.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int msec) {
        if (prepared) {
            // SEEK_POSITION is the requested position, broadcast without waiting for the seek to
            // finish.
            player.seekTo(msec);
            Intent intent = newBroadcast("com.example.alanwalker.offline.broadcast.POSITION_CHANGED");
            intent.putExtra("com.example.alanwalker.offline.extra.SEEK_POSITION", msec);
            localBroadcast.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is not stored, and getRepeatMode keeps returning OFF.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlaylistMode() {
        return playlist != null ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
