package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under FILENAME to that file in the app's
 * private files. The result goes out as a SAVED, CANCELLED (no map registered) or ERROR
 * broadcast carrying FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so every start has to call startForeground. The
     * "audio_cache" channel is the one AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String action = "com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.CANCELLED";
        if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(filename));
                action = "com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                action = "com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.ERROR";
            }
        }
        final Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev130378.app326599.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
