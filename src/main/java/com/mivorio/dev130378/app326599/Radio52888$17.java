/*
 * Shows the track-info dialog for an item without fetching metadata. Artist, album, year and
 * Shoutcast fields are blanked, the title and description are taken from the item, and dialog 3 is
 * replaced by dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class  Radio52888$17 implements Runnable {

	final Radio52888 radio;
	final AudioItem item;

    @Override public final void run()
    { radio.removeDialog(3);
        Radio52888.access$5200(radio);
        Radio52888.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio52888.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);

    }

	Radio52888$17(Radio52888 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

}
