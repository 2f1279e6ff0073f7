package com.mivorio.dev130378.app326599;

final class Radio52885$16 implements TrackInfoCallback {
    final Radio52885 radio;
    final AudioItem item;

    Radio52885$16(Radio52885 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Closes dialog 3 and stops scanning before the fields of dialog 2 are filled.
        radio.removeDialog(3);
        radio.stopScanningTrackInfo();
        radio.trackInfoTitle = this.item.title;
        if (ti != null) {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.showTrackInfoButtons();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDialog();
        // Shown last, after the fields are filled and the dialog is refreshed.
        radio.showDialog(2);
    }
}
