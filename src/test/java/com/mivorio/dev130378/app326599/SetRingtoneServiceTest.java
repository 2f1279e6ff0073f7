/*
 * Tests the service that sets a track as the ringtone, notification or alarm sound. Each call
 * starts the service with an intent, runs its handler on the test thread and then idles the main
 * looper. The outcome is read from local broadcasts, a fake media-store provider, the copied file
 * and the system's default sound setting.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /** The system's media store, as far as setting a sound uses it. */
    public static class MediaProvider extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in the order they arrived, one for each service call.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void receiveResults() {
        // Both the success and error actions are heard, so a test can check that exactly one
        // outcome arrives per call and which one it is.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void setSound(AudioItem item, int ringtoneType) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Radio52880/radio_playlist_326599_130378_52880")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, ringtoneType);
        // Under Robolectric this only records the intent; the next line takes it back and runs the
        // service's handler directly.
        app.startService(intent);
        Robolectric.buildIntentService(SetRingtoneService.class, shadowOf(app).getNextStartedService())
                .create().handleIntent();
        // Idles the main looper so that anything the service posted to the main thread, such as
        // local broadcasts and toasts, is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsEachSoundTypeFromAnAssetTrack() {
        // Registers the fake under the "media" authority used by MediaStore URIs, so the service's
        // inserts reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The three arrays are parallel: index i pairs a sound type with its public folder and
        // with the flag column that marks it.
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS };
        String[] columns = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        for (int i = 0; i < types.length; i++) {
            setSound(new AudioItem("tone.wav", "Tone", "", AudioItem.TrackType.ASSET), types[i]);
            // One new result per round, so after round i the list holds i + 1 entries.
            assertEquals(i + 1, results.size());
            assertEquals(SetRingtoneService.RINGTONE_SET, results.get(i));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone.wav");
            // The copy in the type's public folder must have the asset's full length.
            assertEquals(8044, copy.length());
            // Each round inserts exactly one row, so row i belongs to this round.
            ContentValues row = MediaProvider.rows.get(i);
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Boolean.TRUE, row.getAsBoolean(columns[i]));
            // The default for the type must point at the media URI for the copy's path with id i +
            // 1, the id the fake returned for this round's insert; round 0 expects id 1.
            assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUriForPath(copy.getPath()), i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void refusesALiveStreamWithItsMessage() {
        setSound(new AudioItem("http://localhost/live", "Live", "", AudioItem.TrackType.STREAM),
                RingtoneManager.TYPE_ALARM);
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ERROR, results.get(0));
        // The error toast names the sound type it was refused for, here the alarm sound.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refusal leaves the default alarm sound unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
