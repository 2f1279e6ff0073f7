package com.mivorio.dev130378.app326599;

/**
 * Fallback that fills the track info dialog from the AudioItem alone, with every metadata field
 * left empty.
 */
final class Radio52894$17 implements Runnable {
	final Radio52894 radio;
	final AudioItem item;
	Radio52894$17(Radio52894 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Replace the progress dialog with the track info dialog
		radio.removeDialog(3);
		radio.onTrackInfoDialogShown();
		radio.startTrackInfoTimer();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
			     
	}
}
