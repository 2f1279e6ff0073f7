/*
 * Fills the radio's track-info fields from the item's own title and description, blanks the tag
 * fields, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class AssetFailureRunnable implements Runnable {
    final Radio52885 radio;
    final AudioItem item;

    AssetFailureRunnable(Radio52885 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // The task and item references are cleared before the fields are filled.
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = this.item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = this.item.description;
        radio.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true when dialog 2 is shown.
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
