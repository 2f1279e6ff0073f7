/*
 * Shows dialog 2 for one audio item with only its title and description. It clears artist, album,
 * year and shoutcast first, after removing dialog 3 and stopping the track info wait.
 */
package com.mivorio.dev130378.app326599;

final class Radio52886$17 implements Runnable {
	final Radio52886 activity;
	final AudioItem item;

	Radio52886$17(Radio52886 paramAndroidRadioActivity, AudioItem paramAudioItem) {
		activity = paramAndroidRadioActivity;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.cancelWaitForTrackInfoThread();
		activity.removeDialogAndCancelTimerIfRunning();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.buildTrackInfoDialogMessage();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
