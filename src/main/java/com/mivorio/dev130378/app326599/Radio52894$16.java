package com.mivorio.dev130378.app326599;

/**
 * Fills the track info dialog from a loaded TrackInfo. Fields are blanked when the TrackInfo is
 * null.
 */
final class Radio52894$16 implements TrackInfoCallback {
	final Radio52894 radio;
	final AudioItem item;

	Radio52894$16(Radio52894 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tri ){
		// Replace the progress dialog with the track info dialog
		radio.removeDialog(3);
		radio.onTrackInfoDialogShown();
		radio.trackInfoTitle = item.title;
		if (tri != null) {
			radio.trackInfoArtist = tri.artist;	
		    radio.trackInfoAlbum = tri.album;
			radio.trackInfoYear = tri.year;
		}
		else {
			// Blanking the fields stops values left over from an earlier track from showing in the
			// dialog.
			radio.trackInfoArtist = "";	
		    radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		
		}
		// This path never has Shoutcast data, so the field is always cleared.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.startTrackInfoTimer();
		radio.showDialog(2);
	}
}
