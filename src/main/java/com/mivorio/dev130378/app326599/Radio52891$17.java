/*
 * Shows the track-info dialog from the AudioItem alone: title and description come from the item,
 * and artist, album, year and Shoutcast fields are blanked.
 */
package com.mivorio.dev130378.app326599;

//just show local data
final class Radio52891$17 implements Runnable
{
	
	Radio52891$17(Radio52891 parent, AudioItem item)
	{
		this.outer = parent;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		//after collecting info, dismiss dialog...
		outer.removeDialog(3);
        Radio52891.access$5200(outer);
        // Here access$5400 runs before the fields are filled, while Radio52891$16 calls it after.
        Radio52891.access$5400(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio52891.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
	
	final Radio52891 outer;
	final AudioItem item;
}
