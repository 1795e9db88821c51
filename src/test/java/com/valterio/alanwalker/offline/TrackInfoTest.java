/*
 * Drives both screens through Robolectric with an AppHost. start seeds the service's playlist and
 * opens a screen, pickTrackInfo long-presses a row and clicks the menu entry, and showInfo then
 * runs the queued tasks and returns the info dialog. Tasks only run when a test calls
 * tasks.runAll, so until then the progress dialog stays open, and each test can check it or cancel
 * it first. The last tests call ShoutcastInfoTask directly, through parse or execute against a
 * TestServer.
 */
package com.valterio.alanwalker.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * "Track info" in a row's context menu on both screens: the progress dialog, the task for the
 * row's kind of track and the info dialog it opens; then the rules of the stream's status page.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each UI test repeats its checks on both screens, since each screen has its own playlist and
     * dialogs.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio627801.class, Audio627804.class);
    /** The screens' managed dialogs: the info dialog and the "getting track info" progress dialog. */
    private static final int INFO = 2;
    private static final int PROGRESS = 3;
    /**
     * The info dialog joins its sections with the platform line separator, so the expected strings
     * are built with it.
     */
    private static final String SEP = System.getProperty("line.separator");
    /**
     * The fields, in the order parse reads them: 3 current listeners, status 1, 10 peak, 100 max,
     * 5 unique, bitrate 128, then the song title.
     */
    private static final String STATUS_PAGE = "<html><body>3,1,10,100,5,128,Artist - Song</body></html>";
    /** The tasks run here when a test says, so a test knows what has run. */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private AppHost host;

    @Before
    public void pauseTasks() {
        // This runs before each test, so every AsyncTask started in the test waits in tasks and
        // not on a real thread.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @Test
    public void assetTrackShowsItsTitleTagAndDescription() throws Exception {
        // The retriever's shadow knows a descriptor by its offset in the APK, which holds the assets.
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = start(screenClass);
            // The first row's file is an asset under audio/, named in the screen's files array.
            try (AssetFileDescriptor afd = screen.getAssets().openFd("audio/" + track(screen, "files", 0))) {
                // Registers the tag under the same data source that the screen's retriever will
                // build from this asset's descriptor.
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song One");
            }
            Dialog info = showInfo(screen, 0);
            // The title section is the row's title, a blank line, then the title tag.
            assertEquals(track(screen, "titles", 0) + SEP + SEP + "Song One", text(info, R.id.title_text));
            assertEquals(track(screen, "descriptions", 0), text(info, R.id.description_text));
        }
        // A file without tags: the row's title alone, and no status section.
        Activity screen = start(Audio627801.class);
        Dialog info = showInfo(screen, 1);
        assertEquals(track(screen, "titles", 1), text(info, R.id.title_text));
        assertEquals(track(screen, "descriptions", 1), text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsTheTitleTagFromItsUrl() throws Exception {
        try (TestServer server = new TestServer()) {
            // The 64 zero bytes are never decoded: the shadow retriever answers from the metadata
            // registered for this URL.
            String url = server.serve("/song.wav", 200, "audio/wav", new byte[64]).url("/song.wav");
            ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote Song");
            for (Class<? extends Activity> screenClass : SCREENS) {
                Dialog info = showInfo(start(screenClass, "file", url, "Song", "A remote file"), 0);
                assertEquals("Song" + SEP + SEP + "Remote Song", text(info, R.id.title_text));
                assertEquals("A remote file", text(info, R.id.description_text));
            }
        }
    }

    @Test
    public void liveStreamShowsTheSongAndStatusFromItsServer() throws Exception {
        try (TestServer server = new TestServer()) {
            // The task fetches /7.html on the stream's own host and port; /live itself is never
            // served.
            server.serve("/7.html", 200, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
            for (Class<? extends Activity> screenClass : SCREENS) {
                Dialog info = showInfo(start(screenClass, "stream", server.url("/live"), "Radio", ""), 0);
                assertEquals("Radio" + SEP + SEP + "Artist - Song", text(info, R.id.title_text));
                // From STATUS_PAGE: status 1 gives "online", the listener line shows 3 with 5
                // unique, then peak 10, max 100 and bitrate 128.
                assertEquals("Stream is online" + SEP + "Listeners: 3 (unique: 5)" + SEP + "Peak listeners: 10"
                        + SEP + "Max listeners: 100" + SEP + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
                // An empty description hides its section.
                assertNull(text(info, R.id.description_text));
            }
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() {
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = start(screenClass);
            pickTrackInfo(screen, 0);
            // The cancel happens while the task is still queued; the first idle handles it, runAll
            // then runs the task, and the second idle delivers anything it posts.
            dialog(screen, PROGRESS).cancel();
            host.idle();
            tasks.runAll();
            host.idle();
            assertNull(dialog(screen, PROGRESS));
            assertNull(dialog(screen, INFO));
        }
    }

    @Test
    public void missingAssetClosesTheProgressOrShowsTheEmptyForm() {
        Activity screen = start(Audio627801.class, "asset", "missing.wav", "Gone", "Not there");
        pickTrackInfo(screen, 0);
        // The last dialog shown was the progress one, so no info dialog ever opened on this
        // screen, and the progress dialog is already closed without any task having run.
        assertEquals(PROGRESS, (int) shadowOf(screen).getLastShownDialogId());
        assertNull(dialog(screen, PROGRESS));

        screen = start(Audio627804.class, "asset", "missing.wav", "Gone", "Not there");
        pickTrackInfo(screen, 0);
        assertNull(dialog(screen, PROGRESS));
        // On this screen a missing asset skips the task and opens the info dialog at once, with
        // only the row's own title and description.
        Dialog info = dialog(screen, INFO);
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals("Not there", text(info, R.id.description_text));
        assertNull(text(info, R.id.shoutcast_text));
        assertFalse(tasks.hasQueuedTasks());
    }

    @Test
    public void statusPageLineGivesEachFieldInOrder() {
        // The seven comma-separated fields fill the metadata in order, and the title keeps any
        // commas after the sixth field.
        TrackMetadata m = ShoutcastInfoTask.parse("<html><body>3,0,10,100,5,64,Artist - Song, live</body></html>");
        assertEquals(Arrays.asList(3, 0, 10, 100, 5, 64), Arrays.asList(m.currentListeners, m.status,
                m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate));
        assertEquals("Artist - Song, live", m.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusLineGivesEmptyMetadata() {
        // Both fail: six fields with no title, then letters where numbers belong. assertSame shows
        // that empty() returns one shared instance.
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.parse("<html><body>3,1,10,100,5,128</body></html>"));
        assertSame(TrackMetadata.empty(), ShoutcastInfoTask.parse("<html><body>a,b,c,d,e,f,g</body></html>"));
    }

    @Test
    public void httpErrorGivesEmptyMetadata() throws Exception {
        // The one-element array lets the callback lambda store its result.
        TrackMetadata[] result = new TrackMetadata[1];
        try (TestServer server = new TestServer()) {
            server.serve("/7.html", 500, "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
            new ShoutcastInfoTask(m -> result[0] = m).execute(server.url("/live"));
            // runAll does the fetch; idling the main looper then delivers the result to the
            // callback.
            tasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(TrackMetadata.empty(), result[0]);
    }

    /**
     * Starts the screen with a new host. Tracks given as (type, file, title, description) go first
     * into the service's playlist of the screen's id, which the screen adopts when it binds.
     */
    private Activity start(Class<? extends Activity> screenClass, String... tracks) {
        // Each call replaces the host field, which pickTrackInfo and showInfo use to idle, so
        // those act on the screen started last.
        host = new AppHost();
        if (tracks.length > 0) {
            // Each screen adopts the playlist under its own id, so the seeded track must use the
            // matching one.
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                    screenClass == Audio627801.class ? "Audio627801/playlist_1" : "Audio627804/playlist_0", "Test");
            // addTracks takes files, titles, descriptions, then types, while this method's
            // arguments come as type, file, title, description.
            expander.addTracks(new String[]{tracks[1]}, new String[]{tracks[2]}, new String[]{tracks[3]},
                    new String[]{tracks[0]});
            // The playlist is set before the screen starts, so the screen finds it when it binds.
            host.<AudioService>service(AudioService.class.getName()).setPlaylist(expander.build());
        }
        return host.start(screenClass).get();
    }

    /** Long-presses the row and picks "Track info" in its context menu. */
    private void pickTrackInfo(Activity screen, int row) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // Without measure and layout the RecyclerView has no child views, and getChildAt would
        // return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        assertTrue(rows.getChildAt(row).performLongClick());
        host.idle();
        // The context menu opens as a list dialog, and the entry is found by its label, not by a
        // fixed position.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        while (!screen.getString(R.string.audio_context_menu_track_info).equals(
                entries.getItemAtPosition(position).toString())) {
            position++;
        }
        // The click goes through the list's item click handling, as a tap on that entry would.
        entries.performItemClick(null, position, 0);
        host.idle();
    }

    /** Picks "Track info" for the row, runs its task and gives the info dialog that opens. */
    private Dialog showInfo(Activity screen, int row) {
        pickTrackInfo(screen, row);
        // Before any task runs, only the progress dialog is open.
        assertNotNull(dialog(screen, PROGRESS));
        assertNull(dialog(screen, INFO));
        tasks.runAll();
        host.idle();
        assertNull(dialog(screen, PROGRESS));
        return dialog(screen, INFO);
    }

    /**
     * The screen's dialog of that id while it is open, else null. (Android's removeDialog closes
     * the dialog; Robolectric's only forgets it.)
     */
    private static Dialog dialog(Activity screen, int id) {
        Dialog dialog = shadowOf(screen).getDialogById(id);
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The section's text, or null when the section is hidden. */
    private static String text(Dialog info, int id) {
        assertNotNull(info);
        TextView view = info.findViewById(id);
        // Any visibility other than VISIBLE, such as GONE, counts as hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** An entry of the screen's own track arrays, e.g. ("titles", 0). */
    private static String track(Activity screen, String array, int row) {
        // For example, the Audio627801 screen and "titles" give the array named
        // Audio627801_track_titles.
        String name = screen.getClass().getSimpleName() + "_track_" + array;
        return screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name, "array", screen.getPackageName()))[row];
    }
}
