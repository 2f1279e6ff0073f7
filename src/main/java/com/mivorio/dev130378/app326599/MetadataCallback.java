/*
 * Passes the result of a metadata download back to the radio. A success shows the track info for
 * the stored item. A failure keeps the returned HTML in lastBadHtml only for status codes -3 and
 * -1.
 */
package com.mivorio.dev130378.app326599;

final class MetadataCallback implements MetadataTask.DownloadCallback {
    final Radio52885 radio;
    final AudioItem item;

    MetadataCallback(Radio52885 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(ShoutcastInfo metadata) {
        radio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            case -3: 
            case -1: {
                radio.lastBadHtml = html;
            }
        }
    }
}
