package com.mivorio.dev130378.app326599;

final class Radio52887$17 implements Runnable {
    final AudioItem item;
    final Radio52887 radio;

    Radio52887$17(final Radio52887 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: only title and description are filled, the
        // other fields stay empty.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.updateInfoDialog();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
