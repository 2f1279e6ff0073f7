/*
 * Opens track info from a row's menu and reads the dialog's views. A live stream shows its title
 * with the current song and a status block from the server's status page. An asset track shows its
 * tags. A stream with no status page is asked for it only once. The last test checks how each
 * screen reports that no track is pending. Tag data comes from Robolectric's
 * MediaMetadataRetriever shadow, keyed by a DataSource.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.FileDescriptor;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info: the stream server's status page for a live stream, the tags of an asset track. */
public class ScreenTrackInfoTest extends Screens {

    @After
    public void forgetTrackFiles() {
        // Resetting DataSource drops the descriptor transform and the metadata, so no other test
        // sees them.
        DataSource.reset();
    }

    /** Picks "track info" from the track's menu and waits for the dialog; returns its view. */
    private View trackInfo(int position) throws Exception {
        trackMenu(position, R.string.audio_context_menu_track_info);
        // Polls until the latest dialog is showing and holds the scrollview, then returns that
        // view.
        host.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void aLiveStreamShowsItsStatusPage() throws Exception {
        start();
        View info = trackInfo(1);
        // The status page's song, "Artist - Song", follows the title after a blank line.
        assertEquals(title("live") + "\n\nArtist - Song", text(info, R.id.title_text));
        // The five status lines are joined with newlines in this order, each filled from the
        // status page.
        assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 3, 2) + "\n"
                + activity.getString(R.string.metadata_peak_listeners, 10) + "\n"
                + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        // A stream has no artist line, so the view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Live stream of station " + station, text(info, R.id.description_text));
    }

    @Test
    public void anAssetTrackShowsItsTags() throws Exception {
        // The host knows the track by the descriptor the screen opens it with; it opens no other.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset track");
        DataSource track = DataSource.toDataSource(new FileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        start();
        View info = trackInfo(2);
        assertEquals(title("tone"), text(info, R.id.title_text));
        assertEquals("Artist", text(info, R.id.artist_text));
        assertEquals("Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        // An asset has no status block, so the view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A short tone", text(info, R.id.description_text));
    }

    @Test
    public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
        // With no status page served, the dialog shows the title alone.
        server.statusPage = null;
        start();
        View info = trackInfo(1);
        assertEquals(title("live"), text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The first dialog is cancelled and drained before the second one is opened.
        ShadowDialog.getLatestDialog().cancel();
        host.drain();

        info = trackInfo(1);
        assertEquals(title("live"), text(info, R.id.title_text));
        // Two dialogs, but only one request for the status page.
        assertEquals(1, server.count("/7.html"));
    }

    @Test
    public void withNoTrackPendingTheScreenSaysSo() throws Exception {
        start();
        activity.showDialog(3);
        host.drain();
        // Radio52899 reports in a dialog message; every other screen reports in a toast.
        if (screen.equals("Radio52899")) {
            // Its first commit says so in a dialog.
            assertEquals(activity.getString(R.string.error_could_not_get_selected_item),
                    text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        } else {
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
