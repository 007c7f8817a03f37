/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that counts requests.
 * The server answers paths ending in .html as text/html, paths starting with /missing with 404,
 * and all others as audio/mpeg with BODY. Commands reach the service through its controller's
 * startCommand, and queries go through its binder. Workers the service starts stay queued on the
 * shadow application until runNext runs them, so each test fixes the order in which loads,
 * downloads and saves finish. A receiver on the LocalBroadcastManager records each broadcast's
 * last action segment, each status change and the progress notification.
 */
package com.galrenor.lawsofhumannature;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static {
        // Bounds every fetch in time: HttpURLConnection takes these when the code sets none.
        System.setProperty("sun.net.client.defaultConnectTimeout", "10000");
        System.setProperty("sun.net.client.defaultReadTimeout", "10000");
    }

    private static final String PKG = "com.galrenor.lawsofhumannature.";
    /**
     * Body served for every path; the download test checks that the cached file holds exactly
     * these bytes and that the final progress reaches their length.
     */
    private static final String BODY = "ID3 not really audio";

    private Application app;
    private HttpServer server;
    /**
     * Counts requests the server handled; volatile because the server's own thread writes it and
     * the test thread reads it.
     */
    private volatile int fetches;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private LocalBroadcastManager broadcasts;
    private final List<String> seen = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    private Notification progress;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so a test names a relay by its bare action:
            // AudioCache.broadcast.DOWNLOADED is recorded as DOWNLOADED.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            seen.add(action);
            if (action.equals("STATUS_CHANGE")) {
                // Recorded as key and status joined by a space, for example "k QUEUED".
                statuses.add(intent.getStringExtra(PKG + "extra.FILE") + " " + intent.getStringExtra(PKG + "extra.STATUS"));
            } else if (action.equals("PROGRESS")) {
                // The service has just posted it; later it leaves the foreground and removes it.
                progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches++;
            String path = exchange.getRequestURI().getPath();
            byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // File deletes run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Only create() is run here: the service gets onCreate, and each test sends its own start
        // commands.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        broadcasts = LocalBroadcastManager.getInstance(app);
        // The filter takes the downloader's PROGRESS and eight of the service's own broadcasts.
        // The workers' broadcasts are not in it, so seen shows only what the service relays.
        IntentFilter filter = new IntentFilter(PKG + "FileDownloader.broadcast.PROGRESS");
        for (String action : Arrays.asList("STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED")) {
            filter.addAction(PKG + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The LocalBroadcastManager outlives a test: nothing registered may reach the next one.
        broadcasts.unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent action(String name) {
        return new Intent(PKG + "AudioCache.action." + name);
    }

    private void send(Intent intent) {
        // Delivers the intent with no flags and start id 1, then drains the main looper so
        // broadcasts the service sent reach the recorder before the test asserts.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the next service the code started, as Android would, and returns its intent.
     */
    @SuppressWarnings("unchecked")
    private Intent runNext() throws Exception {
        // Removes the intent it returns, so each call sees the next service the code started.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", intent);
        // A fresh instance of the class the intent names runs handleIntent on the test thread and
        // is destroyed; the idle then delivers what it broadcast.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
        return intent;
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bound() {
        return ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
    }

    private void load(String filename) throws Exception {
        // LOAD_CACHE makes the named cache current; running its loader at once means later
        // downloads are saved into that file.
        send(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, filename));
        runNext();
    }

    private String download(String path) throws Exception {
        String uri = url(path);
        // requestDownload answers true, and the first service it starts must be FileDownloader;
        // runNext fetches the file before this returns.
        assertTrue(bound().requestDownload(uri));
        assertEquals(FileDownloader.class.getName(), runNext().getComponent().getClassName());
        return uri;
    }

    @Test
    public void startSetsUpChannelAndReceivers() {
        send(action("START"));

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("audio_cache"));
        // One fake reply from each worker. The service relays them as DOWNLOADING, SAVED, ERROR
        // and DOWNLOADED in turn, so a loader's FILE_NOT_FOUND becomes ERROR and an updater's
        // SAVED becomes DOWNLOADED.
        String[] replies = {"FileDownloader.broadcast.DOWNLOADING", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheUpdater.broadcast.SAVED"};
        for (String reply : replies) {
            broadcasts.sendBroadcast(new Intent(PKG + reply).putExtra(AudioCacheService.EXTRA_FROM_URI, "u")
                    .putExtra(AudioCacheService.EXTRA_KEY, "u").putExtra(AudioCacheService.EXTRA_FILENAME, "")
                    .putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, ""));
        }
        idle();
        assertTrue(seen.containsAll(Arrays.asList("DOWNLOADING", "SAVED", "ERROR", "DOWNLOADED")));
    }

    @Test
    public void downloadLandsInCacheAndSavesCurrentCache() throws Exception {
        load("dl");
        AudioCacheController bound = bound();

        String uri = download("/track.mp3");

        File file = new File(bound.getFilePath(uri));
        assertEquals(new File(bound.getCachePath()), file.getParentFile());
        assertEquals(BODY, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertTrue(bound.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, bound.getItem(uri).status);
        assertTrue(seen.indexOf("DOWNLOADING") < seen.indexOf("DOWNLOADED"));
        // Both extras equal the body length, 20 bytes: the last notification captured shows the
        // download complete.
        assertEquals(BODY.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(BODY.length(), progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // With the download done, the service starts a saver for the current cache "dl"; running
        // it sends SAVED, and the file read back lists the URI as downloaded.
        assertEquals("dl", runNext().getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(seen.contains("SAVED"));
        assertTrue(AudioCacheLoader.read(app, "dl").isDownloaded(uri));
    }

    @Test
    public void refusedPageOrHttpErrorGivesError() throws Exception {
        // A .html path is served as text/html and /missing.mp3 as 404; each must end in ERROR with
        // no file left in the cache.
        for (String path : Arrays.asList("/page.html", "/missing.mp3")) {
            seen.clear();
            String uri = download(path);
            assertEquals(path, CacheItem.Status.ERROR, service.getItem(uri).status);
            assertTrue(path, seen.contains("ERROR"));
            assertFalse(path, new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void autoplaySendsPendingIntentWhenDownloaded() throws Exception {
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // Starts the download by command rather than through the binder, with autoplay set and an
        // immutable broadcast PendingIntent to fire.
        send(action("DOWNLOAD").putExtra(AudioCacheService.EXTRA_FROM_URI, url("/auto.mp3"))
                .putExtra(PKG + "extra.AUTOPLAY", true).putExtra(PKG + "extra.AUTOPLAY_INTENT", play));
        runNext();

        // The PendingIntent went out as a global broadcast, which the shadow application records;
        // the service's LocalBroadcastManager broadcasts are not in this list.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedFileIsAlreadyInCacheWithoutFetchOrHeldSave() throws Exception {
        load("ac");
        String uri = download("/again.mp3");
        runNext(); // its save

        // A second request for a cached URI still returns true, but only ALREADY_IN_CACHE follows:
        // no service is started and the server has seen one request in all.
        assertTrue(bound().requestDownload(uri));
        idle();
        assertTrue(seen.contains("ALREADY_IN_CACHE"));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, fetches);
        // No download is left once the next one ends, so the cache is saved.
        download("/next.mp3");
        assertEquals("ac", runNext().getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void deleteRemovesFileAndResetsItem() throws Exception {
        String uri = download("/gone.mp3");
        File file = new File(service.getFilePath(uri));

        // The file delete runs inline through the overridden executor; send's idle then delivers
        // its result, which resets the item to READY and broadcasts DELETED.
        send(action("DELETE").putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertTrue(seen.contains("DELETED"));
        // No longer downloaded: nothing to delete.
        assertFalse(bound().deleteCached(uri));
    }

    @Test
    public void saveOfCurrentCacheOnlyIfChanged() throws Exception {
        load("oc");
        // Right after a load nothing has changed, so ONLY_IF_CHANGED starts no saver.
        send(action("SAVE_CACHE").putExtra(PKG + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // A flag set followed by a status update counts as a change.
        bound().setCacheFlag("k", true);
        service.updateItemStatus("k", CacheItem.Status.READY);
        send(action("SAVE_CACHE").putExtra(PKG + "extra.ONLY_IF_CHANGED", true));
        assertEquals("oc", runNext().getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(seen.contains("SAVED"));
        assertTrue(AudioCacheLoader.read(app, "oc").isDownloaded("k"));

        // A change made after the saver has written, but before its result arrives, is saved next.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        service.updateItemStatus("k", CacheItem.Status.READY);
        send(action("SAVE_CACHE").putExtra(PKG + "extra.ONLY_IF_CHANGED", true));
        // The saver writes, but the looper is not drained, so its result stays queued while the
        // next change is made. The idle below delivers that result, and the later save must still
        // start a saver that writes k as not downloaded.
        Robolectric.buildIntentService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        bound().setCacheFlag("k", false);
        service.updateItemStatus("k", CacheItem.Status.READY);
        idle();
        send(action("SAVE_CACHE").putExtra(PKG + "extra.ONLY_IF_CHANGED", true));
        runNext();
        assertFalse(AudioCacheLoader.read(app, "oc").isDownloaded("k"));
    }

    @Test
    public void loadReadsSavedFileBackAsCurrentCache() throws Exception {
        String uri = download("/kept.mp3");
        String path = service.getFilePath(uri);
        send(action("SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "ld"));
        runNext();
        // Forget the map in memory: only the file is left to load from.
        AudioCacheService.registerMap("ld", null);

        load("ld");
        assertTrue(seen.contains("LOADED"));
        assertTrue(bound().isCached(uri));
        // The loaded map keeps the file path the download was given.
        assertEquals(path, bound().getFilePath(uri));
    }

    @Test
    public void loadOfMissingFileGivesError() throws Exception {
        load("none");
        // A missing file yields exactly one broadcast, ERROR, and nothing else.
        assertEquals(Arrays.asList("ERROR"), seen);
    }

    @Test
    public void downloadForAnotherCacheIsMarkedInItsFile() throws Exception {
        load("ua");
        String uri = url("/other.mp3");
        // Requested while "ua" is current; the load of "ub" is queued behind the download.
        assertTrue(bound().requestDownload(uri));
        send(action("LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "ub"));
        runNext(); // the download, stamped "ua"
        runNext(); // the load of "ub"
        // The download finished after "ub" became current, so the service does not report it as
        // done yet.
        assertFalse(seen.contains("DOWNLOADED"));

        // Instead it starts an updater that marks the URI in "ua"'s own file; DOWNLOADED is sent
        // only after the updater has run.
        assertEquals(AudioCacheUpdater.class.getName(), runNext().getComponent().getClassName());
        assertTrue(seen.contains("DOWNLOADED"));
        AudioCacheMap saved = AudioCacheLoader.read(app, "ua");
        assertTrue(saved.isDownloaded(uri));
        assertTrue(new File(saved.getFilePath(uri)).exists());
    }

    @Test
    public void pastCapacityLeastRecentlyUsedFileIsDeleted() throws Exception {
        String uri = download("/old.mp3");
        File file = new File(service.getFilePath(uri));

        // Each flag set on a new key adds an entry. After capacity new keys the download is the
        // least recently used, and eviction deletes its file through the inline executor.
        for (int i = 0; i < AudioCacheService.getCapacity(); i++) {
            bound().setCacheFlag("k" + i, false);
        }
        idle();
        assertFalse(file.exists());
        assertFalse(service.hasEntry(uri));
        assertTrue(seen.contains("DELETED"));
    }

    @Test
    public void queriesThroughBinder() throws Exception {
        String uri = download("/q.mp3");
        AudioCacheController bound = bound();

        assertEquals(new File(bound.getFilePath(uri)).getName(), bound.getFileName(uri));
        assertTrue(bound.hasEntry(uri));
        assertFalse(bound.hasEntry("other"));
        // An unknown key still yields an item, in state READY, rather than null.
        assertEquals(CacheItem.Status.READY, bound.getItem("other").status);
        bound.setCacheFlag(uri, false);
        assertFalse(bound.isCached(uri));
    }

    @Test
    public void statusChangeIsBroadcast() {
        // A status update alone is broadcast as STATUS_CHANGE with the key and the status name.
        service.updateItemStatus("k", CacheItem.Status.QUEUED);
        idle();
        assertEquals(Arrays.asList("k QUEUED"), statuses);
    }
}
