/*
 * Receives the result of a metadata download for one audio item: shoutcast info goes to the outer
 * screen's showTrackInfo, and error codes -3 or -1 record the URL in lastBadUrl, while other codes
 * are ignored.
 */
package com.mivorio.dev130378.app326599;

final class Radio52893$15 implements MetadataTask.DownloadCallback {
    final Radio52893 outer;
    final AudioItem audioItem;

    Radio52893$15(Radio52893 outer, AudioItem audioItem) {
        this.outer = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            outer.lastBadUrl = url;
        }
    }
}
