/*
 * Handles a metadata download for one radio and audio item. Results -1 and -3 store the returned
 * HTML in lastBadHtml, and Shoutcast info is handed to Radio52888.access$3100.
 */
package com.mivorio.dev130378.app326599;

final class Radio52888$15 implements MetadataTask.DownloadCallback {

	final Radio52888 radio;
	final AudioItem item;

    @Override public final void onDownloadResult(String html, int result)
    { switch (result)
        { case -1:
            case -3:
            radio.lastBadHtml = html;
        }
    }

    @Override public final void onShoutcastInfo(ShoutcastInfo sci)
	{
		Radio52888.access$3100(radio,item,sci);
	}

	Radio52888$15(Radio52888 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

}
