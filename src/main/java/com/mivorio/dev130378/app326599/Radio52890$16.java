/*
 * Fills Radio52890's track-info fields for one AudioItem once TrackInfo arrives: it removes dialog
 * 3 and resets the fields, takes title and description from the item, then applies and saves the
 * fields and shows dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class Radio52890$16 implements TrackInfoCallback {
    final Radio52890 outer;
    final AudioItem item;

    Radio52890$16(Radio52890 radio52890, AudioItem audioitem) {
        outer = radio52890;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)  {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null)  {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else  {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.applyTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.saveTrackInfoState();
        outer.showDialog(2);
    }
}
