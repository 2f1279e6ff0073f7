/*
 * When a track-info lookup finishes, fills the outer screen's track-info fields, refreshes its
 * views, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class Radio52893$16 implements TrackInfoCallback {
    final Radio52893 outer;
    final AudioItem audioItem;

    Radio52893$16(Radio52893 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo lastFmTrackInfo) {
        outer.removeDialog(3);

        outer.clearTrackInfo();

        outer.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with blank artist, album and year; the title and
        // description always come from the audio item.
        if (lastFmTrackInfo != null) {
            outer.trackInfoArtist = lastFmTrackInfo.artist;
            outer.trackInfoAlbum = lastFmTrackInfo.album;
            outer.trackInfoYear = lastFmTrackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;

        outer.refreshTrackInfoViews();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
