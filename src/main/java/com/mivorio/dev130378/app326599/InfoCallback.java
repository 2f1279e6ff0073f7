/*
 * Copies a fetched TrackInfo, plus the item's title and description, into the radio's track-info
 * fields. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class InfoCallback implements TrackInfoCallback {
    final Radio52885 radio;
    final AudioItem item;

    InfoCallback(Radio52885 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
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
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.trackInfoItem = null;
        // Shown last, after the fields are filled and the pending item is cleared.
        radio.showDialog(2);
    }
}
