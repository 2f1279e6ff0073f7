/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * The artist, album, year and shoutcast fields are left empty, and the dialog is prepared before
 * those fields are filled.
 */
package com.mivorio.dev130378.app326599;

final class Radio52882$17 implements Runnable {
	final Radio52882 owner;
	final AudioItem item;

	Radio52882$17(Radio52882 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio52882.resetTrackInfo(owner);
		Radio52882.prepareTrackInfoDialog(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio52882.updateTrackInfoViews(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
