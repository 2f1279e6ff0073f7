/*
 * Download callback tied to one Radio52882 and AudioItem. Results go to
 * Radio52882.callShowTrackInfo, a status of -3 or -1 stores the URL in owner.lastFailedUrl, and
 * any other status is ignored.
 */
package com.mivorio.dev130378.app326599;

final class Radio52882$15 implements MetadataTask.DownloadCallback {
	final Radio52882 owner;
	final AudioItem item;

	Radio52882$15(Radio52882 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo shoutcastInfo) {
		Radio52882.callShowTrackInfo(owner, item, shoutcastInfo);
	}

	@Override
	public final void onStatus(String url, int status) {
		switch (status) {
		case -3:
		case -1:
			// save last failed URL
			owner.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}
}
