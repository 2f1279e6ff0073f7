/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. Each test feeds the
 * service intents through onStartCommand and takes the worker intent the service starts, a
 * FileDownloader, AudioCacheSaver or AudioCacheLoader. The test runs that worker's onHandleIntent
 * itself, then idles the main looper so results and local broadcasts arrive. Checks read the
 * service's CacheItem, the file on disk, the recorded broadcasts and whether the service left the
 * foreground. The slow download uses two latches to hold the server halfway through the body while
 * the test cancels.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev130378.app326599.";
    /**
     * halfSent opens once a paused response has written all but its last bytes; release lets those
     * bytes go.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final Map<String, Intent> broadcasts = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keyed by the last dot segment, so "…AudioCache.broadcast.DOWNLOADED" is stored as
            // "DOWNLOADED". A later broadcast of the same action replaces the earlier one.
            broadcasts.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), intent);
        }
    };
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    // Serves length bytes; the last pause bytes only once the test releases them.
    private void send(HttpExchange exchange, String type, int length, int pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The fixed length goes out as Content-Length, so the client knows the body is incomplete
        // while it is held back.
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(new byte[length - pause]);
            out.flush();
            if (pause > 0) {
                halfSent.countDown();
                try {
                    // This wait ends early when the test or tearDown counts release down;
                    // otherwise it gives up after 10 s and sends the rest anyway.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                out.write(new byte[pause]);
            }
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path without a context, such as /missing.mp3, gets the server's 404 answer.
        server.createContext("/a.mp3", e -> send(e, "audio/mpeg", 1000, 0));
        server.createContext("/page.mp3", e -> send(e, "text/html; charset=utf-8", 100, 0));
        // That is 2 MiB + 1 KiB, so the first 2097152 bytes are sent and the last 1024 wait for
        // release.
        server.createContext("/slow.mp3", e -> send(e, "audio/mpeg", 2 * 1024 * 1024 + 1024, 1024));
        server.start();
        // The service is only created. Intents reach it through direct onStartCommand calls, not
        // through startService.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // IntentFilter matching requires every category on the intent to be in the filter, so this
        // lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // This frees a handler still blocked in send before the server stops, so it does not sit
        // out its 10 s wait.
        release.countDown();
        LocalBroadcastManager.getInstance(service).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
    }

    private String url(String name) {
        return "http://localhost:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted() {
        // This takes and removes the next intent passed to startService, or returns null when
        // there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private Intent request(String action, String uri) {
        // startId 1; uri may be null, as for SAVE_CACHE.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
        idle();
        return nextStarted();
    }

    /**
     * The IntentService is created but not started, so its work runs only when a test calls
     * onHandleIntent.
     */
    private static FileDownloader downloader(Intent intent) {
        return Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
    }

    private CacheItem download(String uri) {
        Intent intent = request("DOWNLOAD", uri);
        // The download runs on the test thread; the idle that follows delivers what it posted to
        // the main looper.
        downloader(intent).onHandleIntent(intent);
        idle();
        return service.getItem(uri);
    }

    @Test
    public void aDownloadLandsTheFileAndMarksItDownloaded() {
        String uri = url("a.mp3");
        CacheItem item = download(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        assertEquals(1000, new File(item.filePath).length());
        assertEquals(item.filePath, broadcasts.get("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // Asked again, the cached file is used: no downloader starts and the service leaves the foreground.
        assertNull(request("DOWNLOAD", uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aRefusedDownloadOrAnHtmlPageIsAnError() {
        // Each case pairs a URL with a fragment the error message must contain: a missing path
        // gives 404, and an HTML body fails the content-type check.
        String[][] cases = { { url("missing.mp3"), "404" }, { url("page.mp3"), "content-type" } };
        for (String[] c : cases) {
            String uri = c[0];
            CacheItem item = download(uri);
            assertEquals(CacheItem.CacheState.ERROR, item.state);
            assertFalse(item.pinned);
            assertFalse(new File(item.filePath).exists());
            assertEquals(uri, broadcasts.get("ERROR").getStringExtra(P + "extra.FILE"));
            assertTrue(broadcasts.get("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void aCancelStopsTheRunningDownload() throws Exception {
        String uri = url("slow.mp3");
        Intent intent = request("DOWNLOAD", uri);
        FileDownloader downloader = downloader(intent);
        // onHandleIntent runs on its own thread because the slow response blocks it partway
        // through the body.
        Thread worker = new Thread(() -> downloader.onHandleIntent(intent));
        worker.start();
        // Once this returns, 2 MiB have been sent, so the download is surely under way when it is
        // cancelled.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        service.cancelDownload(uri);
        // The intent cancelDownload started reaches the downloader while the first one is still
        // being handled, with startId 2.
        downloader.onStartCommand(nextStarted(), 0, 2);
        // The held-back 1024 bytes go out, so the server handler finishes and the worker's reads
        // can end.
        release.countDown();
        worker.join(10000);
        Thread.sleep(100); // the downloader's own worker takes the CANCEL intent as well
        idle();
        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.CacheState.CANCELLED, item.state);
        assertFalse(new File(item.filePath).exists());
        assertNull(broadcasts.get("DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDeleteRemovesTheFileEvenOffline() {
        String uri = url("a.mp3");
        String path = download(uri).filePath;
        // With no active network, the delete must still remove the file.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // AsyncTasks run on the calling thread, so the delete's background work is done before
        // request's idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        request("DELETE", uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(uri));
        // The entry stays in the map, but its state goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertEquals(path, broadcasts.get("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void theCacheMapSurvivesASaveAndALoad() {
        String uri = url("a.mp3");
        // Selecting a cache file starts AudioCacheLoader, as the next assertion checks.
        service.selectFile("test_cache.dat");
        assertEquals(AudioCacheLoader.class.getName(), nextStarted().getComponent().getClassName());
        CacheItem item = download(uri);
        // The returned intent is the saver's, and it is run on the test thread the same way as a
        // download.
        Intent save = request("SAVE_CACHE", null);
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        assertEquals("test_cache.dat", broadcasts.get("SAVED").getStringExtra(P + "extra.FILENAME"));
        controller.destroy();
        AudioCacheService.registerCache("test_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        service.selectFile("test_cache.dat");
        Intent load = nextStarted();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals("test_cache.dat", broadcasts.get("LOADED").getStringExtra(P + "extra.FILENAME"));
        CacheItem loaded = service.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.pinned);
        // The same path shows that the loaded entry points at the file the first service
        // downloaded.
        assertEquals(item.filePath, loaded.filePath);
    }
}
