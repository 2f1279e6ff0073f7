/*
 * Fills the radio's track-info fields from one audio item's loaded tag info, then opens the
 * track-info dialog.
 */
package com.mivorio.dev130378.app326599;

final class Radio52896$16 implements TrackInfoCallback
{
	Radio52896$16(Radio52896 radio_, AudioItem inAudioItem)
	{
		this.radio     = radio_;
		this.audioItem = inAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.audioItem.title;

		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum  = trackInfo.album;
			this.radio.trackInfoYear   = trackInfo.year;
		}
		else
		{
			/* Can't get tag info, though we can show the short description */
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum  = "";
			this.radio.trackInfoYear   = "";
		}

		this.radio.trackInfoShoutcast  = ""; /* Not shoutcast */
		this.radio.trackInfoDescription = this.audioItem.description;
		// The text is refreshed only after every field is set, and showingTrackInfo is set before
		// the view is prepared.
		this.radio.refreshTrackInfoText();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoView();
		this.radio.showDialog(2);
		return;
	}

	final Radio52896   radio;
	final AudioItem audioItem;
}
