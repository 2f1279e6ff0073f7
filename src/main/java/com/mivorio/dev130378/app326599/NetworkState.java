package com.mivorio.dev130378.app326599;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Device state the audio cache depends on. The methods are static and read the application
 * context stored by init, which AudioCacheService calls when it is created.
 */
public final class NetworkState {

    static Context appContext;

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    // True when external storage is mounted, so files cached there can be kept.
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // True when the active network is connected. Before init it answers true, and a download
    // then fails through FileDownloader's own error path.
    public static boolean isOnline() {
        if (appContext == null) {
            return true;
        }
        final ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
