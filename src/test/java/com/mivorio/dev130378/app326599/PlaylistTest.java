/*
 * Unit tests of Playlist and AudioItem under Robolectric. They cover the loader's failure and
 * cancel states, and how the current index moves under each repeat and shuffle mode. They also
 * cover parsing of track-type strings with the flags that follow from each type. The expander is
 * tested fetching .pls and .m3u entries from a local HTTP server, including a cancel between
 * entries.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mivorio.dev130378.app326599.AudioItem.TrackType;
import com.mivorio.dev130378.app326599.Playlist.AdvanceMode;
import com.mivorio.dev130378.app326599.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of asset items, using the same names for files, titles and descriptions;
     * size 3 gives t0.mp3, t1.mp3 and t2.mp3.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("id", "folder").expand(files, files, files, types).build();
    }

    @Test
    public void aMissingUnreadableOrCancelledFileGivesNoPlaylist() throws IOException {
        try {
            // A missing file must throw FileNotFoundException itself, not another IOException.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        // The JSON stops after "items":, so it cannot be parsed.
        out.write("{\"timestamp\":1,\"items\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(context, "bad.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
        new Playlist.PlaylistLoader(playlist(1)).save(context, "good.json");
        loader = new Playlist.PlaylistLoader();
        // With the state set to CANCELLED before the call, load returns without throwing, and
        // getPlaylist gives null although the file is valid.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "good.json");
        assertTrue(loader.isCancelled());
        assertNull(loader.getPlaylist(context));
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        assertEquals(0, playlist.getCurrentIndex());
        // The index starts at 0, and under the default repeat mode previous there gives null.
        assertNull(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last index, both advance modes give null and the index stays at 2.
        assertNull(playlist.next(AdvanceMode.AUTOMATIC));
        assertNull(playlist.next(AdvanceMode.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, an automatic next repeats item 2, a manual next still gives null, and
        // previous moves from 2 to 1.
        assertSame(playlist.getItem(2), playlist.next(AdvanceMode.AUTOMATIC));
        assertNull(playlist.next(AdvanceMode.MANUAL));
        assertSame(playlist.getItem(1), playlist.previous());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, starting from index 1: next gives 2, the next call wraps to 0, and
        // previous from 0 wraps back to 2.
        assertSame(playlist.getItem(2), playlist.next(AdvanceMode.AUTOMATIC));
        assertSame(playlist.getItem(0), playlist.next(AdvanceMode.AUTOMATIC));
        assertSame(playlist.getItem(2), playlist.previous());
    }

    @Test
    public void shufflePlaysEachTrackOnceThenStopsOrWraps() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<Integer>();
        // Index 0 counts as played because the playlist starts there; the five automatic nexts
        // must reach the other five indices.
        played.add(0);
        for (int i = 1; i < 6; i++) {
            playlist.next(AdvanceMode.AUTOMATIC);
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(6, played.size());
        int last = playlist.getCurrentIndex();
        // After all six tracks, one more automatic next gives null and leaves the index on the
        // last track played.
        assertNull(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(last, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, a manual next past the end gives item 0, and previous from there gives
        // the last-played track again.
        assertSame(playlist.getItem(0), playlist.next(AdvanceMode.MANUAL));
        assertSame(playlist.getItem(last), playlist.previous());
    }

    @Test
    public void parsesEachTrackType() {
        // Besides the four names, the cases use a padded " stream ", which parses as STREAM, an
        // empty string, which parses as ASSET, and "other" with an https URI, which parses as URL.
        String[][] cases = { { "asset", "a.mp3" }, { "URL", "http://h/f.mp3" }, { " stream ", "http://h/live" },
                { "playlist", "http://h/r.pls" }, { "", "b.mp3" }, { "other", "https://h/g.mp3" } };
        TrackType[] types = { TrackType.ASSET, TrackType.URL, TrackType.STREAM, TrackType.PLAYLIST, TrackType.ASSET,
                TrackType.URL };
        String[] flags = { "asset", "download share", "live share", "live share", "asset", "download share" };
        for (int i = 0; i < cases.length; i++) {
            AudioItem item = new AudioItem(cases[i][1], "T", "D", TrackType.parse(cases[i][0], cases[i][1]));
            assertEquals(types[i], item.type);
            // The flags are joined and trimmed; a URL item, for example, gives "download share".
            String got = ((item.isAsset() ? " asset" : "") + (item.isDownloadable() ? " download" : "")
                    + (item.type.isLiveStream() ? " live" : "") + (item.hasShareableUri() ? " share" : "")).trim();
            // The type string is the assertion message, so a failure names its case.
            assertEquals(cases[i][0], flags[i], got);
        }
        assertFalse(AudioItem.areSame(AudioItem.empty(), new AudioItem("a.mp3", "T", "D", TrackType.ASSET)));
    }

    /**
     * Counts each request and, if an expander is given, cancels it from the server thread. Paths
     * ending in .pls get a two-entry .pls, with a title for the first entry only. Other paths get
     * a one-entry .m3u. Paths starting with /missing get the same kind of body with status 404.
     * The entries name the given base, not this server.
     */
    private static HttpServer serve(final String base, final AtomicInteger requests,
            final Playlist.PlaylistExpander cancelOnRequest) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (cancelOnRequest != null) {
                cancelOnRequest.cancel();
            }
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith(".pls") ? "[playlist]\nFile1=" + base + "/live1\nTitle1=One\nFile2="
                    + base + "/live2\nNumberOfEntries=2\n" : "#EXTM3U\n#EXTINF:-1,Three\n" + base + "/live3\n";
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void expandsPlaylistEntriesAndKeepsOneThatFails() throws IOException {
        HttpServer server = serve("http://localhost:1", new AtomicInteger(), null);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            String[] files = { "a.mp3", base + "/r.pls", base + "/r.m3u", base + "/missing.pls" };
            Playlist playlist = new Playlist.PlaylistExpander("id", "folder").expand(files,
                    new String[] { "A", "P", "M", "X" }, new String[] { "", "", "", "" },
                    new String[] { "asset", "playlist", "playlist", "playlist" }).build();
            // Five items: the asset, two from the .pls, one from the .m3u, and the failed entry
            // kept as it was.
            assertEquals(5, playlist.size());
            assertEquals(TrackType.ASSET, playlist.getItem(0).type);
            assertEquals("http://localhost:1/live1", playlist.getItem(1).uri);
            assertEquals("http://localhost:1/live2", playlist.getItem(2).uri);
            // The second .pls entry has no Title2, so it takes its row's title "P".
            assertEquals("P", playlist.getItem(2).title);
            assertEquals("http://localhost:1/live3", playlist.getItem(3).uri);
            assertEquals(TrackType.STREAM, playlist.getItem(3).type);
            // The entry that got a 404 stays as one PLAYLIST item with its own URI.
            assertEquals(files[3], playlist.getItem(4).uri);
            assertEquals(TrackType.PLAYLIST, playlist.getItem(4).type);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancelStopsTheExpansionBetweenEntries() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        AtomicInteger requests = new AtomicInteger();
        // The server cancels this expander on the first request it answers.
        HttpServer server = serve("http://localhost:1", requests, expander);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertTrue(expander.isPending());
            expander.expand(new String[] { base + "/1.pls", base + "/2.pls" }, new String[] { "1", "2" },
                    new String[] { "", "" }, new String[] { "playlist", "playlist" });
            // The cancel comes during the first entry's fetch, so the second entry is never
            // requested.
            assertEquals(1, requests.get());
            assertTrue(expander.isCancelled());
            assertFalse(expander.isRunning());
            // Once cancelled, build gives null instead of a partial playlist.
            assertNull(expander.build());
        } finally {
            server.stop(0);
        }
    }
}
