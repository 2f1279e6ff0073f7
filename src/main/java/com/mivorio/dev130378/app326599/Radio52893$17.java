/*
 * Shows dialog 2 with only the audio item's own title and description, after removing dialog 3 and
 * blanking the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev130378.app326599;

final class Radio52893$17 implements Runnable {
    final Radio52893 outer;
    final AudioItem audioItem;

    Radio52893$17(Radio52893 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;

        // Runs after the fields are set, so the views show the new values.
        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
