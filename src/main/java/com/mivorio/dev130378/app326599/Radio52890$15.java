/*
 * Callback for one AudioItem that passes downloaded ShoutcastInfo to Radio52890.showTrackInfo, and
 * stores the path in lastBadUrl when onPathChanged reports status -3 or -1.
 */
package com.mivorio.dev130378.app326599;

final class Radio52890$15 implements ShoutcastInfoTask.DownloadCallback {
    final Radio52890 outer;
    final AudioItem item;

    Radio52890$15(Radio52890 radio52890, AudioItem audioitem)  {
        outer = radio52890;
        item = audioitem;
    }

    @Override
    public final void handleResult(ShoutcastInfo shoutcastinfo) {
        outer.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onPathChanged(String path, int status) {
        if (status == -3 || status == -1)
             outer.lastBadUrl = path;
    }
}
