/*
 * Shows the track-info dialog for one AudioItem using only its title and description, blanking
 * artist, album, year and shoutcast text. Unlike the TrackInfoCallback path, saveTrackInfoState
 * runs right after the reset, before the fields are filled.
 */
package com.mivorio.dev130378.app326599;

final class Radio52890$17 implements Runnable {
    final Radio52890 outer;
    final AudioItem item;

    Radio52890$17(Radio52890 radio52890, AudioItem audioitem) {
        outer = radio52890;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.saveTrackInfoState();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
