package com.mivorio.dev130378.app326599;

final class Radio52889$17 implements Runnable {
    final AudioItem item;
    final Radio52889 this$0;

    Radio52889$17(Radio52889 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    /**
     * This is a fallback that shows only the item's title and description. Every other track info
     * field is blanked, then dialog 2 replaces dialog 3.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoTask();
        this$0.resetTrackInfoItem();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.resetTrackInfoScroll();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
