/*
 * Shows the track-info dialog for one audio item with only its title and description; artist,
 * album, year and Shoutcast stay empty.
 */
package com.mivorio.dev130378.app326599;

final class Radio52896$17 implements Runnable
{
	Radio52896$17(Radio52896 radio_, AudioItem inAudioItem)
	{
		this.radio     = radio_;
		this.audioItem = inAudioItem;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// The view is prepared before the fields are set here; refreshTrackInfoText then applies
		// them.
		this.radio.prepareTrackInfoView();
		this.radio.trackInfoTitle       = this.audioItem.title;
		this.radio.trackInfoArtist      = "";
		this.radio.trackInfoAlbum       = "";
		this.radio.trackInfoYear        = "";
		this.radio.trackInfoShoutcast   = "";
		this.radio.trackInfoDescription = this.audioItem.description;
		this.radio.refreshTrackInfoText();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}

	final Radio52896   radio;
	final AudioItem audioItem;
}
