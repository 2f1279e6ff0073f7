package com.mivorio.dev130378.app326599;

final class Radio52883$16 implements TrackInfoCallback {
	final Radio52883 radio;
	final AudioItem item;

	Radio52883$16(Radio52883 radio52883, AudioItem audioItem) {
		this.radio = radio52883;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is removed before the fields are filled and dialog 2 is shown.
		radio.removeDialog(3);
		this.radio.resetTrackInfoTask();
		radio.trackInfoItemTitle = this.item.title;
		// A null result clears artist, year and album, so no values from a previous track remain.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoYear = trackInfo.year;
			radio.trackInfoAlbum = trackInfo.album;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
		}
		radio.trackInfoComment = "";
		radio.trackInfoItemDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		// Set before showDialog(2), so the dialog is built with the new data.
		radio.trackInfoAvailable = true;
		this.radio.resetTrackInfoItem();
		radio.showDialog(2);
	}
}
