/*
 * Track-info callback that removes dialog 3, resets the owner's track-info fields and refills them
 * from the item and the received TrackInfo. It then updates the views, marks track info as showing
 * and shows dialog 2.
 */
package com.mivorio.dev130378.app326599;

final class Radio52882$16 implements TrackInfoCallback {
	final Radio52882 owner;
	final AudioItem item;

	Radio52882$16(Radio52882 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio52882.resetTrackInfo(owner);
		owner.trackInfoTitle = item.title;
		// When TrackInfo is null, artist, album and year are set to empty strings instead of null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio52882.updateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		Radio52882.prepareTrackInfoDialog(owner);
		owner.showDialog(2);
	}
}
