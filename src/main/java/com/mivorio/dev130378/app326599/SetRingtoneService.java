/*
 * Each intent is handled on the IntentService worker thread, one at a time, in onHandleIntent. The
 * RINGTONE_TYPE value picks three things at once: the public folder, the label used in the
 * live-stream message, and the media-store flag column. Then come the copy, the media-store row,
 * and the default-sound change, in that order. Any failure ends in a toast posted to the main
 * looper plus an ERROR broadcast.
 */
package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound. The track is copied to the
 * shared folder for its sound type, added to the media store, and made the default sound of that
 * type. The result goes out as a local broadcast, RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE are the extra keys that onHandleIntent reads.
     * RINGTONE_SET and ERROR are the actions of the result broadcast, which carries no extras.
     */
    public static final String AUDIO_ITEM = "com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.mivorio.dev130378.app326599.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // With no extra the type defaults to TYPE_RINGTONE. Any value other than notification or
        // alarm takes the ringtone folder, label and column in the switch below.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String soundDirectory;
        int soundName;
        String soundColumn;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundDirectory = Environment.DIRECTORY_NOTIFICATIONS;
                soundName = R.string.notification_sound;
                soundColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundDirectory = Environment.DIRECTORY_ALARMS;
                soundName = R.string.alarm_sound;
                soundColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
                break;
            default:
                soundDirectory = Environment.DIRECTORY_RINGTONES;
                soundName = R.string.ringtone;
                soundColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
                break;
        }

        // A live stream never ends, so there is no file to copy.
        if (item.type.isLiveStream()) {
            showToast(getString(R.string.unable_to_set_live_stream, getString(soundName)));
            sendResult(ERROR);
            return;
        }

        try {
            File directory = Environment.getExternalStoragePublicDirectory(soundDirectory);
            directory.mkdirs();
            // The target name is the URI's last path segment, so "music/song.mp3" becomes song.mp3
            // in the chosen folder. A file already there with that name is overwritten by the
            // copy.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());

            // Assets are opened from the playlist's folder, like the screens open them.
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            // For an asset with folder "Radio" and uri "a.mp3", the stream opened is
            // "Radio/a.mp3". A non-asset opens item.uri as a URL and ignores the folder.
            InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    // The copy moves 8192-byte chunks until read returns -1. The nested finally
                    // blocks close the output first and then the input, even when a read or write
                    // throws.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            // A row left from an earlier copy of the same file is replaced.
            Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            getContentResolver().delete(mediaUri, MediaStore.MediaColumns.DATA + "=?",
                    new String[] { file.getAbsolutePath() });
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(soundColumn, true);
            // A null from insert is turned into an IOException, so it takes the same
            // toast-and-ERROR path as a failed copy.
            Uri soundUri = getContentResolver().insert(mediaUri, values);
            if (soundUri == null) {
                throw new IOException("Not added to the media store: " + file);
            }

            // soundUri is the content URI of the row just inserted, so the default can only be set
            // after the insert succeeds.
            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            sendResult(RINGTONE_SET);
        } catch (IOException e) {
            e.printStackTrace();
            showToast(getString(R.string.could_not_read_audio_file, item.uri));
            sendResult(ERROR);
        }
    }

    /**
     * Listeners tell success from failure by the action alone, because the intent carries no data.
     */
    private void sendResult(String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    // Toasts are shown from the main thread; this one runs on the worker thread.
    private void showToast(final String text) {
        // A Handler on the main looper is built for each call, so the toast is shown even though
        // the caller is the worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
