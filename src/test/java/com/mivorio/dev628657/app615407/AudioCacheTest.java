/*
 * Runs the audio cache services end to end under Robolectric against a local HTTP server on a
 * loopback port. The server offers a normal track, an HTML page behind an .mp3 path, a redirect to
 * a missing path, and a slow body that stalls after its first chunk. Each test builds an
 * AudioCacheService with startCache and queues work through onStartCommand. It then takes the
 * intent the service started from the shadow application and calls that worker's onHandleIntent by
 * hand, idling the main looper so results and local broadcasts arrive. Broadcast actions caught by
 * listen are kept in order in heard, and tearDown releases the slow handler and destroys every
 * service built.
 */
package com.mivorio.dev628657.app615407;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by every extra key the services read, such as FROM_URI, FILENAME and
     * AUDIO_CACHE_FILENAME.
     */
    private static final String E = "com.mivorio.dev628657.app615407.extra.";
    /**
     * Served as the /track.mp3 body and compared byte for byte with the cached file, so a
     * truncated or padded copy fails the test.
     */
    private static final byte[] BODY = new byte[3000];

    /**
     * Counted down by the slow handler once its first 1000 bytes are flushed, so the cancel test
     * knows the download is mid-transfer.
     */
    private final CountDownLatch firstChunkSent = new CountDownLatch(1);
    /**
     * Holds the slow handler before the rest of its body; the cancel test counts it down, and
     * tearDown does too so a blocked handler never waits out its full 10 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Actions of the local broadcasts received, appended on the main looper in arrival order.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Every controller startCache creates, kept so tearDown can destroy each service.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Arrays.fill(BODY, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets other requests be served while the slow handler is blocked on
        // release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", BODY));
        // Answers 200 with an HTML content type although the path ends in .mp3; the test expects
        // the download to be refused.
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=UTF-8", "<html></html>".getBytes("UTF-8")));
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/missing");
            // A length of -1 sends no body, and no context matches /missing, so following the
            // redirect ends in a 404.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares 200000 bytes but sends only 1000 before waiting, which keeps the client
            // blocked mid-body until release opens.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1000]);
                out.flush();
                firstChunkSent.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[199000]);
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Release first so the slow handler can finish writing before the server shuts down.
        release.countDown();
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
        // LocalBroadcastManager outlives the test: take the service's receivers off it.
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
    }

    /**
     * Sends a 200 whose length equals the body's, so the client reads exactly body.length bytes.
     */
    private static void reply(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs everything queued on the paused main looper; service results and LocalBroadcastManager
     * deliveries reach the test only after this.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // With CATEGORY_DEFAULT on the filter, broadcasts that carry that category still match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Drains the shadow started-service queue until an intent for the given class turns up,
     * discarding the ones for other services it passes over; fails if the queue runs out first.
     */
    private Intent nextStarted(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        assertNotNull(service.getSimpleName() + " was not started", intent);
        return intent;
    }

    private AudioCacheService startCache(String cacheName) {
        // Only onCreate runs; the service is never bound or started through the controller, so the
        // test calls its methods directly.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        AudioCacheService service = controller.get();
        service.switchCache(cacheName, false);
        return service;
    }

    private static Intent request(String action, String uri) {
        // Builds a cache action with the URI attached; for example, request("DELETE", uri) gives
        // the action ending in AudioCache.action.DELETE.
        return new Intent("com.mivorio.dev628657.app615407.AudioCache.action." + action).putExtra(E + "FROM_URI", uri);
    }

    private FileDownloader download(AudioCacheService service, String uri) {
        // The item must already be QUEUED here, before any downloader has run.
        service.onStartCommand(request("DOWNLOAD", uri), 0, 1);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getCacheItem(uri).status);
        // A fresh FileDownloader; the caller hands it the intent the service started.
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    @Test
    public void downloadEndsInCacheAndSavedMapLoadsBack() throws IOException {
        AudioCacheService service = startCache("audio_cache.dat");
        listen("com.mivorio.dev628657.app615407.AudioCache.broadcast.DOWNLOADED",
                "com.mivorio.dev628657.app615407.AudioCache.broadcast.SAVED");
        String uri = url("/track.mp3");
        // The download runs synchronously on the test thread, so the file is complete once this
        // returns.
        download(service, uri).onHandleIntent(nextStarted(FileDownloader.class));
        idle();

        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.cached);
        assertTrue(item.fileName.endsWith(".mp3"));
        File file = new File(service.getCachedFilePath(uri));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));

        // The last download ending saves the dirty cache.
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(nextStarted(AudioCacheSaver.class));
        idle();
        assertEquals(Arrays.asList("com.mivorio.dev628657.app615407.AudioCache.broadcast.DOWNLOADED",
                "com.mivorio.dev628657.app615407.AudioCache.broadcast.SAVED"), heard);

        // The saved map is read back through an explicit loader intent, not one the service
        // started.
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(E + "FILENAME", "audio_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.findCacheMap("audio_cache.dat");
        // The loader produces a new map object; the service adopts it only after the looper runs.
        assertNotSame(service.cacheMap, loaded);
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(file.getAbsolutePath(), loaded.getPath(uri));
        idle();
        assertSame(loaded, service.cacheMap);
    }

    @Test
    public void htmlAnswerIsRefused() {
        AudioCacheService service = startCache("html_cache.dat");
        String uri = url("/page.mp3");
        // The server answers 200, but the HTML content type must leave the item in ERROR with no
        // file written.
        download(service, uri).onHandleIntent(nextStarted(FileDownloader.class));
        idle();
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws InterruptedException {
        AudioCacheService service = startCache("cancel_cache.dat");
        String uri = url("/slow.mp3");
        final FileDownloader downloader = download(service, uri);
        final Intent job = nextStarted(FileDownloader.class);
        // onHandleIntent blocks while reading the stalled body, so it runs on its own thread to
        // keep the test thread free to send the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(job));
        worker.start();
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

        Intent cancel = new Intent("com.mivorio.dev628657.app615407.FileDownloader.action.CANCEL")
                .putExtra(E + "FROM_URI", uri).putExtra(E + "TIMESTAMP", System.currentTimeMillis())
                .putExtra(E + "AUDIO_CACHE_FILENAME", service.currentCacheName);
        // The cancel reaches the same downloader instance through onStartCommand while its worker
        // thread is still inside the transfer.
        downloader.onStartCommand(cancel, 0, 2);
        // Wakes the server so the worker's blocked read returns and it can see the cancel.
        release.countDown();
        // Bounded join; a downloader that ignores the cancel would still be alive and fail the
        // next check.
        worker.join(10000);
        assertFalse(worker.isAlive());
        idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCachedFilePath(uri)).exists());
    }

    @Test
    public void offlineDeleteRemovesCachedFileAndNoDownloadStarts() throws IOException {
        // AsyncTasks run inline on the calling thread, so the delete completes within
        // onStartCommand and idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AudioCacheService service = startCache("delete_cache.dat");
        listen("com.mivorio.dev628657.app615407.AudioCache.broadcast.DELETED");
        String uri = url("/track.mp3");
        // Seeds a cached entry and writes its file by hand, so the delete has something real to
        // remove.
        service.cacheMap.setFileName(uri, "kept.mp3");
        service.setCacheFlag(uri, true);
        File file = new File(service.getCachedFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        // Neither a cached file nor a missing network starts a download or the foreground.
        assertTrue(service.requestDownload(uri));
        // An uncached URI while offline is refused.
        assertFalse(service.requestDownload(url("/other.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());

        service.onStartCommand(request("DELETE", uri), 0, 1);
        idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deleting resets the item to READY and clears its cached flag instead of removing it.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(uri).status);
        assertEquals(Arrays.asList("com.mivorio.dev628657.app615407.AudioCache.broadcast.DELETED"), heard);
    }

    @Test
    public void updaterRecordsDownloadIntoCacheThatIsNotCurrent() throws IOException {
        // Saves a separate cache holding one unrelated entry, to check that the update keeps it.
        AudioCacheMap old = new AudioCacheMap();
        old.setStatus("http://example.invalid/other.mp3", CacheItem.CacheStatus.READY);
        old.save(app, "old_cache.dat", new CancelFlag());
        AudioCacheService service = startCache("current_cache.dat");
        listen("com.mivorio.dev628657.app615407.AudioCache.broadcast.DOWNLOADED");
        String uri = url("/track.mp3");
        String path = new File(old.getDirectory(), "done.mp3").getAbsolutePath();

        // Simulates a downloader finishing for a cache that is not the current one; the service
        // must start AudioCacheUpdater instead of changing its own map.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.mivorio.dev628657.app615407.FileDownloader.broadcast.DOWNLOADED")
                        .putExtra(E + "AUDIO_CACHE_FILENAME", "old_cache.dat")
                        .putExtra(E + "FROM_URI", uri).putExtra(E + "TO_PATH", path));
        idle();
        Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(nextStarted(AudioCacheUpdater.class));
        idle();

        // Reads the old cache from disk, so the check sees what the updater saved.
        AudioCacheMap check = new AudioCacheMap();
        check.load(app, "old_cache.dat", new CancelFlag());
        assertTrue(check.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, check.getStatus(uri));
        assertEquals(path, check.getPath(uri));
        assertTrue(check.contains("http://example.invalid/other.mp3"));
        // The current map gains nothing from a download recorded for another cache.
        assertFalse(service.hasCacheItem(uri));
        assertEquals(Arrays.asList("com.mivorio.dev628657.app615407.AudioCache.broadcast.DOWNLOADED"), heard);
    }

    @Test
    public void mapEvictsMergesAndRoundTrips() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // With a limit of 1, a second entry evicts the first; the listener records the URI and the
        // result it is told.
        AudioCacheMap map = new AudioCacheMap(1, (fromUri, path, result) -> deleted.add(fromUri + " " + result));
        map.setFileName("a", "evicted.mp3");
        map.setCached("a", true);
        File file = new File(map.getPath("a"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), BODY);
        // Adding b goes over the limit, so a is evicted, its file deleted and the listener told "a
        // true".
        map.setStatus("b", CacheItem.CacheStatus.READY);
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);

        AudioCacheMap mine = new AudioCacheMap();
        mine.setStatus("x", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap theirs = new AudioCacheMap();
        theirs.setStatus("x", CacheItem.CacheStatus.QUEUED);
        theirs.setFileName("y", "y.mp3");
        theirs.setCached("y", true);
        theirs.setProgress("y", 1234);
        // Merging takes the other map's values: x goes from DOWNLOADED to QUEUED, and y arrives
        // cached.
        mine.merge(theirs);
        assertEquals(CacheItem.CacheStatus.QUEUED, mine.getStatus("x"));
        assertTrue(mine.isCached("y"));

        // The round trip must keep fileName, progress and the cached flag, not just the status.
        mine.save(app, "round_trip.dat", new CancelFlag());
        AudioCacheMap back = new AudioCacheMap();
        back.load(app, "round_trip.dat", new CancelFlag());
        CacheItem y = back.getItem("y");
        assertEquals("y.mp3", y.fileName);
        assertEquals(1234, y.progress);
        assertTrue(y.cached);
        assertEquals(CacheItem.CacheStatus.QUEUED, back.getStatus("x"));
        // A failed load throws FileNotFoundException and leaves the map's existing entries in
        // place.
        try {
            back.load(app, "missing.dat", new CancelFlag());
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(back.contains("y"));
        }
    }

    @Test
    public void httpErrorAfterRedirectThrows() throws IOException {
        // The connection follows the redirect to /missing, so its response code is already 404
        // before any download.
        HttpURLConnection connection = HttpDownloads.openConnection(url("/moved"), "audio/*", null, 5000, 5000);
        assertEquals(404, connection.getResponseCode());
        File target = new File(app.getFilesDir(), "never.mp3");
        try {
            // The callback is never fed data; the 404 must raise an IOException naming the code
            // and leave no target file.
            HttpDownloads.downloadToFile(connection, target, new HttpDownloads.DownloadCallback() {
                public void setTotalBytes(long totalBytes) {
                }

                public boolean onProgress(long transferredBytes) {
                    return false;
                }

                public int getBufferSize() {
                    return 1024;
                }
            });
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
        assertFalse(target.exists());
    }
}
