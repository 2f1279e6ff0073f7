package com.mivorio.dev130378.app326599;

final class Radio52889$16 implements TrackInfoCallback {
    final AudioItem item;
    final Radio52889 this$0;

    Radio52889$16(Radio52889 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // This replaces dialog 3 with dialog 2.
        this$0.removeDialog(3);
        this$0.resetTrackInfoTask();
        this$0.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        // The flag is set before showDialog so that dialog setup sees it.
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoItem();
        this$0.showDialog(2);
    }
}
