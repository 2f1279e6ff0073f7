/*
 * Runs once per station number, loading that station's PlaylistManager class by name and driving
 * it with its own action intents through Robolectric's IntentServiceController. A receiver
 * registered before each test catches the manager's local broadcasts. It records each action's
 * suffix and keeps the last intent. expectBroadcasts compares that list and the manager's static
 * status, then clears the list. The static current playlist is reset to null before each test,
 * because it outlives the service instances built by handle.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Each station's PlaylistManager, driven with its own intents. The static calls its screen makes
 * (createLoadIntent, getStatus, setCurrentPlaylist, ...) differ in name from manager to manager,
 * so they are found by signature.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String PACKAGE = "com.mivorio.dev130378.app326599";
    /**
     * Every station's extras are put and read under this one prefix, not under a station-specific
     * one.
     */
    private static final String EXTRA = PACKAGE + ".PlaylistManager.extra.";
    /**
     * The same name is used for the load intent, the FILENAME extra of every action intent and the
     * files the tests save and reload, so all of them work on one file.
     */
    private static final String FILE = "Radio_playlist.json";
    private static final String ID = PACKAGE + ".Radio";
    private static final String FOLDER = "Radio/radio_playlist";

    /**
     * The "{0}" name labels each run with its station number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        List<Object[]> stations = new ArrayList<Object[]>();
        for (String station : ("52880 52882 52883 52884 52885 52886 52887 52888 52889 52890 52891 52893 52894 "
                + "52895 52896 52897 52898 52899").split(" ")) {
            stations.add(new Object[] { station });
        }
        return stations;
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final List<String> received = new ArrayList<String>();
    private Intent last;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after the station's broadcast prefix is recorded, so
            // "...Radio52880.PlaylistManager.broadcast.ERROR" becomes "ERROR". The intent itself
            // is kept so tests can read its STATUS extra.
            received.add(intent.getAction().substring(prefix.length()));
            last = intent;
        }
    };

    public PlaylistManagerTest(String station) throws ClassNotFoundException {
        // Station 52880, for example, resolves "...Radio52880_PlaylistManager". asSubclass throws
        // ClassCastException if that class is not an IntentService.
        manager = Class.forName(PACKAGE + ".Radio" + station + "_PlaylistManager").asSubclass(IntentService.class);
        prefix = PACKAGE + ".Radio" + station + ".PlaylistManager.broadcast.";
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds all of the intent's categories, so adding
        // DEFAULT lets broadcasts that carry it match. Intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + name);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The current playlist is static on the manager, so it is cleared here, before any test
        // runs its first intent.
        setCurrentPlaylist(null);
    }

    @After
    public void stopListening() {
        // Unregistering stops this test's receiver from recording once the test ends.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Scans the declared methods for a static one whose return type and parameter types are
     * exactly these classes, so a method taking Context does not match ContextWrapper. The first
     * match found is invoked. getDeclaredMethods has no fixed order, so if two static methods
     * share a signature, either may be used. If none matches, the AssertionError names the wanted
     * signature.
     */
    private Object callStatic(Class<?> returns, Class<?>[] parameters, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                return method.invoke(null, args);
            }
        }
        throw new AssertionError(manager.getSimpleName() + " has no static " + returns + Arrays.toString(parameters));
    }

    private Intent loadIntent() throws Exception {
        // Matches the static (Context, String) factory that returns an Intent.
        return (Intent) callStatic(Intent.class, new Class<?>[] { Context.class, String.class }, context, FILE);
    }

    private PlaylistStatus status() throws Exception {
        // The status getter takes exactly a ContextWrapper, and the Application passed is one.
        return (PlaylistStatus) callStatic(PlaylistStatus.class, new Class<?>[] { ContextWrapper.class }, context);
    }

    private Playlist currentPlaylist() throws Exception {
        return (Playlist) callStatic(Playlist.class, new Class<?>[0]);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        // A null Playlist is not an Object[], so varargs wraps it as a one-element array and
        // invoke receives one null argument.
        callStatic(void.class, new Class<?>[] { Playlist.class }, playlist);
    }

    private Intent action(String name) {
        // Turns "...PlaylistManager.broadcast." into "...PlaylistManager.action." plus the name,
        // for example "...action.EXPAND". The intent is addressed explicitly to the manager class
        // and carries the shared file name.
        return new Intent(prefix.replace("broadcast.", "action.") + name, null, context, manager)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** Creates the service, CANCELs it first if asked, and runs the intent on it. */
    private void handle(Intent intent, boolean cancelFirst, final Resources resources) {
        IntentServiceController<? extends IntentService> controller =
                Robolectric.buildIntentService(manager, intent).create();
        IntentService service = controller.get();
        if (resources != null) {
            // EXPAND reads the arrays named by its extras from the service's resources.
            ReflectionHelpers.setField(ContextWrapper.class, service, "mBase",
                    new ContextWrapper(service.getBaseContext()) {
                        @Override
                        public Resources getResources() {
                            return resources;
                        }
                    });
        }
        if (cancelFirst) {
            // CANCEL goes through onStartCommand ahead of handleIntent, so the manager receives it
            // before it starts the intent under test.
            service.onStartCommand(action("CANCEL"), 0, 1);
        }
        controller.handleIntent();
        // LocalBroadcastManager delivers through the main looper, so the receiver records nothing
        // until that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
    }

    private void expectBroadcasts(PlaylistStatus status, String... names) throws Exception {
        // The comparison is of lists, so both the order and the count of broadcasts must match.
        assertEquals(Arrays.asList(names), received);
        assertEquals(status, status());
        // Clearing lets a later expectation in the same test see only the broadcasts sent after
        // this one.
        received.clear();
    }

    private static Playlist playlist() {
        // One asset item, in the ID and FOLDER the tests check after a save or an expansion.
        return new Playlist(ID, FOLDER,
                Collections.singletonList(new AudioItem("a.mp3", "A", "a", AudioItem.TrackType.ASSET)));
    }

    @Test
    public void loadOfMissingOrStalePlaylistIsNotLoaded() throws Exception {
        // No file has been saved yet, so loading reports NOT_FOUND.
        handle(loadIntent(), false, null);
        expectBroadcasts(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", last.getStringExtra(EXTRA + "STATUS"));

        new Playlist.PlaylistLoader(playlist()).save(context, FILE);
        // The file is saved, then 10 ms pass before a load that allows 5 ms of age, so the file is
        // older than allowed and the load reports STALE.
        Thread.sleep(10);
        handle(loadIntent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L), false, null);
        expectBroadcasts(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", last.getStringExtra(EXTRA + "STATUS"));
        // Neither a missing nor a stale file becomes the current playlist.
        assertNull(currentPlaylist());
    }

    @Test
    public void expandThenSave() throws Exception {
        // Port 0 lets the system pick a free port. Every path is answered with a two-entry .pls
        // whose entries point back at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The entries are built from the port the request arrived on, which is the port this
            // server was given.
            String host = "http://127.0.0.1:" + exchange.getLocalAddress().getPort();
            byte[] body = ("[playlist]\nFile1=" + host + "/live1\nFile2=" + host + "/live2\nNumberOfEntries=2\n")
                    .getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The four rows are files, titles, descriptions and track types. The first entry is the
        // .pls URL typed "playlist"; the second is an asset.
        final String[][] arrays = { { base + "/radio.pls", "a.mp3" }, { "Live", "A" }, { "live", "a" },
                { "playlist", "asset" } };
        Resources res = context.getResources();
        Resources stationArrays = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Resource ids 1 to 4 map to rows 0 to 3, so FILES_RES_ID 1 gives {base +
                // "/radio.pls", "a.mp3"}. Any other id is out of bounds.
                return arrays[id - 1];
            }
        };
        try {
            // The expanded playlist is later checked to keep this playlist's ID and FOLDER.
            setCurrentPlaylist(new Playlist(ID, FOLDER, Collections.<AudioItem>emptyList()));
            handle(action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), false, stationArrays);
        } finally {
            // Stopping in finally frees the port even when handle throws.
            server.stop(0);
        }
        // Expanding with SAVE_AFTER_EXPANDING must broadcast EXPANDED, then SAVED, and leave the
        // status at SAVED.
        expectBroadcasts(PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = currentPlaylist();
        assertEquals(ID, expanded.id);
        assertEquals(FOLDER, expanded.folder);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(context, FILE);
        // Both the playlist in memory and the one reloaded from FILE must hold three items: the
        // two .pls entries in place of the playlist row, then the asset.
        for (Playlist playlist : new Playlist[] { expanded, saved.getPlaylist(context) }) {
            assertEquals(3, playlist.size());
            assertEquals(Arrays.asList(base + "/live1", base + "/live2", "a.mp3"),
                    Arrays.asList(playlist.getItemUri(0), playlist.getItemUri(1), playlist.getItemUri(2)));
            // Item 1 is the second .pls entry. It takes the title "Live" and the description
            // "live" of the row it came from, and the type STREAM.
            assertEquals("Live", playlist.getItem(1).title);
            assertEquals("live", playlist.getItem(1).description);
            assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(1).type);
        }
    }

    @Test
    public void cancelDropsTheLoadAndTheExpansion() throws Exception {
        new Playlist.PlaylistLoader(playlist()).save(context, FILE);
        // CANCEL arrives before LOAD, so the saved file is not read; the manager broadcasts ERROR
        // with CANCELLED_LOADING and sets no current playlist.
        handle(loadIntent(), true, null);
        expectBroadcasts(PlaylistStatus.CANCELLED_LOADING, "ERROR");
        assertEquals("CANCELLED_LOADING", last.getStringExtra(EXTRA + "STATUS"));
        assertNull(currentPlaylist());

        setCurrentPlaylist(playlist());
        // The EXPAND intent carries no resource extras; with CANCEL sent first it must end in
        // CANCELLED_EXPANDING.
        handle(action("EXPAND"), true, null);
        expectBroadcasts(PlaylistStatus.CANCELLED_EXPANDING, "ERROR");
    }
}
