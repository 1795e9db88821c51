package com.valterio.alanwalker.offline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Both playlist managers through the intents their screens send, and both screens' side. The
 * app's own track arrays hold no feed: FeedArrays answers a screen's arrays with an asset and a
 * feed on 127.0.0.1 where they are read, so the managers' real EXPAND path fetches it.
 * n names the screen and its manager: 1 for Audio627801, 4 for Audio627804.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaylistManagerTest.FeedArrays.class)
public class PlaylistManagerTest {
    /**
     * The middle item has no enclosure and is skipped, so the feed yields two tracks and, with the
     * asset row, three rows in all; the channel's description, category, author and image never
     * reach the expanded list.
     */
    static final String FEED = "<rss xmlns:itunes=\"urn:itunes\"><channel><description>About</description>"
            + "<category>Talk</category><itunes:author>Host</itunes:author><image><url>http://h/art</url></image>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"http://h/1\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Note</title><description>No audio</description></item>"
            + "<item><title>Two</title><description>Second</description>"
            + "<enclosure url=\"http://h/2\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";
    static final int[] BOTH = {1, 4};

    @Implements(Resources.class)
    public static class FeedArrays extends ShadowResources {
        /**
         * Static because the shadow is made per Resources instance and must still see what a test
         * put; tearDown clears it so later tests read the app's own arrays.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject Resources real;

        @Implementation
        protected String[] getStringArray(int id) {
            // Ids a test filled answer from the map; any other id goes to the real Resources
            // through a Direct reflector call, which bypasses this shadow instead of recursing
            // into it.
            String[] own = arrays.get(id);
            return own != null ? own : reflector(Real.class, real).getStringArray(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct String[] getStringArray(int id);
        }
    }

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> heard = new ArrayList<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, closed in
     * tearDown.
     */
    private final TestServer server;
    /**
     * Increases on every start so each onStartCommand gets a distinct start id.
     */
    private int startId;
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    public PlaylistManagerTest() throws Exception {
        server = new TestServer().serve("/feed", 200, "application/rss+xml", FEED.getBytes("UTF-8"))
                .serve("/gone", 404, "text/plain", new byte[0]);
    }

    @Before
    public void setUp() throws Exception {
        // Screens that earlier tests left open stay registered with the sandbox's one
        // LocalBroadcastManager and would answer this test's broadcasts: a new one stands for this process.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static singleton cleared, the next getInstance builds a new manager with no old
        // receivers.
        instance.set(null, null);
        IntentFilter filter = new IntentFilter();
        // A filter rejects intents carrying categories it lacks, so the default category is added
        // so that broadcasts tagged with it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (int n : BOTH) {
            // Both managers hold their playlist statically, so each test begins with neither
            // holding one.
            hand(n, null);
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                // One filter covers all five broadcasts of both managers, so heard records them in
                // arrival order.
                filter.addAction(name(n, "broadcast", b));
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
        for (ActivityController<?> screen : screens) {
            screen.stop();
        }
        FeedArrays.arrays.clear();
        server.close();
    }

    static String name(int n, String kind, String what) {
        // For example name(4, "broadcast", "ERROR") gives prefix(4) followed by
        // Audio627804.PlaylistManager.broadcast.ERROR.
        return prefix(n) + "Audio62780" + n + ".PlaylistManager." + kind + "." + what;
    }

    static String extra(int n, String what) {
        return prefix(n) + "PlaylistManager.extra." + what;
    }

    static String prefix(int n) {
        // Each manager has its own prefix, so action, broadcast and extra names for n=1 and n=4
        // never coincide.
        return n == 1 ? "com.sampledev.alanwalker.offline." : "com.exampledev.alanwalker.offline.";
    }

    static String file(int n) {
        return "Audio62780" + n + "_playlist.json";
    }

    /** The screen's own playlist id. */
    static String id(int n) {
        return n == 1 ? "Audio627801/playlist_1" : "Audio627804/playlist_0";
    }

    int array(int n, int kind) {
        String[] kinds = {"files", "titles", "descriptions", "types"};
        // Finds the array by name at run time; kind 0 to 3 gives files, titles, descriptions,
        // types, so array(4, 1) looks up Audio627804_track_titles, and getIdentifier returns 0
        // when no such array exists.
        return app.getResources().getIdentifier("Audio62780" + n + "_track_" + kinds[kind], "array", app.getPackageName());
    }

    LoadStatus status(int n) {
        // The two managers expose status and the held playlist under different method names, so
        // these helpers pick by n.
        return n == 1 ? Audio627801_PlaylistManager.readStatus(app) : Audio627804_PlaylistManager.getStatus(app);
    }

    static Playlist held(int n) {
        return n == 1 ? Audio627801_PlaylistManager.getCurrentPlaylist() : Audio627804_PlaylistManager.getPlaylist();
    }

    static void hand(int n, Playlist p) {
        if (n == 1) {
            Audio627801_PlaylistManager.setCurrentPlaylist(p);
        } else {
            Audio627804_PlaylistManager.setPlaylist(p);
        }
    }

    Intent intent(int n, String action, String file) {
        // An explicit component in this package sends the intent to the manager class and not to
        // anything matching the action.
        Intent intent = new Intent(name(n, "action", action))
                .setClassName(app, getClass().getPackage().getName() + ".Audio62780" + n + "_PlaylistManager");
        // With a null file no FILENAME extra is set, which the SAVE error check relies on.
        return file == null ? intent : intent.putExtra(extra(n, "FILENAME"), file);
    }

    Intent expand(int n, boolean save) {
        // The intent carries resource ids, not arrays: the manager reads the arrays itself, and
        // that read is where FeedArrays answers.
        Intent intent = intent(n, "EXPAND", file(n)).putExtra(extra(n, "SAVE_AFTER_EXPANDING"), save);
        String[] keys = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(extra(n, keys[i] + "_RES_ID"), array(n, i));
        }
        return intent;
    }

    void feedArrays(int n, String feedUrl) {
        // Columns follow the kinds in array: row 0 is a bundled asset, row 1 the feed, which
        // expansion replaces with the feed's tracks.
        String[][] own = {{"audio62780" + n + "_track1.wav", feedUrl}, {"Tone", "Feed"}, {"tone", "feed"},
                {"asset", "feed"}};
        for (int i = 0; i < 4; i++) {
            FeedArrays.arrays.put(array(n, i), own[i]);
        }
    }

    /** Sends the intent as the screens do, runs it, returns the last broadcast. */
    Intent send(Intent intent) {
        // heard is cleared first so the returned broadcast belongs to this intent; null means the
        // intent broadcast nothing.
        heard.clear();
        app.startService(intent);
        host.runStartedServices();
        return heard.isEmpty() ? null : heard.get(heard.size() - 1);
    }

    /** Starts the intent on the manager's own worker thread, as Android does. */
    void start(Intent intent) {
        ((Service) host.service(intent.getComponent().getClassName())).onStartCommand(intent, 0, ++startId);
    }

    void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about ten seconds, idling the looper each round so broadcasts
        // posted from the worker reach the receiver; fails if the condition never holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            host.idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static void assertHeard(int n, String broadcast, LoadStatus status, Intent heard) {
        assertEquals(name(n, "broadcast", broadcast), heard.getAction());
        // A null status skips the STATUS extra check for broadcasts that need not carry one.
        if (status != null) {
            assertEquals(status.name(), heard.getStringExtra(extra(n, "STATUS")));
        }
    }

    /** Starts an expansion whose feed answers only when the test says; waits for its request. */
    Socket expandOnHold(int n, ServerSocket gate) throws Exception {
        // The feed URL points at the test's own socket, so nothing answers until the test writes a
        // response.
        feedArrays(n, "http://127.0.0.1:" + gate.getLocalPort() + "/feed");
        // An empty list with the screen's own id is held, so the expansion belongs to that
        // screen's playlist.
        hand(n, new Playlist.PlaylistExpander(id(n), null).build());
        start(expand(n, true));
        // accept gives up after 20 seconds instead of hanging if the manager never fetches.
        gate.setSoTimeout(20000);
        Socket request = gate.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "UTF-8"));
        // Reads the request headers up to the blank line, so the request has fully arrived; the
        // socket stays open and keeps the manager waiting.
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
        }
        return request;
    }

    static Playlist full(int n) {
        // Every list and item field is set and the items have two types, so a save and load round
        // trip checks them all.
        AudioItem file = new AudioItem("http://h/a.mp3", "A", "first", AudioItem.Type.FILE);
        file.artist = "Artist";
        file.album = "Album";
        file.year = "2001";
        Playlist p = new Playlist(new ArrayList<>(Arrays.asList(file,
                new AudioItem("b.wav", "B", null, AudioItem.Type.ASSET))));
        p.id = id(n);
        p.title = "T";
        p.description = "D";
        p.genre = "G";
        p.author = "Au";
        p.artwork = "http://h/art";
        p.folder = "audio";
        p.activityClassName = "Audio62780" + n;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.playerState = AudioService.State.Paused;
        // Current index 1 and state Paused are the values the load test restores before comparing
        // dumps.
        p.setCurrentIndex(1);
        return p;
    }

    /** Every field and item of a playlist. */
    static String dump(Playlist p) {
        // String.join writes null fields as null, so a dump also shows which fields are unset.
        StringBuilder b = new StringBuilder(String.join("|", p.id, p.title, p.description, p.genre, p.author,
                p.artwork, p.folder, p.activityClassName, "" + p.type, "" + p.repeatMode, "" + p.playMode,
                "" + p.playerState, "" + p.getCurrentIndex()));
        for (int i = 0; i < p.size(); i++) {
            AudioItem t = p.getItem(i);
            b.append('|').append(String.join(",", t.fileUri, t.title, t.description, t.artist, t.album, t.year,
                    "" + t.type));
        }
        return b.toString();
    }

    ActivityController<? extends Activity> open(int n) {
        Class<? extends Activity> type = n == 1 ? Audio627801.class : Audio627804.class;
        ActivityController<? extends Activity> screen = host.start(type);
        // Kept so tearDown stops every screen a test opened.
        screens.add(screen);
        return screen;
    }

    static PlaylistAdapter rows(Activity screen) {
        // Null until the screen has a playlist to show.
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    static Menu menu(Activity screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    static boolean spinning(Activity screen) {
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        // The refresh item shows a ProgressBar as its action view while working; a missing item
        // counts as not spinning.
        return refresh != null && MenuItemCompat.getActionView(refresh) instanceof ProgressBar;
    }

    @Test
    public void saveWritesThePlaylistAndLoadTellsTheAudioService() throws Exception {
        for (int n : BOTH) {
            Playlist saved = full(n);
            hand(n, saved);
            assertHeard(n, "PLAYLIST_SAVED", null, send(intent(n, "SAVE", file(n))));
            assertEquals(LoadStatus.SAVED, status(n));

            // The notification's PLAY for a playlist the service doesn't hold sends the manager's load intent.
            hand(n, null);
            // The load intent travels inside an immutable PendingIntent, as the notification's
            // PLAY would carry it.
            Intent load = n == 1 ? Audio627801_PlaylistManager.createLoadIntent(app, file(n))
                    : Audio627804_PlaylistManager.createLoadIntent(app, file(n));
            String extra = "com.example.alanwalker.offline.extra.";
            Intent play = new Intent("com.example.alanwalker.offline.audio.action.PLAY", null, app, AudioService.class)
                    .putExtra(extra + "PLAYLIST_ID", id(n)).putExtra(extra + "TRACK_INDEX", 0)
                    .putExtra(extra + "PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(app, n, load, PendingIntent.FLAG_IMMUTABLE));
            // The service lacks the list, fires the load, and the manager's last broadcast is
            // PLAYLIST_LOADED.
            assertHeard(n, "PLAYLIST_LOADED", null, send(play));
            assertEquals(LoadStatus.FRESH, status(n));
            Playlist loaded = held(n);
            AudioService audio = host.service(AudioService.class.getName());
            assertSame(loaded, audio.getPlaylist());
            assertEquals(AudioService.State.Playing, audio.getState());
            // The load started track 0; index and state are set back to what full saved so the two
            // dumps can match.
            loaded.setCurrentIndex(1);
            loaded.playerState = AudioService.State.Paused;
            assertEquals(dump(saved), dump(loaded));

            // A PLAY waiting for a track that only an expansion adds starts once the list is expanded.
            send(play.putExtra(extra + "PLAYLIST_ID", "waiting").putExtra(extra + "TRACK_INDEX", 2));
            // The PLAY above names playlist waiting at index 2, which no held list reaches; once
            // the expansion gives waiting three rows, the service takes that list and moves to
            // index 2.
            feedArrays(n, server.url("/feed"));
            hand(n, new Playlist.PlaylistExpander("waiting", null).build());
            send(expand(n, false));
            assertSame(held(n), audio.getPlaylist());
            assertEquals(2, audio.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void loadAndSaveReportWhatWentWrong() throws Exception {
        for (int n : BOTH) {
            // Nothing saved yet gives NOT_FOUND; SAVE with no held list, or with no file name,
            // gives ERROR_SAVING.
            assertHeard(n, "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND, send(intent(n, "LOAD", file(n))));
            assertHeard(n, "ERROR", LoadStatus.ERROR_SAVING, send(intent(n, "SAVE", file(n))));
            hand(n, full(n));
            assertHeard(n, "ERROR", LoadStatus.ERROR_SAVING, send(intent(n, "SAVE", null)));
            assertEquals(LoadStatus.ERROR_SAVING, status(n));

            // Two days old: stale for the one-day default, taken with a max age of 0.
            send(intent(n, "SAVE", file(n)));
            File saved = new File(app.getFilesDir(), file(n));
            JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
            // The saved timestamp is moved back 2 × 86400000 ms, two days.
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
            assertHeard(n, "PLAYLIST_NOT_LOADED", LoadStatus.STALE, send(intent(n, "LOAD", file(n))));
            // A max age of 0 accepts a file of any age.
            Intent anyAge = intent(n, "LOAD", file(n)).putExtra(extra(n, "MAX_AGE_MILLISECS"), 0L);
            assertHeard(n, "PLAYLIST_LOADED", null, send(anyAge));

            // Unparsable JSON gives ERROR_LOADING, which the manager also keeps as its status.
            Files.write(saved.toPath(), "{not json".getBytes("UTF-8"));
            assertHeard(n, "PLAYLIST_NOT_LOADED", LoadStatus.ERROR_LOADING, send(intent(n, "LOAD", file(n))));
            assertEquals(LoadStatus.ERROR_LOADING, status(n));
        }
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsAsErrorExpandingAndStopsTheSpinner() throws Exception {
        for (int n : BOTH) {
            // The app's own arrays hold no feed, so the first expansion fails; then the feed is
            // pointed at the 404 path.
            assertHeard(n, "ERROR", LoadStatus.ERROR_EXPANDING, send(expand(n, true)));
            feedArrays(n, server.url("/gone"));
            heard.clear();
            Activity screen = open(n).get();
            // Opening the screen gives exactly two broadcasts: its LOAD finds no file, then its
            // EXPAND fails; afterwards there are no rows, no spinner and a visible refresh item
            // for a retry.
            assertHeard(n, "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND, heard.get(0));
            assertHeard(n, "ERROR", LoadStatus.ERROR_EXPANDING, heard.get(1));
            assertEquals(2, heard.size());
            assertNull(rows(screen));
            assertFalse(spinning(screen));
            assertTrue(menu(screen).findItem(R.id.refresh).isVisible());
        }
    }

    @Test
    public void cancelStopsARunningExpansionAndTheLoadQueuedBehindIt() throws Exception {
        for (int n : BOTH) {
            heard.clear();
            try (ServerSocket gate = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
                Socket request = expandOnHold(n, gate);
                // The manager reports expanding while the fetch is held.
                assertTrue(n == 1 ? Audio627801_PlaylistManager.isExpanding(app)
                        : Audio627804_PlaylistManager.isExpanding(app));
                // LOAD queues behind the held expansion and CANCEL ends both, the expansion's
                // broadcast first and then the load's.
                start(intent(n, "LOAD", file(n)));
                start(intent(n, "CANCEL", null));
                await(() -> heard.size() == 2);
                request.close();
            }
            assertHeard(n, "ERROR", LoadStatus.CANCELLED_EXPANDING, heard.get(0));
            assertHeard(n, "ERROR", LoadStatus.CANCELLED_LOADING, heard.get(1));
        }
    }

    @Test
    public void aScreenOpenedWhileItsManagerExpandsWaitsForThePlaylist() throws Exception {
        for (int n : BOTH) {
            try (ServerSocket gate = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
                Socket request = expandOnHold(n, gate);
                Activity screen = open(n).get();
                assertNull(rows(screen));
                assertTrue(spinning(screen));

                // A bare HTTP/1.0 response with the feed body; closing the socket ends the body.
                request.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + FEED).getBytes("UTF-8"));
                request.close();
                await(() -> rows(screen) != null && rows(screen).getItemCount() == 3);
                assertSame(held(n).getItem(2), rows(screen).getItem(2));
                assertFalse(spinning(screen));
                // expandOnHold asks for a save after expanding, so the status ends as SAVED.
                await(() -> status(n) == LoadStatus.SAVED);
            }
        }
    }

    @Test
    public void aFeedListIsExpandedAndRefreshExpandsItAgainKeepingModesAndTrack() throws Exception {
        for (int n : BOTH) {
            // Without feed arrays the screen has nothing to expand and shows no refresh item.
            assertNull(menu(open(n).get()).findItem(R.id.refresh));
            feedArrays(n, server.url("/feed"));
            heard.clear();
            Activity screen = open(n).get();
            // The screen's LOAD finds no file, so it expands and then saves, in that broadcast
            // order.
            assertHeard(n, "PLAYLIST_NOT_LOADED", LoadStatus.NOT_FOUND, heard.get(0));
            assertHeard(n, "PLAYLIST_EXPANDED", null, heard.get(1));
            assertHeard(n, "PLAYLIST_SAVED", null, heard.get(2));
            Playlist first = held(n);
            // The expanded list has the screen's id, folder audio and type AUTOMATIC, no metadata,
            // index -1 and state Stopped; its rows are the asset, then the two feed tracks.
            assertEquals(id(n) + "|null|null|null|null|null|audio|null|AUTOMATIC|OFF|SEQUENTIAL|Stopped|-1"
                    + "|audio62780" + n + "_track1.wav,Tone,tone,null,null,null,ASSET"
                    + "|http://h/1,One,First,null,null,null,FILE|http://h/2,Two,Second,null,null,null,FILE", dump(first));
            assertSame(first.getItem(1), rows(screen).getItem(1));
            // Repeat all and a tap on row 2 set state that the refresh must carry over.
            menu(screen).performIdentifierAction(R.id.repeat_mode_all, 0);
            ((PlaylistAdapter.ItemClickListener) screen).onItemClick(2);
            host.runStartedServices();

            menu(screen).performIdentifierAction(R.id.refresh, 0);
            // The spinner shows as soon as refresh is picked, before the manager runs.
            assertTrue(spinning(screen));
            host.runStartedServices();
            Playlist second = held(n);
            // Refresh builds a new list object, yet it keeps repeat mode and index 2 and replaces
            // the service's list.
            assertNotSame(first, second);
            assertSame(second.getItem(1), rows(screen).getItem(1));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, second.repeatMode);
            assertEquals(2, second.getCurrentIndex());
            assertSame(second, ((AudioService) host.service(AudioService.class.getName())).getPlaylist());
            assertFalse(spinning(screen));

            // The expanded list keeps the description, genre, author and artwork of the list that was
            // expanded, not the feed channel's.
            hand(n, full(n));
            send(expand(n, false));
            Playlist third = held(n);
            assertEquals("D|G|Au|http://h/art", String.join("|", third.description, third.genre, third.author, third.artwork));
        }
    }

    @Test
    public void stopSavesAndRestartLoadsOrExpandsAsTheStatusSays() throws Exception {
        for (int n : BOTH) {
            feedArrays(n, server.url("/feed"));
            ActivityController<? extends Activity> screen = open(n);
            heard.clear();
            // Stopping the screen saves its list.
            screen.pause().stop();
            host.runStartedServices();
            assertHeard(n, "PLAYLIST_SAVED", null, heard.get(0));

            heard.clear();
            // Restart loads the saved file, then saves again.
            screen.restart();
            host.runStartedServices();
            assertHeard(n, "PLAYLIST_LOADED", null, heard.get(0));
            assertHeard(n, "PLAYLIST_SAVED", null, heard.get(1));
            assertSame(held(n).getItem(1), rows(screen.get()).getItem(1));

            screen.stop();
            // An expansion without save leaves status EXPANDED, so the next restart starts EXPAND
            // instead of LOAD; getNextStartedService reads that start without running it.
            send(expand(n, false));
            assertEquals(LoadStatus.EXPANDED, status(n));
            screen.restart();
            assertEquals(name(n, "action", "EXPAND"), shadowOf(app).getNextStartedService().getAction());
        }
    }
}
