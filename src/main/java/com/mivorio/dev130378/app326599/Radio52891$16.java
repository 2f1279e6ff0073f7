/*
 * Fills the parent's track-info fields from the collected TrackInfo and the AudioItem, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev130378.app326599;

//show collected track info, or just local data if there is none
final class Radio52891$16 implements TrackInfoCallback
{
	Radio52891$16(Radio52891 parent, AudioItem item)
	{
		this.outer = parent;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		//after collecting info, dismiss dialog...
		outer.removeDialog(3);
        Radio52891.access$5200(outer);
        outer.trackInfoTitle = item.title;
        // Artist, album and year come from the result, or become empty strings so values from an
        // earlier track are not shown.
        if (result != null)
        {
        	outer.trackInfoArtist = result.artist;
        	outer.trackInfoAlbum = result.album;
        	outer.trackInfoYear = result.year;
		}
        else
        {
        	outer.trackInfoArtist = "";
        	outer.trackInfoAlbum = "";
        	outer.trackInfoYear = "";
        }
        // Cleared whether or not info was collected.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio52891.access$5000(outer);
        // Set before showDialog(2) is called.
        outer.showingTrackInfo = true;
        Radio52891.access$5400(outer);
        outer.showDialog(2);
	}
	
	final Radio52891 outer;
	final AudioItem item;
}
