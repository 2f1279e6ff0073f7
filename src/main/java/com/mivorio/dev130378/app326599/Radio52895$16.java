/*
 * Fills the activity's track info fields from a lookup result for one audio item, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class Radio52895$16
implements TrackInfoCallback {
    final /* synthetic */ Radio52895 radio;
    final /* synthetic */ AudioItem item;

    Radio52895$16(Radio52895 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio52895.access$5200(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year, so dialog 2 does not show values left from
        // an earlier item.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared here, and the title and description come from the item
        // rather than the lookup.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio52895.access$5000(this.radio);
        this.radio.showingTrackInfo = true;
        Radio52895.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
