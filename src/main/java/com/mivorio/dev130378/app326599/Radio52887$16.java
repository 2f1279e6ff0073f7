package com.mivorio.dev130378.app326599;

final class Radio52887$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio52887 radio;

    Radio52887$16(final Radio52887 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);

        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;

        // A null result clears artist, album and year to empty strings, so nothing from an earlier
        // track is shown.
        if (null != trackInfo) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();
        // The flag is set after the views are filled and before the dialog is refreshed and shown.
        radio.showingTrackInfo = true;
        radio.updateInfoDialog();

        radio.showDialog(2);
    }
}
