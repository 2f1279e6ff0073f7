/*
 * Handles the metadata download for one audio item: on success it shows the Shoutcast info, and
 * failure codes -3 and -1 keep the returned HTML while other codes are ignored.
 */
package com.mivorio.dev130378.app326599;

final class Radio52896$15 implements MetadataTask.DownloadCallback
{
	Radio52896$15(Radio52896 inRadio, AudioItem inAudioItem)
	{
		this.radio     = inRadio;
		this.audioItem = inAudioItem;
	}

	@Override
	public final void onDownloaded(ShoutcastInfo shoutcastInfo)
	{
		this.radio.showTrackInfo(this.audioItem, shoutcastInfo);
	}

	@Override
	public final void onFailure(String html, int statusCode)
	{
		switch (statusCode)
		{
			case -3:
				/* fall through */
			case -1:
				this.radio.lastBadHtml = html;
				break;
		}		
	}

	final Radio52896 radio;
	final AudioItem audioItem;
}
