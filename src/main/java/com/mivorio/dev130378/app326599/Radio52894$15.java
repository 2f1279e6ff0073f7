package com.mivorio.dev130378.app326599;

/**
 * Shows Shoutcast info once it has downloaded. On an error, the failing URL is kept in
 * lastBadHtml.
 */
final class Radio52894$15 implements MetadataTask.DownloadCallback {
	final Radio52894 radio;
	final AudioItem item;
	Radio52894$15(Radio52894 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(ShoutcastInfo sci) {
		radio.showTrackInfo(item, sci);
	}

	@Override
	public final void onError(String url, int result) {
		// Only results -3 and -1 are remembered
		switch (result) {
			case -3:
			case -1:
				radio.lastBadHtml = url;
			// Falling through into default has no effect.
			default:
				;
		}
	}
}
