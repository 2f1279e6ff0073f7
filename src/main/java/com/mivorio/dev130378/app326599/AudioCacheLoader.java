package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's private files into a new AudioCacheMap
 * and registers it with AudioCacheService under that name. The result goes out as a LOADED,
 * FILE_NOT_FOUND or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
        String action;
        try {
            // Registered before the broadcast, because the receiver looks the map up by name.
            AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(getFileStreamPath(filename)));
            action = "com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.ERROR";
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
