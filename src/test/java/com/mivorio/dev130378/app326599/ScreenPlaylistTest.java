package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("\\/", "/").contains(url("/relay")));
    }

    @Test
    public void nextStartLoadsTheSavedPlaylist() throws Exception {
        start();
        controller.pause().stop().destroy();
        host.drain();
        start();
        assertStationRows();
        assertEquals(1, server.count("/station.m3u"));
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        start();
        row(2).performClick();
        host.drain();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals(title("tone"), host.audioService.getCurrentItem().title);
    }
}
