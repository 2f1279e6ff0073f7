/*
 * Shows track info for an audio item without any lookup: title and description come from the item,
 * and artist, album, year and Shoutcast text are blanked.
 */
package com.mivorio.dev130378.app326599;

    final class Radio52884$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio52884.clearTrackInfo(radio);
        // The panel is shown before the fields are set; refreshTrackInfo below then fills it.
        Radio52884.showTrackInfoPanel(radio);
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        Radio52884.refreshTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio52884$17(Radio52884 radio1, AudioItem audioitem1)
    {
        radio = radio1;
        audioItem = audioitem1;
    }

    final Radio52884 radio;
    final AudioItem audioItem;
}
