/*
 * Fills the radio's track-info fields for one audio item from a TrackInfo lookup, taking title and
 * description from the item. It then refreshes and shows the panel and opens dialog 2 after
 * removing dialog 3.
 */
package com.mivorio.dev130378.app326599;

    final class Radio52884$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        radio.removeDialog(3);
        Radio52884.clearTrackInfo(radio);
        radio.trackInfoTitle = audioItem.title;
        // A null result blanks artist, album and year instead of keeping values from an earlier
        // track.
        if(result != null)
        {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio52884.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        Radio52884.showTrackInfoPanel(radio);
        radio.showDialog(2);
    }

    Radio52884$16(Radio52884 radio1, AudioItem audioitem1)
    {
        radio = radio1;
        audioItem = audioitem1;
    }

    final Radio52884 radio;
    final AudioItem audioItem;
}
