/*
 * Robolectric tests that drive each of the two track screens and the AudioService they talk to,
 * then check the service state, the playlist index and the text on screen. Every test goes through
 * open, which ends the previous screen and service in newHost before starting a fresh host, so no
 * playback state carries from one loop pass to the next. The helpers that act on a screen then run
 * the services that the action started, so assertions see the service's reaction and not a queued
 * command. Time moves only when the main looper idles, and the tests rely on 2000 ms reaching the
 * end of a track whose total shows as 0:02.
 */
package com.valterio.alanwalker.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback through both screens and AudioService: rows, controls, audio focus, end of track, notification, auto-play, load-and-play. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Most tests loop over both classes so each check runs once per screen, with the class put in
     * the assert message to tell which screen failed.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio627801.class, Audio627804.class);
    /**
     * Prefix joined to the extra names that the tests put on hand-built AudioService intents.
     */
    private static final String X = "com.example.alanwalker.offline.";

    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService service;
    /**
     * Shadows of every MediaPlayer created, in creation order, filled by the listener set in
     * newHost; tests read the last entry as the player of the track just started.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** A fresh host and AudioService; the screen and service before them end. */
    private void newHost() {
        // The previous screen goes through pause, stop and destroy before a new host replaces it,
        // so it does not outlive the service it was using.
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
        if (service != null) {
            service.onDestroy();
        }
        host = new AppHost();
        // The listener is set again for each host but adds to the same list, which is never
        // cleared, so only the last entry is safe to treat as current.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Kept in a field so tests can query state, playlist and position directly instead of
        // through the screen.
        service = host.service(AudioService.class.getName());
    }

    private Activity open(Class<? extends Activity> cls, Intent intent) {
        newHost();
        // Without an intent, a plain explicit intent for the class is used; tests that need extras
        // such as AutoPlayTrack pass their own.
        controller = host.start(cls, intent != null ? intent : new Intent(RuntimeEnvironment.getApplication(), cls));
        screen = controller.get();
        return screen;
    }

    private String[] titles(Activity s) {
        // Each screen has its own title array, so expected titles are looked up per screen; index
        // i of the result is the title of row i.
        return s.getResources().getStringArray(s instanceof Audio627801 ? R.array.Audio627801_track_titles : R.array.Audio627804_track_titles);
    }

    private static View row(Activity s, int row) {
        RecyclerView list = s.findViewById(R.id.recycler);
        // A RecyclerView only creates row views after measure and layout, so a 480 by 800 pass is
        // forced first; getChildAt then works only for rows that fit in that height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(row);
    }

    private void tapRow(Activity s, int row) {
        row(s, row).performClick();
        // The click sends a command to the service, and running the started services delivers it
        // before the test asserts.
        host.runStartedServices();
    }

    private void click(Activity s, int id) {
        s.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.runStartedServices();
    }

    private static String text(Activity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static void advance(long ms) {
        // Runs everything posted to the main looper within the given span, which includes the
        // clock and seekbar updates and the end of a playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappedRowPlaysAndTheScreenFollows() {
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls, null);
            tapRow(screen, 1);
            assertEquals(cls + " state", AudioService.State.Playing, service.getState());
            assertEquals(titles(screen)[1], text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
            assertEquals("0:02", text(screen, R.id.time_total));
            assertEquals(1, index());
            assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
            // The track lasts 2000 ms, so one second in the clock shows 0:01 and the seekbar,
            // which counts milliseconds, sits from 1000 to 1999.
            advance(1000);
            assertEquals("0:01", text(screen, R.id.time_current));
            int progress = ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress();
            assertTrue(progress >= 1000 && progress < 2000);
        }
    }

    @Test
    public void controlsDriveTheService() {
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls, null);
            String[] titles = titles(screen);
            // With no row selected, play starts row 0.
            click(screen, R.id.play);
            assertEquals(cls + " play", titles[0], text(screen, R.id.track_title));
            advance(1000);
            click(screen, R.id.pause);
            assertEquals(AudioService.State.Paused, service.getState());
            int pausedAt = service.getCurrentPosition();
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            // While paused the current time blinks: it is INVISIBLE right after pause and VISIBLE
            // again 500 ms later.
            assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            advance(500);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
            // Play resumes the paused track where it was, after leaving the screen and coming back.
            controller.pause().stop().restart().start().resume();
            host.runStartedServices();
            click(screen, R.id.play);
            assertEquals(AudioService.State.Playing, service.getState());
            // pausedAt is at least the 1000 ms played before pause, and the resumed position is
            // never earlier than it.
            assertTrue(pausedAt >= 1000);
            assertTrue(service.getCurrentPosition() >= pausedAt);
            click(screen, R.id.next);
            assertEquals(titles[1], text(screen, R.id.track_title));
            // From track 1 the first prev goes to 0 and the second wraps to the last row, 2.
            click(screen, R.id.prev);
            click(screen, R.id.prev);
            assertEquals(titles[2], text(screen, R.id.track_title));
            assertEquals(2, index());
            SeekBar bar = screen.findViewById(R.id.seekbar);
            // Calls the bar's own listener with fromUser true, as a drag to 1500 ms would.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
            host.idle();
            // The player runs on from the new position while the looper idles.
            int position = service.getCurrentPosition();
            // The seek lands at 1500 and the player runs on, but the track ends at 2000, which
            // bounds the position from above.
            assertTrue(position >= 1500 && position < 2000);
            assertEquals("0:01", text(screen, R.id.time_current));
            // Stop clears the title, sets the clock back to 0:00 and brings back the play button.
            menu(R.id.stop);
            assertEquals(AudioService.State.Stopped, service.getState());
            assertEquals("", text(screen, R.id.track_title));
            assertEquals("0:00", text(screen, R.id.time_current));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void aTransientFocusLossPausesUntilFocusComesBackUnlessSwitchedOff() {
        open(Audio627804.class, null);
        tapRow(screen, 0);
        // The listener is the one the service passed with its last audio focus request, so calling
        // it stands in for the system changing focus.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // Turning auto-resume off while already paused by a transient loss keeps the track paused
        // when focus comes back.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());
        // A permanent loss pauses for good.
        click(screen, R.id.play);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Paused, service.getState());
    }

    @Test
    public void endOfTrackFollowsTheRepeatAndPlayModes() {
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls, null);
            // With single repeat, the end of track 2 plays track 2 again: the index stays 2 and
            // the state stays Playing.
            menu(R.id.repeat_mode_single);
            tapRow(screen, 2);
            advance(2000);
            assertEquals(cls + " one track", 2, index());
            assertEquals(AudioService.State.Playing, service.getState());
            // With repeat all, the end of the last track wraps to 0.
            menu(R.id.repeat_mode_all);
            advance(2000);
            assertEquals(0, index());
            // With repeat off, the end of track 0 moves to 1, while the end of the last track, 2,
            // stops playback and clears the title.
            menu(R.id.repeat_mode_off);
            advance(2000);
            assertEquals(1, index());
            tapRow(screen, 2);
            advance(2000);
            assertEquals(AudioService.State.Stopped, service.getState());
            assertEquals("", text(screen, R.id.track_title));
            // SHUFFLE: the tracks follow the service's list in its shuffled order.
            menu(R.id.repeat_mode_all);
            menu(R.id.shuffle_mode_on);
            assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylistMode());
            Playlist list = service.getPlaylist();
            // The expected shuffled order is read from the playlist by calling next four times
            // from index 0, so the test does not fix how shuffle picks; tapping row 0 then plays
            // from that same start.
            list.setCurrentIndex(0);
            List<Integer> order = Arrays.asList(list.next(Playlist.Trigger.MANUAL),
                    list.next(Playlist.Trigger.MANUAL), list.next(Playlist.Trigger.MANUAL), list.next(Playlist.Trigger.MANUAL));
            tapRow(screen, 0);
            for (int expected : order) {
                advance(2000);
                assertEquals(expected, index());
            }
        }
    }

    @Test
    public void aSourceThatFailsShowsTheErrorAsTitle() {
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls, null);
            // Every new player reports a 2000 ms duration and a preparation delay of -1, so
            // preparation never completes by itself and the service stays Preparing until the test
            // fires an event.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, -1));
            tapRow(screen, 0);
            assertEquals(AudioService.State.Preparing, service.getState());
            // Raises error what=1, extra=-1004 on the newest player; the title must show both
            // numbers and the service must leave the foreground.
            players.get(players.size() - 1).invokeErrorListener(1, -1004);
            host.idle();
            assertEquals(cls + " state", AudioService.State.Stopped, service.getState());
            assertEquals("Playback error (1, -1004)", text(screen, R.id.track_title));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void aScreenIgnoresAnotherListsPlayback() {
        // i picks which screen plays; the other is started on the same host without newHost, so
        // both screens share one service.
        for (int i = 0; i < 2; i++) {
            Activity playing = open(SCREENS.get(i), null);
            tapRow(playing, 0);
            Activity other = host.start(SCREENS.get(1 - i)).get();
            assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
            // Its next button only moves its own selection.
            click(other, R.id.next);
            assertTrue(row(other, 0).isActivated());
            // next on the playing screen moves the service to track 1, while the other screen
            // still shows no track, 0:00 and its play button.
            click(playing, R.id.next);
            advance(1000);
            assertEquals(SCREENS.get(i) + " plays on", AudioService.State.Playing, service.getState());
            assertEquals(titles(playing)[1], text(playing, R.id.track_title));
            assertEquals(other.getString(R.string.no_track), text(other, R.id.track_title));
            assertEquals("0:00", text(other, R.id.time_current));
            assertEquals(View.VISIBLE, other.findViewById(R.id.play).getVisibility());
        }
    }

    @Test
    public void playingRunsInTheForegroundWithANotificationThatOpensTheScreen() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            open(cls, null);
            tapRow(screen, 2);
            assertFalse(shadowOf(service).isForegroundStopped());
            Notification notification = shadowOf(service).getLastForegroundNotification();
            assertEquals(titles(screen)[2], shadowOf(notification).getContentText().toString());
            // Sending the content intent records an activity start on the application shadow, read
            // back here to check the target class and the fromNotification extra.
            notification.contentIntent.send();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(cls.getName(), opened.getComponent().getClassName());
            assertTrue(opened.getBooleanExtra("fromNotification", false));
            menu(R.id.stop);
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void autoPlayTrackPlaysOnceTheServiceIsBound() {
        for (Class<? extends Activity> cls : SCREENS) {
            // AutoPlayTrack 2 starts row 2 as soon as the screen is up, with no tap.
            open(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("AutoPlayTrack", 2));
            assertEquals(cls + " state", AudioService.State.Playing, service.getState());
            assertEquals(titles(screen)[2], text(screen, R.id.track_title));
            menu(R.id.stop);
            // Coming back after stop must not replay the AutoPlayTrack extra, so the state stays
            // Stopped.
            controller.pause().stop().restart().start().resume();
            host.runStartedServices();
            assertEquals(AudioService.State.Stopped, service.getState());
        }
    }

    @Test
    public void aPlayForAnotherPlaylistLoadsItThenPlays() throws Exception {
        // Each pair gives a manager's save file and a letter that keeps the playlist id and track
        // URL apart between the two runs.
        String[][] managers = {{"Audio627801_playlist.json", "a"}, {"Audio627804_playlist.json", "b"}};
        for (String[] m : managers) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved/" + m[1], "Saved");
            String url = "http://127.0.0.1:9/" + m[1] + "1.mp3";
            Playlist saved = expander.addTracks(new String[] {"http://127.0.0.1:9/0.mp3", url},
                    new String[] {"Zero", "One"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
            // The list is saved before newHost, so the new service starts without it and can only
            // get it through the load intent.
            new Playlist.PlaylistStore(saved).save(RuntimeEnvironment.getApplication(), m[0]);
            newHost();
            Intent load = m[1].equals("a") ? Audio627801_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), m[0])
                    : Audio627804_PlaylistManager.createLoadIntent(RuntimeEnvironment.getApplication(), m[0]);
            // A PLAY for track 1 of a playlist id the service does not hold, carrying a
            // PendingIntent to the manager's load intent; the checks below expect the list loaded
            // and track 1 playing.
            Intent play = new Intent(service.getPlayAction(), null, RuntimeEnvironment.getApplication(), AudioService.class)
                    .putExtra(X + "extra.TRACK_INDEX", 1)
                    .putExtra(X + "extra.PLAYLIST_ID", "saved/" + m[1])
                    .putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(RuntimeEnvironment.getApplication(), 1, load, 0));
            RuntimeEnvironment.getApplication().startService(play);
            host.runStartedServices();
            assertEquals(m[0], AudioService.State.Playing, service.getState());
            assertEquals("saved/" + m[1], service.getPlaylist().id);
            assertEquals("One", service.getNowPlayingText());
            // Track 1 has an http URI with type file, which the service treats as streaming and
            // hands to the player as its data source.
            assertTrue(service.isStreaming());
            assertEquals(DataSource.toDataSource(url), players.get(players.size() - 1).getDataSource());
        }
    }

    @Test
    public void anIndexPastTheEndLeavesPlaybackAsItIs() {
        open(Audio627804.class, null);
        tapRow(screen, 1);
        // Index 3 is one past the three tracks, so the service keeps playing track 1 and the
        // screen keeps its title.
        RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null, screen, AudioService.class)
                .putExtra(X + "extra.TRACK_INDEX", 3));
        host.runStartedServices();
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(1, index());
        assertEquals(titles(screen)[1], text(screen, R.id.track_title));
    }
}
