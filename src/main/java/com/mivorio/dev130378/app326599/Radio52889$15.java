package com.mivorio.dev130378.app326599;

final class Radio52889$15 implements MetadataTask.DownloadCallback {
    final AudioItem item;
    final Radio52889 this$0;

    Radio52889$15(Radio52889 radio, AudioItem item)
    {
        this$0 = radio;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 record the returned HTML. Every other error code is dropped.
        if (code != -3 && code != -1) {
            return;
        }
        this$0.lastBadHtml = html;
    }

    @Override
    public final void onMetadata(ShoutcastInfo info)
    {
        // Received station info is passed on together with the item it was requested for.
        this$0.showTrackInfo(item, info);
    }
}
