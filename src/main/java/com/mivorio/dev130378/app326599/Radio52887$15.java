package com.mivorio.dev130378.app326599;

final class Radio52887$15 implements MetadataTask.DownloadCallback {
    final AudioItem item;
    final Radio52887 radio;

    Radio52887$15(final Radio52887 radio, final AudioItem item) {

        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int reason) {
        // Only reasons -3 and -1 record the URL in lastBadHtml. Any other reason is ignored.
        switch (reason) {
            case -3:
            case -1:
                radio.lastBadHtml = url;
                break;
        }
    }
}
