/*
 * Fills the radio's track-info fields once track info arrives. It takes the title and description
 * from the item and the artist, album and year from the TrackInfo, blanking those three when it is
 * null, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev130378.app326599;

final class Radio52888$16 implements TrackInfoCallback {

	final Radio52888 radio;
	final AudioItem item;

    @Override public final void onTrackInfo(TrackInfo ti)
    { radio.removeDialog(3);
        Radio52888.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (ti != null)
        { radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio52888.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio52888.access$5400(radio);
        radio.showDialog(2);

    }

	Radio52888$16(Radio52888 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

}
