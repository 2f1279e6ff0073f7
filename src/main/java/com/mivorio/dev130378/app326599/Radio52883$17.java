package com.mivorio.dev130378.app326599;

final class Radio52883$17 implements Runnable {
	final Radio52883 radio;
	final AudioItem item;

	Radio52883$17(Radio52883 radio52883, AudioItem audioItem) {
		this.radio = radio52883;
		this.item = audioItem;
	}

	/**
	 * Fallback that shows only the item's own title and description, with all track fields blank.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		this.radio.resetTrackInfoTask();
		this.radio.resetTrackInfoItem();
		radio.trackInfoItemTitle = this.item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoYear = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoComment = "";
		radio.trackInfoItemDescription = this.item.description;
		this.radio.resetTrackInfoScroll();
		// Must be set before showDialog(2) reads the fields.
		radio.trackInfoAvailable = true;
		radio.showDialog(2);
	}
}
