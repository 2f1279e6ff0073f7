/*
 * Download callback for track info on a Radio52898 screen: failure codes -1 and -3 store the
 * returned html in lastBadHtml, other codes are ignored, and success shows the info for the
 * captured item.
 */
package com.mivorio.dev130378.app326599;

final class Radio52898$15
	implements ShoutcastInfoDownloader.DownloadCallback
{

	/**
	 * Screen that receives the results.
	 */
	final Radio52898 this$0;
	/**
	 * Item the track info belongs to.
	 */
	final AudioItem val$item;

	@Override
	public final void onFailure(String html, int responseCode)
	{
		switch (responseCode)
		{
		default:
			break;

		case -3: 
		case -1: 
			this$0.lastBadHtml = html;
			break;
		}
	}

	@Override
	public final void onSuccess(ShoutcastInfo shoutcastInfo)
	{
		Radio52898.showTrackInfo(this$0, val$item, shoutcastInfo);
	}

	Radio52898$15(Radio52898 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
}
