package com.mivorio.dev130378.app326599;

final class Radio52883$15 implements MetadataTask.DownloadCallback {
	final Radio52883 radio;
	final AudioItem item;

	Radio52883$15(Radio52883 radio52883, AudioItem audioItem) {
		this.radio = radio52883;
		this.item = audioItem;
	}

	@Override
	public final void onMetadata(ShoutcastInfo streamMetadata) {
		this.radio.showTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -1 and -3 record the failing URL; every other code is ignored.
		switch (errorCode) {
		case -1:
		case -3:
			radio.metadataErrorUrl = url;
			break;
		}
	}
}
