/*
 * Metadata download callback for one activity and audio item: stream info goes to showTrackInfo
 * for that item, and the text of errors -3 or -1 is kept as lastBadHtml.
 */
package com.mivorio.dev130378.app326599;

final class Radio52886$15 implements MetadataTask.DownloadCallback {
	final Radio52886 activity;
	final AudioItem item;

	Radio52886$15(Radio52886 paramRadioActivity, AudioItem paramAudioItem) {
		activity = paramRadioActivity;
		item = paramAudioItem;
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1))
			activity.lastBadHtml = paramString;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo) {
		activity.showTrackInfo(item, paramShoutcastInfo);
	}
}
