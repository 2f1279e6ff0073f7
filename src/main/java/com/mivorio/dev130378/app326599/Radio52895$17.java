/*
 * Shows dialog 2 in place of dialog 3 with only the item's own title and description, with no
 * looked-up values.
 */
package com.mivorio.dev130378.app326599;

final class Radio52895$17
implements Runnable {
    final /* synthetic */ Radio52895 radio;
    final /* synthetic */ AudioItem item;

    Radio52895$17(Radio52895 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio52895.access$5200(this.radio);
        Radio52895.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast text are blanked so dialog 2 shows no values left from
        // an earlier item.
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio52895.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
