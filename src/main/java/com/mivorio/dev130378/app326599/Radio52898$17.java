/*
 * Closes dialog 3 and opens dialog 2 for an item with no lookup result: only the item's title and
 * description are filled, and every other track field is blank.
 */
package com.mivorio.dev130378.app326599;

final class Radio52898$17
	implements Runnable
{

	final Radio52898 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio52898.clearTrackInfo(this$0);
		// The dialog is prepared before the fields are set, while the TrackInfo callback prepares
		// it after refreshing the text.
		Radio52898.prepareTrackInfoDialog(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio52898.refreshTrackInfoText(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio52898$17(Radio52898 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
}
