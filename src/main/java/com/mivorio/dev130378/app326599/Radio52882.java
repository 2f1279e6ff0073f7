/*
 * An Android screen that lists a radio playlist and drives playback through a bound AudioService.
 * The playlist is either built straight from array resources or loaded, expanded and saved by the
 * Radio52882_PlaylistManager service. That service hands the result back through a static
 * current-playlist slot and local broadcasts, which PlaylistManagerReceiver handles. Playback
 * commands go to the audio service as start-service intents whose actions come from the service
 * itself, and AudioServiceReceiver keeps the title, clock and play/pause buttons in step while the
 * service plays this playlist. The binding and all three receivers are set up in onStart and
 * released in onStop. Long-press menu entries lead to cache downloads, sharing, a track-info
 * dialog filled by background tasks, and ringtone setting through permission prompts and
 * SetRingtoneService.
 */
package com.mivorio.dev130378.app326599;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev130378.app326599.Playlist.RepeatMode;
import com.mivorio.dev130378.app326599.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * item-click and context-menu listener. Row taps therefore arrive in onItemClick, and menu
 * building arrives in onCreateTrackContextMenu, whose item ids are later decoded by
 * onContextItemSelected.
 */
public class Radio52882 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved; onCreate fills it from ResourceNames.getAppNameResId, and the
     * share paths use it for their fallback "listening to" text.
     */
    int nameResId = -1;
    /**
     * Holds a pending ringtone request while permission dialogs or the system settings screen are
     * open; -1 means none. Values 1, 2 and 3 stand for ringtone, notification and alarm, and the
     * same number is reused as the permission request code.
     */
    private int ringtoneType = -1;
    /**
     * Playlist index of the track for the pending ringtone request, or -1. It is cleared together
     * with ringtoneType whenever the request finishes or is refused.
     */
    private int ringtoneTrack = -1;
    private static boolean flagEnabled = true;
    /**
     * The playlist this screen shows. When the bound service already holds the same playlist, this
     * field is replaced by the service's instance so the current index and state are shared.
     */
    private Playlist playlist;
    private static ThemeHelper themeHelper = new ThemeHelper();
    /**
     * True when Playlist.isExpandable says the resource arrays need expanding. It decides whether
     * onCreate loads through the manager, whether onStop saves, and whether onRestart refreshes.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start track 0 once both a playlist and the service exist; consumed by
     * onServiceConnected or refreshList.
     */
    private boolean autoPlayFirst;
    /**
     * One-shot request, taken from the launching intent's "AutoPlayTrack" extra, to play one
     * index. -1 means none, and it takes precedence over autoPlayFirst.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private TextView timeCurrent;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitle;
    private SeekBar seekBar;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /* Control colors */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Set in applyColors to the toolbar theme's accent color, falling back to iconColor when the
     * theme attribute does not resolve.
     */
    private int textColor = 0xDFFFFFFF;
    /**
     * Vibrant swatch color from onToolbarSwatchReady, painted behind the music_controls bar.
     */
    private int toolbarColor;
    /* End control colors */

    /* Service fields */
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app326599.extra.PLAYER_TYPE";
    /**
     * Replaced in every onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until onServiceConnected runs, and set back to null in onDestroy, so every caller
     * checks it before use. It is the only path for playback commands and state queries.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceBinding together keep onStart from binding twice, and let onStop
     * unbind when a bind was only requested and has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect, this listener reconciles playlists. If the service already holds the same
     * playlist, this screen adopts the service's instance. If the service holds none or an empty
     * one, it is given this screen's playlist. If it holds a different non-empty playlist, it is
     * left alone. Any pending autoplay request is then consumed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder, and the service comes from its serviceRef
            // reference, which can yield null; later steps check audioService for that reason.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI refresh runs before the playlist reconciliation below, so it only shows
            // anything when the service was already playing this playlist.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState ps = audioService.getState();
                // A paused service is shown by blinking the elapsed time, the same as the Paused
                // broadcast does in AudioServiceReceiver.
                if (ps == AudioService.PlaybackState.Paused)
                    startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // Taking the service's object means index changes made by the service are
                        // seen here directly, and the adapter is pointed at the same instance.
                        playlist = audioPlaylist;
                        // Player type 3 is written each time this screen works with the service's
                        // playlist; it matches the EXTRA_PLAYER_TYPE value sent when binding in
                        // onStart.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one; this screen's
                    // playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track wins over "play first". Both flags are cleared afterwards so a
                // reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Once the cache service connects, it selects one data file by name and preloads another
     * before any cache calls are made through audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio52882_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing pendingTask on disconnect drops any work queued for the lost cache service.
            pendingTask = null;
        }
    };
    /**
     * Reset to null when the cache service disconnects.
     */
    private PendingTask pendingTask;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /* End service fields */

    /* Blink */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // blink the current time
            if (timeCurrent != null) {
                // The visibility is chosen from the current blinkOn value and then blinkOn is
                // inverted, so successive ticks alternate.
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    /**
     * Background reconciliation of cache states. It is cancelled and dropped in onStop so it
     * cannot touch the activity after it stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * A single Toast reused by showToast, so a new message replaces the one showing instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Created with the activity on the main thread, so work posted from task callbacks runs dialog
     * and view changes on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track-info description; saved only while the dialog is open and reset
     * to 0 for each new info result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. They survive recreation through
     * onSaveInstanceState and onCreate, and an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is up. It is
     * restored after recreation and cleared when a result, an error or a cancel arrives.
     */
    AudioItem gettingTrackInfo;
    /**
     * True while dialog 2 should be showing; its buttons and cancel listener clear it, and
     * onPrepareDialog skips filling when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item, or null when the menu removed it or has not been created yet.
     */
    private MenuItem refreshItem;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored and compared against the "no track" text.
     */
    private String statusText;
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Whether the refresh entry stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * URL whose stream metadata request failed with code -1 or -3. isNewUrl compares against it so
     * that URL is not requested again; it is saved across recreation.
     */
    volatile String lastBadUrl;
    /**
     * These three flags gate both the ringtone, notification and alarm menu entries and the
     * handling of those entries in onContextItemSelected.
     */
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;
    /**
     * shareAllowed gates the per-track share entry, and showShare decides whether the toolbar
     * share action is kept.
     */
    private boolean shareAllowed = true;
    private boolean showShare = true;
    /**
     * Refreshes the seek bar and clock from the service position once a second. It re-posts itself
     * only while the service reports playing, so the loop ends on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none, and the clock then shows
                    // "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrentText(formatTime(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeCurrentText("0:00");
                    }

                    // The next tick is posted on whichever view exists, the seek bar when present
                    // and otherwise the clock label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int progress = audioService.getPosition();
                    if (progress != -1)
                        setTimeCurrentText(formatTime(progress));
                    else
                        setTimeCurrentText("0:00");

                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /* End Blink */

    private void requestWriteSettings(int ringtoneType, int ringtoneTrack) {
        this.ringtoneType = ringtoneType;
        this.ringtoneTrack = ringtoneTrack;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener and are told apart by `which`; anything
                        // but the positive button abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio52882.this.ringtoneType = -1;
                                Radio52882.this.ringtoneTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this app's own package, so the
                                // user grants the permission to this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                Radio52882.this.ringtoneType = -1;
                                Radio52882.this.ringtoneTrack = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog without a button also abandons the pending
                        // request.
                        Radio52882.this.ringtoneType = -1;
                        Radio52882.this.ringtoneTrack = -1;
                    }

                });
    }

    /**
     * Saves the track as a ringtone, notification or alarm once external storage write permission
     * is held. Without the permission it asks for it, passing the ringtone type (1 to 3) as the
     * request code so onRequestPermissionsResult can finish the job; the pending fields stay set
     * until then. With the permission it saves at once and clears the pending request.
     */
    private void queueRingtone(int ringtoneType, int trackId) {
        ringtoneTrack = trackId;
        this.ringtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system reports that a rationale should be shown, the explanation dialog
            // comes first and the permission request only follows a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio52882.this.ringtoneType = -1;
                                Radio52882.this.ringtoneTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type 1, 2 or 3, matching the
                                // cases in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio52882.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio52882.this.ringtoneType);
                                break;
                            default:
                                Radio52882.this.ringtoneType = -1;
                                Radio52882.this.ringtoneTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio52882.this.ringtoneType = -1;
                        Radio52882.this.ringtoneTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else {
            int type = 0;
            // Maps type 1, 2 or 3 to the RingtoneManager constant, for example 2 becomes
            // TYPE_NOTIFICATION. Any other value saves nothing.
            switch (ringtoneType) {
                case 1:
                    type = RingtoneManager.TYPE_RINGTONE;
                    saveRingtone(trackId, type);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    saveRingtone(trackId, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    saveRingtone(trackId, type);
                    break;
                default:
                    break;
            }
            // The pending request is finished on this path, so it is cleared whether or not a save
            // was started.
            this.ringtoneType = -1;
            this.ringtoneTrack = -1;
        }
    }

    /**
     * Runs a chain of checks, each ending with a toast and a return. External storage must be
     * mounted, a playlist must exist, the index must be valid, the track must not be a live
     * stream, and a ringtone also needs phone service. The work itself is done by
     * SetRingtoneService, whose outcome comes back as RINGTONE_SET or ERROR broadcasts.
     */
    private void saveRingtone(int trackId, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // `type` is always one of the three RingtoneManager constants passed by queueRingtone
            // and onRequestPermissionsResult, so getRingtoneLabel does not throw here.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackId))
            audioItem = playlist.getItem(trackId);
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type is refused on devices without telephony; notification and alarm
        // sounds are still allowed.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Requests a rebuild of the playlist from the resource arrays. A fresh Playlist with this
     * screen's path and modes is placed in the manager's static current-playlist slot before the
     * EXPAND service starts. The manager saves the result to the JSON file and reports
     * PLAYLIST_EXPANDED, and the refresh spinner runs until that broadcast or an expand error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52882_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio52882/radio_playlist_326599_130378_52882";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from the stored preference through currentShuffleMode, while repeat always
        // starts OFF.
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio52882_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52882_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52882_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52882_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52882_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52882_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Fills the title, clock and play/pause buttons from the service, but does nothing unless the
     * service is playing this screen's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.hasCurrentTrack()) {
            // The title is only fetched while trackTitle is null. onStop and playTrack null that
            // cache, so the next refresh after them loads a new title.
            if (trackTitle == null)
                setTrackTitle(audioService.getNowPlayingText());

            int seekPosition = audioService.getPosition();
            setTimeCurrentText((seekPosition != -1) ? formatTime(seekPosition) : "0:00");
            if (audioService.isPlaying() && timeCurrent != null) {
                // Removing before posting keeps a single update loop running, even when this
                // method runs several times.
                timeCurrent.removeCallbacks(progressUpdater);
                timeCurrent.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            setTimeCurrentText("0:00");
        }
        // The buttons follow the service's playing flag, which updatePlayButtons further limits to
        // this playlist.
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when `play` is true and the service
     * is on this playlist. Each button is looked up lazily, and a missing view is skipped.
     */
    private void updatePlayButtons(boolean play) {
        play = play && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the service or the local playlist is missing; otherwise it relies on
     * Playlist.isSamePlaylist against the service's current list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks that the cache service's local path for the given key exists on disk. It returns
     * false when the cache service is not connected or the key is null or empty.
     */
    private boolean isCachedFile(String url) {
        if (audioCacheService == null)
            return false;
        else if (url != null && url.length() > 0) {
            String path = audioCacheService.getFilePath(url);
            File file = new File(path);
            return file.exists();
        }
        else
            return false;
    }

    /**
     * On API 23 and later the app must be granted WRITE_SETTINGS by the user; earlier versions
     * need no runtime grant.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Request codes 1 to 3 come from queueRingtone, so each code saves the matching ringtone type
     * for ringtoneTrack when granted. The pending fields are cleared afterwards for every code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(ringtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(ringtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(ringtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.ringtoneType = -1;
        this.ringtoneTrack = -1;
    }

    /**
     * One listener serves both buttons, so callers switch on `which`, and a separate cancel
     * listener covers back or outside-touch dismissal.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Code 50 is the return from the write-settings screen started by requestWriteSettings. If the
     * permission is now held, the pending request goes on to queueRingtone, which may still ask
     * for storage permission; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && ringtoneTrack != -1)
                    queueRingtone(ringtoneType, ringtoneTrack);
            }
            else {
                this.ringtoneType = -1;
                this.ringtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns false for a null URL and for the URL that last failed, and true for any other. For
     * example, once "u" is recorded in lastBadUrl, isNewUrl("u") is false, so the metadata fetch
     * is skipped.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * -1 for either color means no value, so the background keeps its layout color or applyColors
     * falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrant, int contrast) {
        if (vibrant != -1) {
            toolbarColor = vibrant;
            LinearLayout musicPlayer = (LinearLayout) findViewById(R.id.music_controls);
            if (musicPlayer != null)
                musicPlayer.setBackgroundColor(toolbarColor);
        }

        applyColors(contrast);
    }

    /**
     * Computes iconColor from the given contrast or, when it is -1, from the text color of the
     * toolbar_theme attribute. It then derives textColor, and tints play, pause, stop, the title
     * and the clock with iconColor. If the attribute does not resolve, iconColor keeps its
     * previous value.
     */
    private void applyColors(int contrast) {
        if (contrast == -1) {
            int contrastId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (contrastId != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, contrastId));
            }
        }
        else
            iconColor = contrast;

        textColor = iconColor;
        int textId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (textId != 0) {
            textColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, textId), iconColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null)
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null)
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(iconColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(iconColor);

        buttonView = (ImageView) findViewById(R.id.stop);
        if (buttonView != null)
            buttonView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52882_activity_title);
    }

    /**
     * Produces "radio_event" by lowercasing "Radio" and adding "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared static ThemeHelper for the
        // "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main holds the music_controls stub and the recycler that onCreate wires up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the shuffle mode on both the local playlist and the service's playlist, which may be
     * the same object, and stores the mode name under PLAYLIST_MODE so currentShuffleMode reads it
     * back. A toast appears only for a non-empty message.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so the new mode is stored before any later
                // currentShuffleMode read.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Each key written here is read back under the same name in onCreate, such as "LastBad7Html"
     * for lastBadUrl. The pending item is stored as a Parcelable so the info fetch can restart
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows. When
        // the key is absent, onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the view, restores saved state, reads the launch intent and then obtains a playlist.
     * The playlist is either loaded through the manager, built synchronously from resources, or
     * left to a load already in progress, whose broadcast fills it in later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio52882_activity_title);

        // The controls bar is a ViewStub swapped for radio_controls. setInflatedId(NO_ID) lets the
        // inflated root keep its own id, and the stub is hidden if inflation gives back no view.
        ViewStub containerStub = (ViewStub) findViewById(R.id.music_controls);
        if (containerStub != null) {
            containerStub.setLayoutResource(R.layout.radio_controls);
            containerStub.setInflatedId(View.NO_ID);
            View stubView = containerStub.inflate();
            if (stubView == null)
                containerStub.setVisibility(View.GONE);
        }
        // Buttons missing from the layout are skipped; those present send their clicks to onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        /* Initialize recycler */
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        /* End initialize recycler */

        if (nameResId == -1)
            nameResId = ResourceNames.getAppNameResId(this);

        // Becomes true when a pending track-info fetch was restored, which forces the playlist
        // load below to ignore any cached copy.
        boolean gotTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
                gotTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed to the title view at once, so it shows before the
            // service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read from the intent only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is not already loading, an expandable playlist is requested from it and
        // a plain one is built right away. When a load is in progress, its PLAYLIST_LOADED
        // broadcast will supply the list, so only the flags and the spinner are restored.
        if (!Radio52882_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52882_track_types, R.array.Radio52882_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist file may be up to one day old. The age drops to 0, meaning
                // always reload, when the track-info dialog was open or a fetch was pending.
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gotTrackInfo) {
                    maxAgeMilliseconds = 0;
                }
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio52882/radio_playlist_326599_130378_52882";
                // fromResources returns the builder used for the remaining settings; the playlist
                // is built from the files, titles, descriptions and types arrays.
                builder = builder.fromResources(this, R.array.Radio52882_track_files, R.array.Radio52882_track_titles, R.array.Radio52882_track_descriptions, R.array.Radio52882_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio52882_track_types, R.array.Radio52882_track_files);
                // Restored instances keep their saved flags; only a fresh start recomputes them
                // here.
                needRefreshAction = playlistExpandable;
            }
            if (Radio52882_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            initialRotation = defaultDisplay.getRotation();

        // Colors come from the theme at first; onToolbarSwatchReady calls applyColors again once a
        // swatch exists.
        applyColors(-1);
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than the given age. The
     * reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads PlaylistManagerReceiver to
     * call expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.action.LOAD", null, this, Radio52882_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52882_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to the audio service, creating it if needed, and registers the three local receivers.
     * Each receiver field is null only after onStop, so a start registers each receiver once and
     * the later stop releases it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 3);
            // serviceBinding was set just before this call, so a second onStart before the
            // connection arrives does not bind again.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // Refreshes the controls right away for the case where the service connection is still
        // bound.
        updatePlaybackUi();
    }

    /**
     * Coming back to a stopped screen re-checks the manager's status. EXPANDED triggers a new
     * expansion; SAVED reloads from the file with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus ps = Radio52882_PlaylistManager.readStatus(this);
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (ps == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list scroll position and player state so refreshList can scroll back after
        // the next load.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * Releases everything onStart acquired and stops the per-second and blink timers. The cached
     * title and seek bar references are dropped, so they are looked up again when next needed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is already saving avoids starting two saves of the
        // same file.
        if (playlistExpandable && !Radio52882_PlaylistManager.isSaving(this))
            savePlaylistState();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still in progress, since serviceBinding alone is enough
            // to get here.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrent != null) {
            timeCurrent.removeCallbacks(progressUpdater);
        }
        // stopTimeBlink only acts when timeCurrent exists, and then leaves the clock visible.
        stopTimeBlink();
        trackTitle = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE service starts, and the
     * manager reads it from there since it is not sent in the intent.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.action.SAVE", null, this, Radio52882_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52882_playlist.json");
        Radio52882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its callback no longer posts dialog work for this
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Uses the managed-dialog API. Id 2 is the track-info dialog, and its view is kept in
     * trackInfoView so onPrepareDialog can fill it on every show. Id 3 is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            // removeDialog discards the cached dialog, so the next showDialog(3)
                            // builds a new one and runs onPrepareDialog again.
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For id 2 it copies the trackInfo fields into the view. For id 3 it
     * starts the fetch for gettingTrackInfo, whose result later replaces dialog 3 with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filling is skipped unless the info is meant to be visible and the view exists.
                if (!showingTrackInfo)
                    break;
                if (trackInfoView == null)
                    break;

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream and description sections all follow the same
                // rule: heading, divider and text are shown only for a non-empty value and hidden
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the newly set description has
                            // been laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
                else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case 3:
                final AudioItem audioItem = gettingTrackInfo;
                if (audioItem == null) {
                    // Closing the dialog is posted instead of done here, because this runs while
                    // the same dialog is being prepared.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio52882.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    break;
                }

                // Live streams get Shoutcast metadata. A URL known to have failed skips the
                // network fetch and shows the plain title at once.
                if (audioItem.type.isLiveStream()) {
                    if (!isNewUrl(audioItem.uri)) {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }

                    gettingTrackInfo = audioItem;
                    MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
                        @Override
                        public void onMetadata(ShoutcastInfo info) {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only -1 and -3 record the URL as lastBadUrl, so it is not fetched
                            // again. Every other code leaves it unrecorded.
                            if (code == -1 || code == -3)
                                lastBadUrl = url;
                        }
                    };
                    MetadataTask metadataTask = new MetadataTask(callback);
                    trackInfoTask = metadataTask;
                    // The stream URL is the only argument passed to the task; results come back
                    // through the callback.
                    metadataTask.execute(new String[]{audioItem.uri});
                    break;
                }

                // Non-stream items are read for title, album, artist and year, from the bundled
                // asset file or from the stream URI.
                gettingTrackInfo = audioItem;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info leaves artist, album and year empty.
                        final String title = (info != null) ? info.title : "";
                        final String album = (info != null) ? info.album : "";
                        final String artist = (info != null) ? info.artist : "";
                        final String year = (info != null) ? info.year : "";
                        // The fetch is marked finished here, while the dialog changes are posted
                        // to the main thread through handler.
                        gettingTrackInfo = null;
                        trackInfoTask = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // An empty or missing tag title falls back to the playlist
                                    // title. The stream section is blanked and the description
                                    // comes from the playlist item.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as file descriptors, with the playlist folder put in
                // front when it is non-empty; for example folder "a" and uri "b.mp3" open
                // "a/b.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask service = new AssetInfoTask(callback);
                    trackInfoTask = service;

                    try {
                        String url = audioItem.uri;
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            url = playlist.folder + '/' + url;
                        AssetFileDescriptor descriptor = getAssets().openFd(url);
                        service.execute(new AssetFileDescriptor[]{descriptor});
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }

                            });
                    }
                }
                else {
                    StreamInfoTask service = new StreamInfoTask(callback);
                    trackInfoTask = service;
                    service.execute(new String[]{audioItem.uri});
                }
                break;

            default:
                break;
        }
    }

    /**
     * Finishes a metadata fetch by clearing the pending state, then on the main thread replaces
     * the progress dialog with a filled info dialog scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        gettingTrackInfo = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }

            });
        }
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the dialog text from Shoutcast info. With a non-empty stream title, the title becomes
     * item title, two line separators, then the stream title. The stream section lists status
     * (online for any non-zero status), current and unique listeners, peak, max and bitrate, each
     * on its own line. Artist, album and year are always blanked.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // empty() is compared by identity, and that result gets only the plain title.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (info.getStreamTitle().length() > 0) ? (item.title + newLine + newLine + info.getStreamTitle()) : item.title;
            String status = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Pins the share action with its icon or removes it, depending on showShare. Refresh is kept
     * only when needRefreshAction is set, and a deferred spinner request is honored now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload gets the inflater and menu with false as its third argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle entries and unmatched ids fall through to the superclass because handled is false.
     * Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        ShuffleMode shuffleMode = null;
        RepeatMode repeatMode = null;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the playlist, so
                // refreshList can restore it.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                // The checked item decides the mode: shuffle_mode_on gives SHUFFLE, anything else
                // SEQUENTIAL.
                shuffleMode = (item.getItemId() == R.id.shuffle_mode_on) ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
                handled = false;
                String toastMessage = null;
                if (playlist != null) {
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_off:
                            repeatMode = RepeatMode.OFF;
                            break;
                    }
                    handled = true;
                }
                if (repeatMode != null)
                    setRepeatMode(repeatMode, toastMessage);
                break;
            case R.id.share:
                // The share text prefers the service's now-playing title (unless it is the "no
                // track" text) followed by the item's shareable URI. Without a current service
                // track it falls back to the playlist's current item, and then to the app name.
                String toShare = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        toShare = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (toShare.length() > 0)
                            toShare += " ";
                        toShare += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1)
                            toShare = listeningToText(playlist.getCurrentItem());
                    }
                }
                if (toShare.length() == 0)
                    toShare = getString(R.string.listening_to, ResourceNames.getName(this, nameResId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

        return true;
    }

    /**
     * A named preferences file, so shuffle and repeat settings are shared with any activity
     * opening the same name, unlike the per-activity getPreferences used for scroll state.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local playlist and stores its name under
     * REPEAT_MODE. A toast appears only for a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A stored PLAYLIST_MODE name wins. Without one, the local playlist's mode is used, then the
     * service's, and SEQUENTIAL last.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        String stored = getAppPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, with -1 (nothing fully visible) saved as 0, into this
     * activity's private preferences. When a playlist exists, its player state name and current
     * index are saved too.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Context items encode the track position as the item id and the action as the group id,
     * matching the menu entries added in onCreateTrackContextMenu. An id of -1 goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int contextId = item.getGroupId();

        switch (contextId) {
            // Download-and-play builds a PLAY intent carrying the track index, playlist id,
            // manager prefix, optional title, and a pending load intent so the service can reload
            // the playlist later. That intent is handed to the cache download as the autoplay
            // action. Separate IdGenerator request codes keep the two PendingIntents from being
            // merged by the system.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;
                        PendingIntent autoplayPendingIntent = null;
                        Intent autoplayIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
                        autoplayIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
                        if (audioPlaylist != null)
                            autoplayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", audioPlaylist.id);
                        autoplayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX", Radio52882_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            autoplayIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);
                        Intent intent = Radio52882_PlaylistManager.createLoadIntent(this, "Radio52882_playlist.json");
                        autoplayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent, 0));
                        autoplayPendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
                        if (autoplayPendingIntent != null) {
                            // A connected cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay carries the same PendingIntent.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
                            else {
                                intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            case 13: // cancel download
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both start the tapped track.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only on the service's current track of this same playlist;
                // other rows are ignored.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Restarting resets the cache progress for the track to 0, and the playback position
            // too when it is the service's current track. The list is repainted only when a reset
            // happened.
            case 18: // restart download
                if (audioService != null && playlist != null) {
                    boolean repaint = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        repaint = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                        repaint = true;
                    }
                    if (repaint) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            case 12: // download
                // Plain download skips live streams and items not marked downloadable, and uses
                // the DOWNLOAD intent without autoplay when the cache service is not connected.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 19: // delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            case 1: // ringtone
                // The ringtone, notification and alarm entries first need WRITE_SETTINGS, through
                // requestWriteSettings, and then storage permission, through queueRingtone.
                if (this.ringtoneAllowed) {
                    if (canWriteSettings())
                        queueRingtone(1, position);
                    else
                        requestWriteSettings(1, position);
                }
                return true;
            case 2: // notification sound
                if (this.notificationAllowed) {
                    if (canWriteSettings())
                        queueRingtone(2, position);
                    else
                        requestWriteSettings(2, position);
                }
                return true;
            case 3: // alarm sound
                if (this.alarmAllowed) {
                    if (canWriteSettings())
                        queueRingtone(3, position);
                    else
                        requestWriteSettings(3, position);
                }
                return true;
            case 4: // share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty share text falls back to "listening to" with the app name.
                            String shareText = listeningToText(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ResourceNames.getName(this, nameResId));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6: // track info
                if (playlist != null) {
                    // Selecting track info only records the item and opens the progress dialog;
                    // onPrepareDialog starts the actual fetch.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds the long-press menu for a valid index. Each entry's group id is the action code and
     * its item id is the track index, which onContextItemSelected decodes. The info entry is added
     * only when the item exists, and the ringtone entry also needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (this.ringtoneAllowed && hasPhoneService())
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (this.notificationAllowed)
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (this.alarmAllowed)
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        // Play, pause and stop send the service's own action names to the service class. Prev and
        // next move the service when it is on this playlist, and otherwise only move the local
        // playlist index and repaint.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play first gives this playlist to the service and starts from the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null)
                        index = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles from the stored preference: SEQUENTIAL becomes SHUFFLE and
                // anything else becomes SEQUENTIAL, each with its own toast.
                if (currentShuffleMode() == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a missing playlist or
                // mode treated as OFF.
                RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist becomes this screen's list; a
     * failed load starts an expansion; errors only stop the spinner for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keepPlaying must be computed before playlist is replaced, because isSamePlaylist
                // compares the service list against the old instance. A service with no playlist
                // also counts as keep playing.
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists always start with repeat OFF from getRepeatModeDefault, while
                // shuffle comes from the stored preference.
                RepeatMode repeatMode = getRepeatModeDefault();
                ShuffleMode shuffleMode = currentShuffleMode();
                Playlist thePlaylist = Radio52882_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist copies the service's current track and state into the new
                    // instance before the list is drawn.
                    syncPlaylist(playlist);
                    refreshList();
                    // The loaded playlist is written back through the manager straight away.
                    savePlaylistState();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState ps = audioService.getState();
                        if (ps == AudioService.PlaybackState.Paused)
                            startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources; the result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same keepPlaying rule as for a load; it is computed before `playlist` is
                // replaced.
                boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatModeDefault();
                ShuffleMode shuffleMode = currentShuffleMode();

                Playlist thePlaylist = Radio52882_PlaylistManager.getCurrentPlaylist();
                if (thePlaylist != null) {
                    playlist = thePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    if (keepPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager had no playlist in its slot.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be a PlaylistStatus constant name, since valueOf
                    // parses it.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /*
     * Brings the service playlist's current track and player state into the given playlist
     * and hands that playlist to the service.
     */
    private void syncPlaylist(Playlist existing) {
        // Does nothing without a service or a target. When the service has no playlist, the target
        // is simply handed over.
        if (audioService == null || existing == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service's list equals the `playlist` field, the index is left as is.
            // Otherwise a different playlist stops the sync before anything is handed over.
            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(existing))
                    return;
                int track = servicePlaylist.getCurrentIndex();
                // The service's index is trusted only when its item matches the service's current
                // item. Otherwise the current item is searched in the target, first as an item and
                // then by URI; -1 means not found.
                if (track == -1 || !AudioItem.areSame(servicePlaylist.getItem(track), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        track = existing.indexOf(audioItem);
                        if (track == -1)
                            track = existing.indexOfUri(audioItem.uri);
                    }
                    else
                        track = -1;
                }
                // An index that is not found or is out of range leaves the target's current index
                // unchanged.
                if (existing.isValidIndex(track))
                    existing.setCurrentIndex(track);
            }
            existing.playerState = audioService.getState();
        }
        audioService.setPlaylist(existing);
        audioService.playerType = 3;
    }

    /**
     * Creates the adapter the first time and afterwards swaps its playlist, then scrolls to the
     * saved position. A pending autoplay starts only when the service is stopped, or paused on a
     * different list. For example, paused on this same list does not start playback, but the
     * request is still consumed.
     */
    protected void refreshList() {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52882));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Java precedence reads this as isStopped() || (isPaused() && !sameList).
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList)
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    private static Playlist.RepeatMode getRepeatModeDefault() {
        return RepeatMode.OFF;
    }

    /**
     * Drops every broadcast unless the service is playing this playlist, then maps state,
     * position, title and error broadcasts onto the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
                String sPlaybackState = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // The STATE extra must name a PlaybackState constant, since valueOf parses it.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(sPlaybackState);
                switch (playbackState) {
                    case Preparing:
                        // Preparing shows the pause button and clears the clock and seek bar
                        // before playback begins.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;

                    case Playing:
                        // Playing restarts the per-second updater through updatePlaybackUi and
                        // stops any pause blink.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // Stopping blanks the title unless it already shows the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Every state change repaints the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(formatTime(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String datum = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. While stopped, with a title already
                // shown that is not "no track", the text is blanked instead, so a stopped player
                // keeps an empty title.
                if (datum == null || datum.length() == 0)
                    datum = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                    datum = "";
                setTrackTitle(datum);
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                String datum = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                // A service error message replaces the title; a missing message leaves it
                // unchanged.
                if (datum != null)
                    setTrackTitle(datum);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * With a refresh item, the spinner action view is set now. Without one, startProgressWhenReady
     * asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshItem() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        else
            pending = true;
        startProgressWhenReady = pending;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Builds share text from the title with any artist, album and year in brackets, for example
     * title "Song", artist "A", year "1999" gives "Song (A, 1999)". A shareable URI is then
     * appended after a space. Without a title the URI alone is used. A non-empty result is wrapped
     * in the listening_to string; an empty one returns "" so callers can fall back.
     */
    private String listeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum)
                            title = title + ", " + album;
                        if (haveYear)
                            title = title + ", " + year;
                    }
                    else if (haveAlbum) {
                        title = title + album;
                        if (haveYear)
                            title = title + ", " + year;
                    }
                    else if (haveYear)
                        title = title + year;
                    title = title + ")";
                }
                text = title;
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            }
            else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                    text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * Moves the playlist to the track and starts it in the service, but only when both the adapter
     * item and the service exist. The play intent is also used to bind when not bound yet;
     * otherwise the controls refresh at once.
     */
    private void playTrack(int track) {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        PlaylistAdapter listAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(track);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", track);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitle = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopTimeBlink() {
        // The blink stops only when the clock exists, and the clock is then left visible so a
        // paused-then-resumed player does not stay hidden.
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again here because onStop clears the reference.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrentText("0:00");
    }

    /**
     * Looks up the clock view lazily; a layout without it simply shows nothing.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setText(text);
    }

    private void setTrackTitle(String title) {
        // statusText is stored before the view check so the text survives recreation even without
        // a title view.
        statusText = title;
        if (trackTitle == null)
            trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setText(title);
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value.
     */
    private String getRingtoneLabel(int type) {
        int label = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(label);
    }

    @Override
    public void onItemClick(int trackNumber) {
        // Negative positions from the adapter are ignored.
        if (trackNumber < 0)
            return;
        playTrack(trackNumber);

        getEventName();
        getActivityTitleForAnalytics();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Reconciles the cache state of the playlist items with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it without a null check.
         */
        Radio52882 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activityPlaylist = activity.playlist;
            boolean changed = false;
            if (activityPlaylist != null && activity.audioCacheService != null) {
                boolean checkFiles = NetworkState.isStorageAvailable();
                boolean resumeQueued = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() takes the place of a
                    // current item for the isSameAs checks.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(checkFiles && activity.isCachedFile(cacheItem.filePath))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkFiles && activity.isCachedFile(cacheItem.filePath))
                                        activity.audioCacheService.setFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // The status is read from the same cacheItem object fetched before
                                // the updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                if (resumeQueued && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameList && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        newStatus = CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache status, and the loop moves to the next item.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (checkFiles && activity.isCachedFile(cacheItem.filePath))
                                        continue;
                                    activity.audioCacheService.setFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (checkFiles && activity.isCachedFile(cacheItem.filePath))
                                        activity.audioCacheService.setFlag(url, true);
                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Repaints the list only when a change happened, the task was not cancelled and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
