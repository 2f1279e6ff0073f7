/*
 * Drives AudioService through Host, which runs started services and advances the main-looper clock
 * so that each media source plays for Host.TRACK_MILLISECS. A receiver turns every local broadcast
 * into a short token: a state name, "@" plus a seek position, "text " plus the now-playing text,
 * "track", or an error message. send() clears the tokens, starts the intent, drains, and returns
 * the tokens joined with commas, so each test checks the exact order of broadcasts. The tests
 * cover play, pause, resume and stop, moving on at the end of a track under each repeat mode, an
 * unplayable track, and a play that first needs another playlist loaded.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app326599.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.mivorio.dev130378.app326599.";

    private final Host host = new Host();
    /**
     * This is the instance Host created and keeps, so the intents that drain hands over reach this
     * same object.
     */
    private final AudioService service = host.audioService;
    private final Playlist playlist = playlist("Radio1");
    private final List<String> heard = new ArrayList<String>();

    private static Playlist playlist(String id) {
        // Three http URLs of kind "url", so playback counts as streaming.
        String[] files = { "http://localhost/a", "http://localhost/b", "http://localhost/c" };
        return new Playlist.PlaylistExpander(id, "").expand(files, new String[] { "A", "B", "C" },
                new String[] { "", "", "" }, new String[] { "url", "url", "url" }).build();
    }

    // Stands in for a playlist manager answering the LOAD its PendingIntent sends.
    public static class Loader extends IntentService {
        public Loader() {
            super("Loader");
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            // The playlist is handed over through the static onPlaylistLoaded with the id
            // "Radio3", which the deferred play waits for.
            AudioService.onPlaylistLoaded(playlist("Radio3"));
        }
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Precedence matters here: "NOW_PLAYING_TEXT_CHANGED" ends in "TEXT_CHANGED", not
                // "STATE_CHANGED", and an ERROR broadcast falls through to its message.
                heard.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.endsWith("POSITION_CHANGED") ? "@" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : action.endsWith("TEXT_CHANGED") ? "text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : action.endsWith("TRACK_CHANGED") ? "track"
                        : intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    // Sends what the screens send and returns the broadcasts it brings.
    private String send(Intent intent) {
        heard.clear();
        host.application.startService(intent);
        host.drain();
        return String.join(",", heard);
    }

    private String send(String action, int index) {
        Intent intent = new Intent(action, null, host.application, AudioService.class);
        // An index of -1 leaves out TRACK_INDEX, as for Pause and Stop.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        return send(intent);
    }

    private Notification notification() {
        // This returns null once the player's notification has been cancelled.
        return shadowOf((NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_player_notification);
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(playlist);
        assertEquals("track,Preparing,text B,Playing", send(service.getPlayAction(), 1));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming() && service.hasCurrentTrack());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("B", notification().extras.getString(Notification.EXTRA_TITLE));
        // Three seconds of looper time move the position from 0 to 3000.
        host.advance(3000);
        assertEquals(3000, service.getPosition());

        assertEquals("Paused", send(service.getPauseAction(), -1));
        // While the track is paused, the clock runs on but the position stays at 3000.
        host.advance(3000);
        assertEquals(3000, service.getPosition());
        // The Play button sends the current index: the paused track goes on where it was.
        assertEquals("Playing,@3000", send(service.getPlayAction(), 1));

        assertEquals("Stopped", send(service.getStopAction(), -1));
        // The position is -1 when no track is loaded, yet the playlist keeps index 1.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertNull(notification());
    }

    @Test
    public void theEndOfATrackMovesOnAsTheModesSay() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // One full track length ends B, and play moves on to C at index 2.
        host.advance(Host.TRACK_MILLISECS);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Under the starting repeat mode, the end of the last track stops playback instead of
        // wrapping.
        host.advance(Host.TRACK_MILLISECS);
        assertTrue(service.isStopped());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        heard.clear();
        host.advance(Host.TRACK_MILLISECS);
        // With ONE_TRACK, the end of C replays C and gives the same broadcasts as a fresh play.
        assertEquals("track,Preparing,text C,Playing", String.join(",", heard));
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, the end of the last track wraps to index 0.
        host.advance(Host.TRACK_MILLISECS);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() {
        service.setPlaylist(new Playlist.PlaylistExpander("Radio2", "Radio2").expand(new String[] { "none.mp3" },
                new String[] { "N" }, new String[] { "" }, new String[] { "asset" }).build());
        // Playback ends in Stopped, followed by an error that carries the track's title.
        assertEquals("track,Preparing,text N,Stopped,Unable to play N", send(service.getPlayAction(), 0));
    }

    @Test
    public void aDeferredPlayHasItsPlaylistLoadedFirst() {
        service.setPlaylist(playlist);
        // A play that names another playlist, with the PendingIntent that loads it, a title to
        // show meanwhile, and the index to start at once the playlist arrives.
        Intent play = new Intent(P + "audio.action.PLAY", null, host.application, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Radio3");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Radio3.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "Cached B");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(host.application, 0, new Intent(host.application, Loader.class), 0));

        // A screen's own action cancels it.
        service.onStartCommand(play, 0, 1);
        // The notification shows the TITLE extra before the playlist has loaded.
        assertEquals("Cached B", notification().extras.getString(Notification.EXTRA_TITLE));
        service.setAutoPlay(false);
        // The Loader still runs during the drain, yet the cancelled play keeps the old playlist
        // and removes its notification.
        host.drain();
        assertSame(playlist, service.getPlaylist());
        assertNull(notification());

        // Sent again through startService, the same intent loads Radio3 and starts index 1 there.
        assertEquals("track,Preparing,text B,Playing", send(play));
        assertEquals("Radio3", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }
}
