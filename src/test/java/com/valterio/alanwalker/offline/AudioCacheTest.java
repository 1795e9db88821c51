/*
 * Exercises AudioCacheService through intents and direct calls inside an AppHost. Every local
 * broadcast the cache classes send is recorded in got, and the tests assert on its order and
 * extras. Two HTTP sources back the downloads: a TestServer for instant replies, and a lazily
 * created HttpServer whose replies stall halfway until the release latch opens, which lets a test
 * act while a download is in flight. Synchronous runs go through host.runStartedServices;
 * deliver() instead lets the service's own worker run, and await() polls with main-looper idling
 * until the background result shows.
 */
package com.valterio.alanwalker.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.valterio.alanwalker.offline.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService's jobs as its callers start them, then the map's and the downloader's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name the cache components use; the helpers build
     * full names from it.
     */
    private static final String X = "com.example.alanwalker.offline.";
    /**
     * Infix of the downloader's broadcast actions; last() and has() put X in front of it.
     */
    private static final String FD = "FileDownloader.broadcast.";
    /**
     * Size of each half that slowUrl serves; the full body is two chunks.
     */
    private static final int CHUNK = 16384;

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; tests that reuse it clear it first.
     */
    private final List<Intent> got = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    };
    private final TestServer server = new TestServer();
    private HttpServer slow;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * Opened at most once per test: slowUrl handlers wait on it before their second half, and
     * stop() opens it so no handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Synchronized because server handlers add to it from pool threads while the test thread reads
     * it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * A counter for deliver() of its own, separate from the host's.
     */
    private int startId;

    public AudioCacheTest() throws Exception {
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Four senders times ten event names gives forty actions, so any broadcast the cache parts
        // send is recorded, whatever the test.
        for (String sender : new String[] {"FileDownloader", "AudioCache", "AudioCacheLoader", "AudioCacheUpdater"})
            for (String name : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR", "STATUS_CHANGE", "DELETED", "SAVED", "LOADED", "ALREADY_IN_CACHE"})
                filter.addAction(X + sender + ".broadcast." + name);
        // An intent matches only if the filter holds all of its categories, so adding DEFAULT lets
        // intents that carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stop() {
        // cache() creates the service if the test never touched it, so onDestroy always has an
        // instance to run on.
        cache().onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Opening the latch frees any slow handler still waiting, so stopping the server and the
        // pool is not held up by it.
        release.countDown();
        server.close();
        if (slow != null)
            slow.stop(0);
        pool.shutdownNow();
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndPlaysIt() throws Exception {
        byte[] body = new byte[20000];
        // A nonzero fill makes the byte comparison catch a file of zeros of the right length.
        Arrays.fill(body, (byte) 7);
        String uri = server.serve("/t.mp3", 200, "audio/mpeg", body).url("/t.mp3");
        select("dl.dat");
        // The autoplay PendingIntent is a broadcast, so firing it shows up in the shadow's list of
        // broadcasts, which is checked at the end of this block.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        start("DOWNLOAD", uri, new Intent().putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play));

        CacheItem item = cache().getCacheItem(uri);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        // The file must sit directly in files/audio_cache, whatever name it was given.
        assertEquals(new File(app.getFilesDir(), "audio_cache").getPath(), new File(item.path).getParent());
        assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names("FileDownloader"));
        Intent progress = last(FD + "PROGRESS");
        assertTrue(progress.getLongExtra(X + "extra.PROGRESS_BYTES", 0) > 0);
        assertEquals(20000, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertEquals("dl.dat", str(progress, "AUDIO_CACHE_FILENAME"));
        List<String> statuses = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().endsWith("STATUS_CHANGE"))
                statuses.add(str(i, "STATUS"));
        // One entry per STATUS_CHANGE broadcast, in order; DOWNLOADING is expected twice in a row,
        // so changing how often a status is announced breaks this list.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(noNotification());
        // Index 0: the autoplay broadcast must be the first broadcast sent through the context.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A track already in the cache is not fetched again and leaves no download notification.
        start("DOWNLOAD", uri, new Intent());
        assertTrue(has("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(noNotification());
    }

    @Test
    public void anHttpErrorOrARefusedTypeEndsInError() {
        // Two failure modes from one server: an HTTP 404, and a 200 whose Content-Type is HTML;
        // each must surface in the error message.
        server.serve("/gone.mp3", 404, "text/plain", new byte[0]).serve("/page.mp3", 200, "text/html; charset=utf-8", "<html>".getBytes());
        for (String path : new String[] {"/gone.mp3", "/page.mp3"}) {
            // Cleared on each pass so names() and last() see only this path's broadcasts.
            got.clear();
            String uri = server.url(path);
            start("DOWNLOAD", uri, new Intent());
            assertEquals(Collections.singletonList("ERROR"), names("FileDownloader"));
            String message = str(last(FD + "ERROR"), "ERROR_MESSAGE");
            // The received text is the assertion message, so a failure shows what was actually
            // reported.
            assertTrue(message, message.contains(path.equals("/gone.mp3") ? "404" : "text/html"));
            assertEquals(message, str(last("AudioCache.broadcast.ERROR"), "ERROR_MESSAGE"));
            assertEquals(uri, str(last("AudioCache.broadcast.ERROR"), "FILE"));
            assertEquals(CacheStatus.ERROR, cache().getCacheItem(uri).status);
            // A failed download must leave no file behind.
            assertFalse(new File(cache().getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelDownloadStopsAQueuedDownload() throws Exception {
        String running = slowUrl("/a.mp3");
        String queued = slowUrl("/b.mp3");
        // Enqueued by direct calls, not intents, so both are queued in order before anything runs.
        cache().enqueueDownload(running);
        cache().enqueueDownload(queued);
        // Cancelled before delivery: the queued download must never reach the server.
        cache().cancelDownload(queued);
        // onStartCommand lets the downloads go on in the service's own thread while the test
        // continues.
        deliver();
        // Opening the latch lets the running download receive its second half.
        release.countDown();
        await(() -> has(FD + "DOWNLOADED") && has(FD + "CANCELLED"));

        assertEquals(CacheStatus.CANCELLED, cache().getCacheItem(queued).status);
        assertFalse(new File(cache().getFilePath(queued)).exists());
        assertEquals(Collections.singletonList("/a.mp3 audio/*"), requests);
        assertEquals(CacheStatus.DOWNLOADED, cache().getCacheItem(running).status);
        // The service must leave the foreground once its queue is empty.
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = server.serve("/d.mp3", 200, "audio/mpeg", new byte[100]).url("/d.mp3");
        start("DOWNLOAD", uri, new Intent());
        String path = cache().getFilePath(uri);
        assertTrue(new File(path).exists());

        // Deleting needs no network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start("DELETE", uri, new Intent());
        // Deletion completes asynchronously, hence await rather than a direct check.
        await(() -> has("AudioCache.broadcast.DELETED"));
        Intent deleted = last("AudioCache.broadcast.DELETED");
        assertEquals(uri, str(deleted, "FROM_URI"));
        assertEquals(path, str(deleted, "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(uri));
    }

    @Test
    public void saveCacheThenLoadItInANewService() {
        select("saved.dat");
        // One entry with progress 1234 and PAUSED gives the save non-default values to keep.
        cache().setFileProgressStatus("http://h/one.mp3", 1234, CacheStatus.PAUSED);
        start("SAVE_CACHE", null, new Intent());
        assertEquals("saved.dat", str(last("AudioCache.broadcast.SAVED"), "FILENAME"));
        assertTrue(app.getFileStreamPath("saved.dat").exists());

        // A new process: nothing registered, a new service instance.
        AudioCacheService.registerCache("saved.dat", null);
        AppHost later = new AppHost();
        AudioCacheService service = later.service(AudioCacheService.class.getName());
        // The new host's runStartedServices delivers LOAD_CACHE to the new instance, not to the
        // first host's service.
        app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", "saved.dat"));
        later.runStartedServices();
        assertTrue(has("AudioCacheLoader.broadcast.LOADED"));
        // Selecting the file after LOADED checks that the loaded entry is reachable through the
        // new instance.
        service.selectFile("saved.dat");
        CacheItem item = service.getCacheItem("http://h/one.mp3");
        assertEquals(CacheStatus.PAUSED, item.status);
        assertEquals(1234, item.progress);
        // Destroyed by hand because stop() only tears down the first host's service.
        service.onDestroy();
    }

    @Test
    public void mergeAndDeleteFoldsTheOtherFileIntoTheCurrentMap() throws Exception {
        // A standalone map saved under another name serves as the file to merge.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://h/b.mp3", "/x/b.mp3");
        other.setFlag("http://h/b.mp3", true);
        other.save(app, "other.dat");
        select("current.dat");
        cache().setFileStatus("http://h/a.mp3", CacheStatus.PAUSED);

        cache().mergeAndDelete("other.dat");
        // The merge starts a service, so the host must run it before the results can be checked.
        host.runStartedServices();
        assertEquals("other.dat", str(last("AudioCache.broadcast.LOADED"), "FILENAME"));
        // The current map's own entry survives the merge next to the merged one.
        assertEquals(CacheStatus.PAUSED, cache().getCacheItem("http://h/a.mp3").status);
        assertTrue(cache().isCached("http://h/b.mp3"));
        assertEquals("/x/b.mp3", cache().getFilePath("http://h/b.mp3"));
        // The merged file is removed asynchronously, hence the poll.
        await(() -> !app.getFileStreamPath("other.dat").exists());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedInThatFile() throws Exception {
        String uri = server.serve("/u.mp3", 200, "audio/mpeg", new byte[300]).url("/u.mp3");
        select("first.dat");
        cache().enqueueDownload(uri);
        // The file is switched while the download for first.dat is pending; the finished download
        // must be recorded in first.dat's stored map, not in the now current second.dat.
        select("second.dat");

        // The updater's SAVED broadcast carries the key and the path where the file was written.
        Intent saved = last("AudioCacheUpdater.broadcast.SAVED");
        assertEquals(uri, str(saved, "KEY"));
        String path = str(saved, "PATH");
        // A length of 300 confirms the whole body was written.
        assertEquals(300, new File(path).length());
        AudioCacheMap stored = AudioCacheMap.load(app, "first.dat");
        assertTrue(stored.isCached(uri));
        assertEquals(path, stored.getPath(uri));
        assertFalse(cache().isTracked(uri));
        assertEquals(uri, str(last("AudioCache.broadcast.DOWNLOADED"), "FROM_URI"));
    }

    @Test
    public void networkCheckerAnswersFromConnectivityAndNoNetworkDownloadsNothing() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        cache();
        assertTrue(NetworkChecker.isAvailable());
        // Robolectric's default active network is connected but not Wi-Fi, so a network is
        // available while Wi-Fi reads false.
        assertFalse(NetworkChecker.isWifiConnected());
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkChecker.isWifiConnected());

        // With no active network downloads are not allowed, so the DOWNLOAD start below must leave
        // no map entry, no downloader broadcast and no notification.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(NetworkChecker.isNetworkAllowed());
        String uri = server.serve("/n.mp3", 200, "audio/mpeg", new byte[10]).url("/n.mp3");
        start("DOWNLOAD", uri, new Intent());
        assertFalse(cache().isTracked(uri));
        assertTrue(names("FileDownloader").isEmpty());
        assertTrue(noNotification());
    }

    @Test
    public void mapReportsStatusChangesAndRoundTripsEveryEntry() throws Exception {
        final List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Records key and status each time the map reports a change.
        map.listener = (key, status) -> changes.add(key + " " + status);
        // Four calls give only three changes: of setPath and setFlag on the new key k1, one
        // reports NONE and the other reports nothing.
        map.setPath("k1", "/c/one.mp3");
        map.setFlag("k1", true);
        map.setStatus("k1", CacheStatus.DOWNLOADED);
        map.setProgressStatus("k2", 42, CacheStatus.PAUSED);
        assertEquals(Arrays.asList("k1 NONE", "k1 DOWNLOADED", "k2 PAUSED"), changes);
        map.save(app, "round.dat");
        AudioCacheMap back = AudioCacheMap.load(app, "round.dat");
        // Every field of each item must survive save and load; comparing the lists gives one
        // assertion per key.
        for (String key : new String[] {"k1", "k2"}) {
            CacheItem a = map.getItem(key), b = back.getItem(key);
            assertEquals(Arrays.asList(a.fileName, a.path, a.status, a.cached, a.progress),
                    Arrays.asList(b.fileName, b.path, b.status, b.cached, b.progress));
        }
    }

    @Test
    public void aCancelMidDownloadRemovesThePartialFile() throws Exception {
        String uri = slowUrl("/m.mp3");
        cache().enqueueDownload(uri);
        deliver();
        // PROGRESS shows the first half has arrived while the handler still waits on the latch.
        await(() -> has(FD + "PROGRESS"));
        File partial = new File(cache().getFilePath(uri));
        assertTrue(partial.length() > 0);

        // Cancelled mid-transfer; the latch opens afterwards so the transfer can notice the cancel
        // and end.
        cache().cancelDownload(uri);
        deliver();
        release.countDown();
        await(() -> has(FD + "CANCELLED"));
        // The partial file must be gone once the cancel is handled.
        assertFalse(partial.exists());
        assertEquals(CacheStatus.CANCELLED, cache().getCacheItem(uri).status);
        assertEquals(Collections.singletonList("/m.mp3 audio/*"), requests);
    }

    private AudioCacheService cache() {
        // Every call returns the host's single cached instance, created on first use.
        return host.service(AudioCacheService.class.getName());
    }

    private void select(String fileName) {
        cache().selectFile(fileName);
        // Selecting a file may start services; running them keeps the test synchronous.
        host.runStartedServices();
    }

    /** Starts the cache service with an action, as the screens' menu handlers do. */
    private void start(String action, String uri, Intent extras) {
        // Each action name has the AudioCache.action. infix after the prefix; the caller's extras
        // are copied in before the optional uri.
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtras(extras);
        // A null uri, as for SAVE_CACHE, adds no FROM_URI extra.
        if (uri != null)
            intent.putExtra(X + "extra.FROM_URI", uri);
        app.startService(intent);
        host.runStartedServices();
    }

    /** Hands started intents over as Android does: onStartCommand, an IntentService then works on its own thread. */
    private void deliver() {
        // Unlike host.runStartedServices, which calls onHandleIntent inline, this lets the service
        // queue the work on its own thread and returns at once.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            host.service(i.getComponent().getClassName()).onStartCommand(i, 0, ++startId);
    }

    /** A track served in two halves; the second waits for release. */
    private String slowUrl(final String path) throws Exception {
        if (slow == null) {
            // Port 0 picks a free port; one server, created on first use, holds every slowUrl path
            // of a test.
            slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // The cached pool lets several stalled handlers run at the same time.
            slow.setExecutor(pool);
            slow.start();
        }
        slow.createContext(path, exchange -> {
            // Each request records its path and Accept header, which the tests compare with exact
            // strings.
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is both chunks, so the client expects more data after the first
            // half.
            exchange.sendResponseHeaders(200, 2 * CHUNK);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[CHUNK]);
                // flush pushes the first half out before the handler blocks.
                out.flush();
                // Waits at most ten seconds, then sends the rest either way.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[CHUNK]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, for example when pool.shutdownNow interrupts the
                // handler.
                Thread.currentThread().interrupt();
            }
        });
        return "http://127.0.0.1:" + slow.getAddress().getPort() + path;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls with 10 ms sleeps, about ten seconds, idling the main looper each time
        // so broadcasts posted from worker threads reach the receiver.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            host.idle();
            Thread.sleep(10);
        }
        // Fails with this final check if the condition never became true.
        assertTrue(condition.getAsBoolean());
    }

    private List<String> names(String sender) {
        List<String> names = new ArrayList<>();
        for (Intent i : got)
            if (i.getAction().startsWith(X + sender + ".broadcast."))
                names.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        return names;
    }

    private static String str(Intent intent, String name) {
        // Extra names share the same prefix plus "extra.", so callers pass only the short name.
        return intent.getStringExtra(X + "extra." + name);
    }

    private boolean noNotification() {
        // True only when the shadow NotificationManager holds no notification at all.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty();
    }

    private boolean has(String action) {
        return last(action) != null;
    }

    private Intent last(String action) {
        // Searches backwards, so the most recent matching broadcast wins; null when none arrived.
        for (int i = got.size() - 1; i >= 0; i--)
            if (got.get(i).getAction().equals(X + action))
                return got.get(i);
        return null;
    }
}
