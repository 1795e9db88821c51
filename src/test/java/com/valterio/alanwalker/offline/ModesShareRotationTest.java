/*
 * Runs each behaviour against both screen classes in SCREENS, reopening a screen in a fresh
 * AppHost whenever a test needs a new AudioService, so that anything seen afterwards must come
 * from stored settings rather than memory. Helpers click views, tap or long-press recycler rows,
 * open the toolbar overflow and read shadows for toasts, started activities, icons and tints;
 * every user action is followed by running the services it started. Shuffle's random order is
 * handled by retrying until the wanted order appears.
 */
package com.valterio.alanwalker.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Shuffle and repeat modes, share, "go to current track" and rotation, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class ModesShareRotationTest {
    /**
     * Its text appears verbatim in the expected share strings.
     */
    private static final String REMOTE = "http://127.0.0.1/remote.mp3";
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio627801.class, Audio627804.class);

    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private AudioService service;

    /** Opens the screen in a fresh host (a new AudioService), closing the one before. */
    private void open(Class<? extends Activity> screenClass) {
        if (controller != null) {
            // Takes the old screen through its normal end of life before a new one opens.
            controller.pause().stop().destroy();
        }
        host = new AppHost();
        // Minute-long clips: no track ends while a test clicks, unless it runs the clock on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = host.start(screenClass);
        screen = controller.get();
        // The same instance the screen bound to, since the host caches one service per class.
        service = host.service(AudioService.class.getName());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.runStartedServices();
    }

    /** Opens the overflow menu as a user does, which prepares it. */
    private Menu overflow() {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        // Hiding first makes showOverflowMenu open the menu afresh each time, so it is prepared
        // with the current state.
        toolbar.hideOverflowMenu();
        toolbar.showOverflowMenu();
        host.idle();
        return toolbar.getMenu();
    }

    private void choose(Menu menu, int id) {
        menu.performIdentifierAction(id, 0);
        host.runStartedServices();
    }

    private boolean checked(int submenu, int item) {
        // The overflow is reopened on each call, so the check reflects the menu as prepared now.
        return overflow().findItem(submenu).getSubMenu().findItem(item).isChecked();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void rowMenu(int row, int entry) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        host.idle();
        // The long-press dialog is a platform AlertDialog; its entries are matched by their label
        // text.
        ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matching the resource string means the wanted entry need not sit at a fixed
            // position.
            if (entries.getItemAtPosition(i).toString().equals(screen.getString(entry))) {
                shadowOf(entries).performItemClick(i);
            }
        }
        host.runStartedServices();
    }

    /**
     * Opens the screen while its manager's status reads LOADING (no playlist yet), then has the
     * manager LOAD a stored list of one selected remote track with album and year.
     */
    private void openWithStoredList(Class<? extends Activity> screenClass, Runnable beforeLoad) throws Exception {
        // Set before opening, so the screen starts without a playlist.
        managerStatus(screenClass, LoadStatus.LOADING);
        open(screenClass);
        beforeLoad.run();
        String name = screenClass.getSimpleName();

        // One track, REMOTE titled "Remote", with album and year set afterwards and made current
        // at index 0.
        Playlist stored = new Playlist.PlaylistExpander(name + "/stored", "Stored")
                .addTracks(new String[] {REMOTE}, new String[] {"Remote"}, new String[] {""}, new String[] {"file"}).build();
        stored.getItem(0).album = "Album";
        stored.getItem(0).year = "1999";
        stored.setCurrentIndex(0);
        String file = name + "_playlist.json";
        new Playlist.PlaylistStore(stored).save(screen, file);
        // Each screen has its own manager class and its own load intent.
        screen.startService(screenClass == Audio627801.class ? Audio627801_PlaylistManager.createLoadIntent(screen, file)
                : Audio627804_PlaylistManager.createLoadIntent(screen, file));
        host.runStartedServices();
    }

    /** The status the screen's playlist manager stores for its screen. */
    private static void managerStatus(Class<? extends Activity> screenClass, LoadStatus status) {
        // The preference file name differs per screen class; STATUS holds the enum's name, written
        // with commit so it is stored before the screen reads it.
        String manager = (screenClass == Audio627801.class ? "com.sampledev" : "com.exampledev")
                + ".alanwalker.offline." + screenClass.getSimpleName() + ".PlaylistManager";
        RuntimeEnvironment.getApplication().getSharedPreferences(manager, 0).edit().putString("STATUS", status.name()).commit();
    }

    private void shareRow(int row) {
        // A synthetic menu item whose id is the row; group id 4 is what the screen's handler
        // treats as share, as the shared() assertions confirm.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(4);
        screen.onContextItemSelected(item);
    }

    private String shared() {
        // Takes the next started activity, so each call consumes one share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String listening(String what) {
        return screen.getString(R.string.listening_to, what);
    }

    private int firstShownRow() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Only rows shown in full count, so a half-visible top row does not.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private int icon(int id) {
        // Drawables are compared by the resource id they were created from.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Object tint(int id) {
        // The ColorFilter is compared only for equality between states, never against a fixed
        // value.
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    @Test
    public void shuffleButtonTogglesTheModeAndScreensOpenedLaterStartInIt() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            Object sequential = tint(R.id.indicator_shuffle);
            click(R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
            Object shuffled = tint(R.id.indicator_shuffle);
            assertNotEquals(sequential, shuffled);

            // A fresh host and service: shuffle still being on shows the mode was stored.
            open(screenClass);
            assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
            assertEquals(shuffled, tint(R.id.indicator_shuffle));
            click(R.id.indicator_shuffle);
            assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(Playlist.PlayMode.SEQUENTIAL, service.getPlaylist().playMode);
            assertEquals(sequential, tint(R.id.indicator_shuffle));
        }
    }

    @Test
    public void repeatButtonCyclesOffOneTrackAllTracksOff() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            Object off = tint(R.id.indicator_repeat);
            // Each row holds the mode after one more click, its toast and its icon; OFF uses the
            // same drawable as ALL_TRACKS, so only the tint tells them apart.
            Object[][] cycle = {
                {Playlist.RepeatMode.ONE_TRACK, R.string.repeating_current_song, R.drawable.ic_repeat_one_black_24dp},
                {Playlist.RepeatMode.ALL_TRACKS, R.string.repeating_all_songs, R.drawable.ic_repeat_black_24dp},
                {Playlist.RepeatMode.OFF, R.string.repeat_is_off, R.drawable.ic_repeat_black_24dp},
            };
            for (Object[] step : cycle) {
                click(R.id.indicator_repeat);
                assertEquals(step[0], service.getRepeatMode());
                assertEquals(screen.getString((Integer) step[1]), ShadowToast.getTextOfLatestToast());
                assertEquals(step[2], icon(R.id.indicator_repeat));
                // The tint equals the starting one exactly when the mode is OFF.
                assertEquals(step[0] == Playlist.RepeatMode.OFF, off.equals(tint(R.id.indicator_repeat)));
            }
        }
    }

    @Test
    public void menuSubmenusSetTheModesAndCheckTheCurrentOnes() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));
            assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_off));
            Object sequential = tint(R.id.indicator_shuffle);

            choose(overflow(), R.id.shuffle_mode_on);
            choose(overflow(), R.id.repeat_mode_all);
            assertEquals(Playlist.PlayMode.SHUFFLE, service.getPlaylist().playMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
            assertNotEquals(sequential, tint(R.id.indicator_shuffle));
            assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
            assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));

            // After reopening, the checked items must come from the stored modes.
            open(screenClass);
            assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
            assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_all));
        }
    }

    @Test
    public void shareMenuNamesThePlayingTrackElseTheSelectedOneElseTheApp() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            // Before the list loads there is no track, so sharing falls back to the app name.
            openWithStoredList(screenClass, () -> {
                choose(overflow(), R.id.share);
                assertEquals(listening(screen.getString(R.string.app_name)), shared());
            });
            choose(overflow(), R.id.share);
            // With the loaded list's current track not yet playing, the text adds album and year
            // in parentheses.
            assertEquals(listening("Remote (Album, 1999) " + REMOTE), shared());

            tapRow(0);
            choose(overflow(), R.id.share);
            // Once the row is tapped and playing, the text is only the title and the uri.
            assertEquals(listening("Remote " + REMOTE), shared());
        }
    }

    @Test
    public void rowShareDescribesItsTrackAndAMissingPlaylistOrRowGivesItsError() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            openWithStoredList(screenClass, () -> {
                // Sharing a row before any playlist exists gives the no-playlist toast.
                shareRow(0);
                assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
            });
            rowMenu(0, R.string.audio_context_menu_share);
            assertEquals(listening("Remote (Album, 1999) " + REMOTE), shared());

            // The list holds one track, so row 1 has no item: the error toast shows and no share
            // activity starts.
            shareRow(1);
            assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(screen).getNextStartedActivity());
        }
    }

    /** On a low screen the list and the track-info dialog both scroll. */
    @Test
    @Config(qualifiers = "w640dp-h310dp")
    public void rotationKeepsStatusTrackInfoDialogListPositionAndSpinnerRequest() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            tapRow(0);
            String title = ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
            rowMenu(0, R.string.audio_context_menu_track_info);
            // The info dialog appears only after a background lookup, so this waits up to about
            // two seconds for an AlertDialog.
            for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
                Thread.sleep(10);
                host.idle();
            }
            ((RecyclerView) screen.findViewById(R.id.recycler)).scrollBy(0, 1000);
            int shown = firstShownRow();
            // The scroll must actually move the list, or the later position checks prove nothing.
            assertTrue(shown > 0);
            AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
            String infoTitle = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
            ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 10);

            // recreate() passes through a configuration change with saved state, as a rotation
            // does.
            controller.recreate();
            screen = controller.get();
            host.runStartedServices();
            // Android reopens a managed dialog that was showing; Robolectric does not.
            screen.showDialog(2);
            host.idle();
            info = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(infoTitle, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            // The dialog's scroll offset of 10 must come back from saved state.
            assertEquals(10, ((ScrollView) info.findViewById(R.id.scrollview)).getScrollY());
            assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
            assertEquals(shown, firstShownRow());
            // A wholly new host still restores the list position, so it is stored beyond instance
            // state.
            open(screenClass);
            assertEquals(shown, firstShownRow());

            // Opened while its manager expands, the screen asks for the spinner, also once rotated.
            managerStatus(screenClass, LoadStatus.EXPANDING);
            open(screenClass);
            controller.recreate();
            Bundle saved = new Bundle();
            // The flag is read from a bundle saved after recreation, so it must survive a second
            // save.
            controller.saveInstanceState(saved);
            assertTrue(saved.getBoolean("StartProgressWhenActionReady"));
        }
    }

    @Test
    public void aStoredRepeatModeIsReadBackAndRulesTheEndOfATrack() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            // One click sets ONE_TRACK; the reopened host must read it back.
            click(R.id.indicator_repeat);
            open(screenClass);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
            assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(R.id.indicator_repeat));
            tapRow(1);
            // 61 seconds runs past the end of the 60-second clip; with ONE_TRACK, track 1 keeps
            // playing instead of moving on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            host.runStartedServices();
            assertTrue(service.isPlaying());
            assertEquals(1, service.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void shuffleOnTheSharedListReordersThePlayOrderNotTheRows() {
        boolean reordered = false;
        // From track 0 a shuffled order of three plays 0, 2, 1 half the time.
        for (int attempt = 0; attempt < 60 && !reordered; attempt++) {
            // A new host on every attempt, so each try shuffles afresh.
            open(Audio627804.class);
            choose(overflow(), R.id.shuffle_mode_on);
            tapRow(0);
            List<Integer> played = new ArrayList<>();
            // Three nexts from track 0 come back to it; the recorded order must hold each track
            // once.
            for (int i = 0; i < 3; i++) {
                played.add(service.getPlaylist().getCurrentIndex());
                click(R.id.next);
            }
            assertEquals(0, service.getPlaylist().getCurrentIndex());
            assertTrue(played.containsAll(Arrays.asList(0, 1, 2)));
            reordered = played.equals(Arrays.asList(0, 2, 1));
        }
        // Sixty attempts at even odds make a spurious failure vanishingly rare.
        assertTrue(reordered);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The rows must still show the titles in resource order, whatever the play order.
        String[] rows = screen.getResources().getStringArray(R.array.Audio627804_track_titles);
        for (int i = 0; i < rows.length; i++) {
            TextView title = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title);
            assertEquals(rows[i], title.getText().toString());
        }
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            open(screenClass);
            choose(overflow(), R.id.goto_current_track);
            // With nothing playing, the command only shows a toast.
            assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            // Reset so the later count covers only the second request.
            ShadowToast.reset();
            tapRow(0);
            // Two nexts from track 0 make track 2 current.
            click(R.id.next);
            click(R.id.next);
            RecyclerView list = screen.findViewById(R.id.recycler);
            LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
            layout.scrollToPosition(0);
            host.idle();
            // Precondition: row 2 is not fully visible before the command.
            assertTrue(layout.findLastCompletelyVisibleItemPosition() < 2);
            choose(overflow(), R.id.goto_current_track);
            host.idle();
            // With a current track there is no toast; instead the list scrolls until row 2 is
            // fully shown.
            assertEquals(0, ShadowToast.shownToastCount());
            assertTrue(layout.findFirstCompletelyVisibleItemPosition() <= 2
                    && layout.findLastCompletelyVisibleItemPosition() >= 2);
        }
    }
}
