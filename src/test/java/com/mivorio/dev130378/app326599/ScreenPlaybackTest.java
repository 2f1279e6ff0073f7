/*
 * Plays tracks on a started screen through its buttons, rows and options menu, and checks the
 * audio service and the views against each other. Time is moved with host.advance, and pending
 * work is run with host.drain, before the state is read. The same three station tracks, relay,
 * live and tone, are used throughout.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Playing: a tapped track and the player's buttons with the title and time, the menu's modes; refresh. */
public class ScreenPlaybackTest extends Screens.FullFeatured {

    /**
     * Checks the service and the screen together: Playing state, the same title in both, and pause
     * shown in place of play.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(title, host.audioService.getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void playPauseAndStopShowTheTitleAndTheTimeThatBlinksWhilePaused() throws Exception {
        start();
        click(R.id.play);
        assertPlaying(title("relay"));
        host.advance(3000);
        // The time shown is the player's position at the last tick of the clock, once a second.
        String time = text(R.id.time_current);
        int position = host.audioService.getPosition();
        // With 3000 ms passed, a position of 3000 accepts either format(3000) or format(2000),
        // because the shown time can lag the player by up to one tick.
        assertTrue(time, time.equals(TimeFormatter.format(position))
                || time.equals(TimeFormatter.format(position - 1000)));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        Set<Integer> seen = new HashSet<Integer>();
        // Four 500 ms steps while paused must show both visibility values, so the time view
        // changed visibility at least once.
        for (int i = 0; i < 4; i++) {
            host.advance(500);
            seen.add(activity.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(2, seen.size());

        click(R.id.play);
        assertPlaying(title("relay"));
        // After resuming, the view shows the position read before pausing and is visible again.
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audioService.getState());
        // Stopping clears the title and resets the time to "0:00".
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousPlayTheNeighbouringTracks() throws Exception {
        start();
        row(0).performClick();
        // The tap is handled through the host, so pending work is drained before the service is
        // checked.
        host.drain();
        assertPlaying(title("relay"));
        click(R.id.next);
        assertPlaying(title("live"));
        click(R.id.prev);
        assertPlaying(title("relay"));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuGoToThePlayer() throws Exception {
        start();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        int[] items = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // With three modes, i=0 (single) expects values()[1], i=1 (all) expects values()[2], and
        // i=2 (off) wraps to values()[0], so the test depends on the enum's declaration order.
        for (int i = 0; i < items.length; i++) {
            menu(items[i]);
            assertEquals(modes[(i + 1) % modes.length], host.audioService.getPlaylist().repeatMode);
        }
    }

    /** A tapped track starts the shuffle order again: every other track still plays once. */
    @Test
    public void shuffleFromATappedTrackPlaysEveryTrackOnce() throws Exception {
        start();
        menu(R.id.shuffle_mode_on);
        row(0).performClick();
        host.drain();
        String last = null;
        // Advances one track length at a time until playback stops, leaving last as the title the
        // shuffle order ended on.
        while (host.audioService.getState() == AudioService.PlaybackState.Playing) {
            last = host.audioService.getCurrentItem().title;
            host.advance(Host.TRACK_MILLISECS);
        }
        // The track the first order ended with, tapped.
        row(rows().indexOf(last)).performClick();
        host.drain();
        Set<String> played = new HashSet<String>();
        while (host.audioService.getState() == AudioService.PlaybackState.Playing) {
            played.add(host.audioService.getCurrentItem().title);
            host.advance(Host.TRACK_MILLISECS);
        }
        // The second run must cover every row's title, including the tapped one.
        assertEquals(new HashSet<String>(rows()), played);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndKeepsItsShuffleMode() throws Exception {
        start();
        menu(R.id.shuffle_mode_on);
        menu(R.id.refresh);
        assertEquals(Arrays.asList(title("relay"), title("live"), title("tone")), rows());
        // The .m3u is fetched once on start and again on refresh.
        assertEquals(2, server.count("/station.m3u"));
        row(0).performClick();
        host.drain();
        // The shuffle mode chosen before the refresh is still in force once a track plays.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    }

    @Test
    public void goToCurrentTrackSaysSo() throws Exception {
        start();
        menu(R.id.goto_current_track);
        // Nothing is playing yet, so the screen shows the no-current-track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
