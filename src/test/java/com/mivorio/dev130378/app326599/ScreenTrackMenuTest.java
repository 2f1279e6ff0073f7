package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The track menu's sounds and shares, and sharing from the options menu. */
public class ScreenTrackMenuTest extends Screens {

    @Before
    public void storageAllowedAndMediaStore() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) host.application.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.application.getPackageName(), mode);
    }

    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void anAssetTrackIsSetAsRingtoneNotificationAndAlarmSound() throws Exception {
        start();
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < entries.length; i++) {
            trackMenu(2, entries[i]);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]));
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithItsMessage() throws Exception {
        start();
        trackMenu(1, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theWriteSettingsPermissionIsAskedForWhenMissing() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        trackMenu(2, R.string.audio_context_menu_ringtone);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        host.drain();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.drain();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackIsSharedFromItsMenu() throws Exception {
        start();
        trackMenu(1, R.string.audio_context_menu_share);
        assertEquals(activity.getString(R.string.listening_to, title("live") + " " + url("/live")), shared());
    }

    @Test
    public void thePlayingTrackIsSharedFromTheOptionsMenu() throws Exception {
        start();
        row(2).performClick();
        host.drain();
        menu(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, title("tone")), shared());
    }
}
