/*
 * Checks how a screen gets its playlist. On first start it expands, fetching /station.m3u once,
 * and writes "<screen>_playlist.json". After the activity is destroyed, a new start reads that
 * file without fetching again. A tapped row plays, and the activated row follows the playing
 * track.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The playlist: LOAD, else EXPAND and SAVE through the screen's PlaylistManager; a tapped track plays. */
public class ScreenPlaylistTest extends Screens {

    private void assertStationRows() {
        assertEquals(Arrays.asList(title("relay"), title("live"), title("tone")), rows());
        // The playlist entry was replaced by the stream its .m3u names.
        assertEquals(url("/relay"), item(0).uri);
    }

    @Test
    public void firstStartExpandsThePlaylistAndSavesIt() throws Exception {
        start();
        assertStationRows();
        assertEquals(1, server.count("/station.m3u"));
        File saved = new File(activity.getFilesDir(), screen + "_playlist.json");
        // Slashes are unescaped first, because JSON text may write "/" as "\/".
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("\\/", "/").contains(url("/relay")));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() throws Exception {
        start();
        // The whole lifecycle runs down and pending host work drains before the second start.
        controller.pause().stop().destroy();
        host.drain();
        start();
        assertStationRows();
        // The count is still 1, so the second start read the saved file rather than fetching.
        assertEquals(1, server.count("/station.m3u"));
    }

    /** The playing track's row is the activated one, also after the service moves on. */
    @Test
    public void tappingATrackPlaysIt() throws Exception {
        start();
        row(1).performClick();
        host.drain();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(title("live"), host.audioService.getCurrentItem().title);
        assertEquals(Arrays.asList(false, true, false), activated());
        // After one track length the service plays the next row, tone, and the activated row moves
        // with it.
        host.advance(Host.TRACK_MILLISECS);
        assertEquals(title("tone"), host.audioService.getCurrentItem().title);
        assertEquals(Arrays.asList(false, false, true), activated());
    }

    private List<Boolean> activated() {
        List<Boolean> activated = new ArrayList<Boolean>();
        for (int i = 0; i < 3; i++) {
            activated.add(row(i).isActivated());
        }
        return activated;
    }
}
