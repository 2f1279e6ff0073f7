package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one. The
 * map registered under AUDIO_CACHE_FILENAME is used, else the file is read (a missing file gives
 * a new map); KEY gets PATH, the flag and DOWNLOADED, and the map is written back. The result
 * goes out as a SAVED or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.KEY");
        final File file = getFileStreamPath(filename);
        String action;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.readFrom(file);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev130378.app326599.extra.PATH"));
            cache.setFlag(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.writeTo(file);
            action = "com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
