package com.mivorio.dev130378.app326599;

/**
 * Hears the tags AssetInfoTask or StreamInfoTask read, on the main thread.
 */
interface TrackInfoCallback {

    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
