/*
 * Handles the outcome of a ShoutcastInfoDownloader request for one AudioItem on behalf of a
 * Radio52899 instance. On success the info and the item go to Radio52899.access$3100. On failure,
 * codes -3 and -1 store the failing url in lastBadHtml, and every other code is ignored.
 */
package com.mivorio.dev130378.app326599;

final class Radio52899$15 implements ShoutcastInfoDownloader.DownloadCallback {
    final Radio52899 radio;
    final AudioItem item;
    
    Radio52899$15(Radio52899 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastInfo) {
        Radio52899.access$3100(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onFailure(String url, int errorCode) {
        switch (errorCode) {
        default:
            return;
        case -3:
        case -1:
            this.radio.lastBadHtml = url;
        }
    }
}
