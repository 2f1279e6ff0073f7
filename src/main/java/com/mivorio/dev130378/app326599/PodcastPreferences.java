package com.mivorio.dev130378.app326599;

import android.content.Context;

public class PodcastPreferences {

    /**
     * Streaming is the only player type the app has.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
