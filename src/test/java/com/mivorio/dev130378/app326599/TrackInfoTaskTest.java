/*
 * Tests two background tasks against HTTP servers on this machine. MetadataTask fetches a stream
 * server's /7.html status page and reports either a ShoutcastInfo or an error code, and
 * StreamInfoTask reads tags through the shadowed MediaMetadataRetriever. Every callback appends to
 * the shared list heard, finish() pumps the main looper until a task is done, and stopServers
 * closes every server a test created.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Every server made by streamServer, so stopServers can stop them all after each test.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    /**
     * Callback results in order: a ShoutcastInfo or TrackInfo, null for unreadable tags, or "url
     * code" for a metadata error.
     */
    private final List<Object> heard = new ArrayList<Object>();

    @After
    public void stopServers() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** A stream server on this machine; statusPage answers /7.html, null leaves it out. Returns the stream URL. */
    private String streamServer(HttpHandler statusPage) throws IOException {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        if (statusPage != null) {
            // Without this context, requests for the status page get the server's default 404
            // answer.
            server.createContext("/7.html", statusPage);
        }
        server.start();
        servers.add(server);
        // The status page sits beside the stream, at /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /**
     * Counts down arrived when a request comes in, then holds the reply until answer reaches zero,
     * so a test can act while the task's request is in flight.
     */
    private static HttpHandler page(final String html, final CountDownLatch arrived, final CountDownLatch answer) {
        return exchange -> {
            arrived.countDown();
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = html.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    private static HttpHandler page(String html) {
        // An answer latch of zero lets await return at once, and nothing waits on arrived.
        return page(html, new CountDownLatch(1), new CountDownLatch(0));
    }

    private MetadataTask metadataTask() {
        return new MetadataTask(new MetadataTask.DownloadCallback() {
            @Override
            public void onMetadata(ShoutcastInfo info) {
                heard.add(info);
            }

            @Override
            public void onError(String url, int code) {
                heard.add(url + " " + code);
            }
        });
    }

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            heard.add(info);
        }
    };

    /** Runs the main looper until the task has delivered its result (or its cancellation). */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds; each sleep lets the background thread
        // progress, and each idle runs the main-thread delivery of its result or cancellation.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void statusPageFieldsLandInShoutcastInfo() throws Exception {
        // The six leading fields map in order to 3 current, 1 status, 10 peak, 100 max, 2 unique
        // and 128 bitrate; everything after the sixth comma, its own comma included, is the title,
        // with the entity decoded to an ampersand.
        String url = streamServer(page("<html><body>3,1,10,100,2,128,Artist - Song, Live &amp; Loud</body></html>"));
        MetadataTask task = metadataTask();
        task.execute(url);
        finish(task);

        assertEquals(1, heard.size());
        ShoutcastInfo info = (ShoutcastInfo) heard.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(10, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live & Loud", info.getStreamTitle());
    }

    @Test
    public void pageThatIsNotAStatusLineGivesErrorMinusThree() throws Exception {
        // The first page has no commas and the second has commas but no numeric fields; both must
        // give the same error.
        String[] pages = { "<html><body><h1>It works!</h1></body></html>", "<body>Welcome, to, our, page, with, many, commas</body>" };
        for (String html : pages) {
            heard.clear();
            String url = streamServer(page(html));
            MetadataTask task = metadataTask();
            task.execute(url);
            finish(task);

            // The error comes first and is followed by the shared empty ShoutcastInfo instance
            // itself, so exactly two callbacks run.
            assertEquals(url + " -3", heard.get(0));
            assertSame(ShoutcastInfo.empty(), heard.get(1));
            assertEquals(2, heard.size());
        }
    }

    @Test
    public void cancelledTaskCallsNothing() throws Exception {
        // arrived signals that the request reached the server, and answer holds the reply back
        // until the task has been cancelled.
        CountDownLatch arrived = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        String url = streamServer(page("<body>3,1,10,100,2,128,Song</body>", arrived, answer));
        MetadataTask task = metadataTask();
        task.execute(url);
        arrived.await();
        // The task is cancelled while its request is blocked, and the reply is released afterwards
        // so the background work can end.
        task.cancel(true);
        answer.countDown();
        finish(task);

        // After cancellation neither onMetadata nor onError may run.
        assertEquals(0, heard.size());
    }

    @Test
    public void tagsAreReadFromAUrlAndAnUnreadableOneGivesNull() throws Exception {
        // Only this server's host and port matter here: tags come from the shadow's tables, which
        // are keyed by data source URL.
        String base = streamServer(null).replace("/stream", "");
        DataSource track = DataSource.toDataSource(base + "/track.mp3", new HashMap<String, String>());
        // No year is registered for this URL, so the tags read back have no year.
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        // Reading this URL throws, and the task must then deliver null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/page.html",
                new HashMap<String, String>()), new IllegalArgumentException("not media"));

        StreamInfoTask task = new StreamInfoTask(tagCallback);
        task.execute(base + "/track.mp3");
        finish(task);
        // A second task is needed, since an AsyncTask can be executed only once.
        StreamInfoTask unreadable = new StreamInfoTask(tagCallback);
        unreadable.execute(base + "/page.html");
        finish(unreadable);

        TrackInfo info = (TrackInfo) heard.get(0);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertNull(info.year);
        assertNull(heard.get(1));
    }
}
