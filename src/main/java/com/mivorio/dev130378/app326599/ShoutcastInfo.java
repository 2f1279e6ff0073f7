package com.mivorio.dev130378.app326599;

/**
 * A live stream's listener statistics, as its server's status page gives them. empty() is the one
 * "no info" instance; callers compare with it by reference.
 */
final class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Not 0 while the stream is on the air. */
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String streamTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The song on the air; "" when the server names none, never null. */
    String getStreamTitle() {
        return streamTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }
}
