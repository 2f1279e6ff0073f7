/*
 * Relays a metadata download result for one audio item back to the activity, and keeps the page
 * text for two error codes.
 */
package com.mivorio.dev130378.app326599;

final class Radio52895$15
implements MetadataTask.DownloadCallback {
    final /* synthetic */ Radio52895 radio;
    final /* synthetic */ AudioItem item;

    Radio52895$15(Radio52895 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(ShoutcastInfo shoutcastInfo) {
        Radio52895.access$3100(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Any code other than -3 or -1 leaves lastBadHtml unchanged.
        if (code != -3 && code != -1) return;
        this.radio.lastBadHtml = html;
    }
}
