/*
 * Metadata download callback for one audio item: a result is passed to Radio52884.showTrackInfo,
 * and status codes -3 and -1 store the URL as the radio's lastBadUrl.
 */
package com.mivorio.dev130378.app326599;

final class Radio52884$15 implements MetadataTask.DownloadCallback {
    final Radio52884 radio;
    final AudioItem audioItem;

    Radio52884$15(Radio52884 radio, AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(ShoutcastInfo result) {
        Radio52884.showTrackInfo(radio, audioItem, result);
    }

    @Override
    public final void onStatus(String url, int status) {
        switch (status) {
            case -3:
            case -1:
                radio.lastBadUrl = url;
                break;
        }
    }
}
