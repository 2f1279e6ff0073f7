package com.mivorio.dev130378.app326599;

final class Radio52898$16
	implements TrackInfoCallback
{

	final Radio52898 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Radio52898.clearTrackInfo(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio52898.refreshTrackInfoText(this$0);
		// The text is refreshed before showingTrackInfo is set and the dialog prepared, so dialog
		// 2 opens with the new values.
		this$0.showingTrackInfo = true;
		Radio52898.prepareTrackInfoDialog(this$0);
		this$0.showDialog(2);
	}

	Radio52898$16(Radio52898 radio, AudioItem item)
	{
		this$0 = radio;
		val$item = item;
	}
}
