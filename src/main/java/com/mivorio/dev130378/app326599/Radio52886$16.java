/*
 * Takes a track info result for one audio item, fills the activity's track info fields, and shows
 * dialog 2 after removing dialog 3 and stopping the wait thread.
 */
package com.mivorio.dev130378.app326599;

final class Radio52886$16 implements TrackInfoCallback {
	final Radio52886 activity;
	final AudioItem item;

	Radio52886$16(Radio52886 paramAndroidRadioActivity, AudioItem paramAudioItem) {
		activity = paramAndroidRadioActivity;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		activity.removeDialog(3);
		activity.cancelWaitForTrackInfoThread();
		activity.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, so the dialog still shows the item's
		// own title and description.
		if (paramTrackInfo != null) {
			activity.trackInfoArtist = paramTrackInfo.artist;
			activity.trackInfoAlbum = paramTrackInfo.album;
			activity.trackInfoYear = paramTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.buildTrackInfoDialogMessage();
		activity.showingTrackInfo = true;
		activity.removeDialogAndCancelTimerIfRunning();
		activity.showDialog(2);
	}
}
