package com.mivorio.dev130378.app326599;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** A playlist manager read a saved playlist (called on its worker thread). */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager is about to expand this playlist (called on its worker thread). */
    public static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
