/*
 * Runs a radio playlist screen. It binds to AudioService for playback, gets its Playlist from
 * Radio52880_PlaylistManager (loaded from JSON, expanded, or built straight from resource arrays),
 * and shows state through play/pause/stop buttons, a time readout, a title line and a RecyclerView
 * list. Most updates arrive as local broadcasts, whose receivers exist only between onStart and
 * onStop. onStop also saves the playlist and unbinds the service. The playlist field is shared by
 * the list adapter, the service and the saved preferences, and is replaced whenever the manager
 * reports a loaded or expanded playlist. Track details come from background tasks started in
 * onPrepareDialog, and the dialog's contents are kept in the instance state so they survive
 * rotation.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu callback, so every user action on the screen passes through onClick, onItemClick or
 * onContextItemSelected.
 */
public class Radio52880 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Sentinel shared by defaultIconId, autoPlayTrack and the menu item id check in
     * onContextItemSelected. Its value -1 also matches the literal -1 used for "no index"
     * elsewhere in the class.
     */
    private static final int UNINITIALIZED = -1;

    /**
     * Group ids for the track context menu. Each entry's item id is the track position, so
     * onContextItemSelected gets the group from getGroupId and the playlist index from getItemId.
     * onCreateTrackContextMenu adds only the groups 1, 2, 3, 4 and 6, but onContextItemSelected
     * also dispatches the playback and cache groups 11 to 19.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP = 1;
    private static final int NOTIFICATION_CONTEXT_MENU_GROUP = 2;
    private static final int ALARM_CONTEXT_MENU_GROUP = 3;
    private static final int SHARE_CONTEXT_MENU_GROUP = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    private static final int PLAY_CACHED_ITEM_CONTEXT_MENU_GROUP = 11;
    private static final int FETCH_ITEM_CONTEXT_MENU_GROUP = 12;
    private static final int CANCEL_ITEM_CONTEXT_MENU_GROUP = 13;
    private static final int PLAY_ITEM_CONTEXT_MENU_GROUP = 14;
    private static final int RESUME_ITEM_CONTEXT_MENU_GROUP = 15;
    private static final int PAUSE_ITEM_CONTEXT_MENU_GROUP = 16;
    private static final int STOP_ITEM_CONTEXT_MENU_GROUP = 17;
    private static final int RESET_ITEM_CONTEXT_MENU_GROUP = 18;
    private static final int DELETE_ITEM_CONTEXT_MENU_GROUP = 19;

    /**
     * Ids for the legacy showDialog mechanism. The stream-information id is the indeterminate
     * progress dialog shown while details are fetched. The track-information id is the dialog that
     * shows the result.
     */
    private static final int DIALOG_TRACK_INFORMATION = 2;
    private static final int DIALOG_STREAM_INFORMATION = 3;

    /**
     * Keys in the shared preferences file returned by getPrefs. They hold the enum name() of the
     * chosen mode, which getPlaylistMode reads back with valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance. It is used only by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeChecker = new MivorioActivity.ThemeHelper();

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    // True when cache service is bound; false otherwise.
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync started earlier cannot touch the list after the
     * screen is hidden.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for the track-information dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position. It is null until that dialog has been created
     * once.
     */
    private View trackInfoView;
    /**
     * Contents of the track-information dialog. They are written by fillTrackInfo and the info
     * callbacks, rendered by onPrepareDialog, and saved and restored through the instance-state
     * bundle so the dialog can be rebuilt after rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. onSaveInstanceState stores it as a parcelable so the
     * fetch is started again after a configuration change. It is cleared when a result is shown or
     * the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background fetch for the progress dialog. It is cancelled with interruption when that dialog
     * is cancelled and in onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URL whose status request last failed with code -1 or -3. hasNewFailedUrl compares
     * against it, so such a stream is shown without metadata instead of being queried again. It is
     * volatile because the error callback writes it, and it is kept in the instance state.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track list must be expanded or loaded through the playlist manager instead of
     * being built directly from resources. It chooses the path in onCreate, enables the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both a playlist and the service exist.
     * onServiceConnected and refreshTrackList clear it after acting on it.
     */
    private boolean autoPlayPending;
    // Set while the instance is being retained across a configuration change.
    private boolean resumed;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only while the menu shows it. It is null before the menu exists
     * or after the item is removed, which is why showRefreshAction may have to defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null. onCreateOptionsMenu
     * replays it once the item exists. It is saved in the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-information dialog is meant to be visible. The dialog's OK and cancel
     * handlers clear it, and onPrepareDialog fills the view only while it is set.
     */
    boolean trackInfoShowing;
    /**
     * Playlist shown in the list. It may be the same object as the service's playlist after
     * onServiceConnected adopts the service copy, so changes to it can affect playback directly.
     */
    private Playlist playlist;
    private PendingTask cacheListener;

    // Controls for the player.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Resource id for the app name, resolved once in onCreate. Share actions fall back to it when
     * no track text can be built.
     */
    int defaultIconId = UNINITIALIZED;

    /**
     * Setting type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and the system settings screen; -1 means nothing is pending. The setting
     * type is also used as the runtime-permission request code.
     */
    private int pendingPermRequest = -1;
    private int pendingPermArg = -1;

    /**
     * Overwritten in onStart from PodcastPreferences, so this default only lasts until the first
     * start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarTheme, which onCreate calls with -1 and onToolbarSwatchReady calls
     * with the swatch color. accentColor is derived from it there.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    // True when the audio service is bound; false otherwise.
    private boolean serviceBound = false;
    // True when we're in the process of binding the audio service; false if the binding process has not started.
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with no looper argument while the activity is constructed, so it posts to the main
     * thread. Fetch results go through it before any dialog is touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * It is played once the service and playlist are both ready, then reset to -1 so it fires only
     * once.
     */
    private int autoPlayTrack = UNINITIALIZED;

    /**
     * Bind callbacks for AudioService. On connect, the service's playlist and this activity's
     * playlist are reconciled, and any pending autoplay request is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // serviceRef, which can yield null, hence the null checks below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService =
                    (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so a UI refresh here only takes effect when
            // the service already holds a playlist matching this one.
            refreshPlayerUi();

            // If the service is paused on this playlist, the time readout starts blinking at once
            // instead of waiting for the next state broadcast.
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) blinkTimer.start();
                }
            }

            // With an empty service, it is handed this playlist. With the same playlist, this
            // activity adopts the service's copy so index and state match what is playing, and the
            // adapter is pointed at that copy. A different playlist in the service is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist copy = audioService.getPlaylist();

                if (copy == null || copy.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(copy)) {
                    playlist = copy;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(copy);
                    }
                }

                // An explicit track index takes priority over the play-first request, and both are
                // cleared so the autoplay happens once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Bind callbacks for AudioCacheService. On connect, the service gets file names to select and
     * preload. On disconnect, the bound flag and cacheListener are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService =
                    (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio52880_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Each tick flips the time readout between visible and invisible to signal a paused track.
     * stopBlinking stops the timer and forces the view visible again, so the readout is not left
     * hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time readout from the service position, then reposts itself every
     * 1000 ms while the service reports playing. The chain ends on its own at the first tick after
     * playback stops. A position of -1 is shown as "0:00".
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Check to see if we have a seek bar.
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // If we're still playing, post an update to the seek bar in a second.
                    if (audioService.isPlaying()) {
                        // The seek bar's queue is used here, while refreshPlayerUi and onStop use
                        // currentTimeView. Callbacks posted through one view are only removed
                        // through that same view.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                    // No seek bar, just show the current time.
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // If we're still playing, post an update in a second.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts, with the URI
     * appended when the item asks for it. Example: title "Song", no artist, album "A", year "1999"
     * gives "Song (A, 1999)". Without a title, the URI alone is used. A non-empty result is wrapped
     * in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null &&
                        artist.length() > 0;
                boolean hasAlbum = album != null &&
                        album.length() > 0;
                boolean hasYear = year != null &&
                        year.length() > 0;

                String name = item.title;
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // Only items reporting a shareable URI get it appended. Example: "Song (A, 1999)"
                // becomes "Song (A, 1999) " followed by the URI.
                if (item.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                result = name;
            } else {
                // Without a title, the URI is used on its own, and hasShareableUri is not
                // consulted in this branch.
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return result.length() > 0 ? getString(R.string.listening_to, result) : result;
    }

    /**
     * Finishes a "set as sound" request once external-storage write permission is held. The
     * setting type and index are stored first so that onRequestPermissionsResult, or the rationale
     * dialog, can complete or drop the request later.
     */
    private void applySoundWithPermission(int settingType, int soundItemIndex) {
        pendingPermRequest = settingType;
        pendingPermArg = soundItemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored setting type, which
                                        // onRequestPermissionsResult maps back to 1 ringtone, 2
                                        // notification or 3 alarm.
                                        ActivityCompat.requestPermissions(Radio52880.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // cancel
                                        pendingPermRequest = -1;
                                        pendingPermArg = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingType);
            }

        } else {
            // We have permission, do the work.
            switch (settingType) {
                case 1:
                    setAsSound(soundItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(soundItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(soundItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing the maximum
     * acceptable age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and PlaylistManagerReceiver starts an expansion for the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.action.LOAD",
                null, this, Radio52880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52880_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Ends a fetch and shows its result. The task and pending item are cleared first so a later
     * rotation does not restart the fetch. The dialog work is posted to the main-thread handler
     * because the callbacks that call this method may arrive from the task.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // showDialog recreates it and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_STREAM_INFORMATION);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFORMATION);
                    hasNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a stream. With metadata, the stream title follows the item title
     * after a blank line. Example: title "Jazz", stream title "Tune" gives "Jazz", an empty line,
     * then "Tune". The info is compared by reference against ShoutcastInfo.empty() to detect "no
     * metadata".
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0 ?
                    item.title + newLine + newLine + info.getStreamTitle() :
                    item.title;
            // Five lines built from resource strings: online or offline (online whenever status is
            // non-zero), current and unique listeners, peak listeners, maximum listeners, and bit
            // rate.
            shoutcast =
                    // Result code.
                    getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine +
                            // Current listener count.
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) +
                            newLine +
                            // Peak listener count.
                            getString(R.string.metadata_peak_listeners,
                                    info.peakListeners) +
                            newLine +
                            // Max listener count.
                            getString(R.string.metadata_max_listeners,
                                    info.maxListeners) + newLine +
                            // Bit rate.
                            getString(R.string.metadata_bitrate,
                                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are blanked so values from an earlier track do not leak into this
        // dialog. The file-info callback fills them again after calling this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to both the local playlist and the service's playlist, since they may be
     * different objects. It then persists the enum name with a synchronous commit. Menu paths pass
     * a null message, so those changes are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist copy = null;
        if (audioService != null) {
            copy = audioService.getPlaylist();
        }
        if (copy != null) {
            copy.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service is updated through setRepeatMode instead of by writing
     * to its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener is given to both buttons and tells them apart by the whichButton code. The
     * cancel listener covers dismissal by back or an outside touch, which otherwise would leave
     * the pending request set.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener positiveAction,
                                      DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, positiveAction)
                .setNegativeButton(android.R.string.cancel, positiveAction)
                .setOnCancelListener(cancelAction)
                .create()
                .show();
    }

    /**
     * Play and pause are mutually exclusive. Pause shows only when the service is playing and
     * holds this activity's playlist, so playback of another playlist still shows play here. The
     * buttons are looked up lazily because onCreate may not have found them.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached file for the given path exists on disk.
    private boolean cachedFileExists(String path) {
        // False when the cache service is not connected or the path is null or empty, so callers
        // treat "unknown" as "not cached".
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than the last failed one. Example: with lastFailedUrl "u1",
     * "u2" gives true, "u1" gives false, and null gives false.
     */
    private boolean hasNewFailedUrl(String url) {
        boolean result = false;

        if (url != null && !url.equals(lastFailedUrl)) {
            result = true;
        }
        return result;
    }

    /**
     * Used when the app cannot write system settings. It stores the request, then offers the
     * system write-settings screen with request code 50. onActivityResult rechecks the permission
     * and resumes applySoundWithPermission with the stored values.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {

        // Setting the sound requires special permission.

        pendingPermRequest = ringtoneType;
        pendingPermArg = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                });
    }

    // Hands the loaded playlist to the audio service, keeping the track that is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service has no playlist yet,
        // the new one is handed over directly without copying an index or state.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    // If the service is playing a different playlist, it is left alone and not
                    // replaced.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is looked up in the new list, first
                    // by item and then by URI, so a reordered or rebuilt list keeps the playing
                    // track selected.
                    int index = current.getCurrentIndex();

                    if (index == -1 ||
                            !AudioItem.areSame(current.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new list's end is skipped, leaving the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so the list and
                // savePlaylistState reflect what is actually playing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing. The toast is created once with empty text and then updated
     * in place.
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
     * A color of -1 means "resolve from the theme": the toolbar theme's text color is used when
     * the attribute resolves, otherwise themeColor keeps its previous value. The accent is then
     * derived from the same theme. Play, pause and stop are tinted with SRC_IN, which recolors the
     * icons while keeping their alpha shape.
     */
    private void applyToolbarTheme(int backupColor) {
        if (backupColor == -1) {
            int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                backupColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = backupColor;
            }
        } else {
            themeColor = backupColor;
        }

        accentColor = themeColor;
        int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, telephony for ringtones. Each failure shows a long toast and stops. On success,
     * SetRingtoneService gets the item, the playlist folder and the ringtone type, and reports
     * back by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {

                    // Live streams can't be set as a sound.

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A ringtone can't be set on a device without telephony.

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily because onStop may have dropped it or controls may be missing.
     * Without the view, the text is silently dropped.
     */
    private void setTimeText(String time) {
        // Check to see if we have a time field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * The current index is set even when nothing else happens. Playback starts only when the
     * adapter has an item at the index and the service is connected; then the service gets the
     * playlist and a play intent carrying the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached view makes refreshPlayerUi fetch and set the now-playing title
            // again, since it sets the title only when this view is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and the UI refresh
            // is left to onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the last title even without a view, so onSaveInstanceState can restore
        // it and the receivers can compare against the no_track string.
        statusText = title;
        // Check to see if we have a track title field.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeName);
    }

    private static String getEventTag() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist. An expander configuration (path, automatic expand,
     * stored shuffle mode, repeat off, owner class) is handed to the manager through its static
     * setter before the service is started. The intent carries the resource array ids and asks the
     * manager to save after expanding. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio52880_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio52880/radio_playlist_326599_130378_52880";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio52880_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio52880_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio52880_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio52880_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio52880_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52880_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Needs recyclerView. The first call creates the adapter; later calls swap the playlist into
     * the existing adapter. The list is then scrolled to the "listIndex" position saved by
     * savePlaylistState, which defaults to 0.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio52880));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay fires only when the service is stopped, or paused on a different playlist,
        // since && binds tighter than ||. Example: paused on this same playlist does not restart
        // playback. autoPlayTrack is cleared even when nothing is played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding the shuffle and repeat modes. It is separate from
        // getPreferences(0), the activity's own file that holds the list position and player
        // state.
        return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored mode wins. Without one, it falls back to the local playlist, then the service, then
     * SEQUENTIAL. A stored name that matches no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String stored = prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Runs in onPause and before a refresh. It stores the first fully visible row, using 0 when no
     * row is fully visible (-1), plus the player state and current index. playlist.playerState
     * must be non-null here because name() is called on it.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Compares playlists only: true when the service holds the same playlist as this activity,
     * whatever the playback state, so a paused or stopped service can still count as "playing".
     */
    private boolean isPlaylistPlaying() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            Playlist temp = audioService.getPlaylist();

            if (playlist.isSamePlaylist(temp)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Acts only when the time view is known. Otherwise the timer is left as is, because there is
     * no view to restore.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 no separate grant exists, so it always returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated as
     * lacking it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Replaces the refresh item with an indeterminate progress view, or records the request until
     * onCreateOptionsMenu supplies the item.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Resets the seek bar and readout to zero, looking the seek bar up lazily.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Removing the action view restores the refresh icon. The deferred flag is cleared so a later
     * menu rebuild does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Updates only when the service holds this playlist. The title is set only if the title view
     * was dropped, the readout is set from the position, the one-second ticker is restarted, and
     * the buttons are updated.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int timeInMillis = audioService.getPosition();
                setTimeText(
                        timeInMillis != -1 ? TimeFormatter.format(timeInMillis) : "0:00");
                // Schedule a callback to update the clock readout every second.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps only one ticker chain running, even if this
                    // method runs several times while playing.
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.action.SAVE",
                null, this, Radio52880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52880_playlist.json");
        Radio52880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventTag();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a valid index. Track info is added only when the item exists,
        // and the ringtone entry also requires telephony, matching the check in setAsSound.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_CONTEXT_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52880_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen from requestWriteSettingsPermission. If the
        // grant is now present and a request is pending, it continues through
        // applySoundWithPermission, which may then also ask for storage permission; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermArg != -1) {
                    applySoundWithPermission(pendingPermRequest, pendingPermArg);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always pushes this playlist to the service and plays its current index, or 0
            // without a playlist. It does nothing until the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventTag();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list is redrawn, with no playback
                // started.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes using the stored mode, not the playlist
                // field, so the toggle follows what was last persisted.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or mode as OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();

        // An id of -1 marks a menu entry without a track position, so it goes to the superclass.
        if (itemIndex == UNINITIALIZED) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each sound group first checks that its feature is enabled. With write-settings
            // access it continues to the storage permission step; otherwise it sends the user to
            // the system settings screen first.
            case RINGTONE_CONTEXT_MENU_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case NOTIFICATION_CONTEXT_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case ALARM_CONTEXT_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // The share text comes from describeItem, with "listening to" plus the app name as the
            // fallback when that returns empty. A missing item or playlist shows an error instead
            // of sharing.
            case SHARE_CONTEXT_MENU_GROUP:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            String sharedText = describeItem(track);
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to,
                                        ResourceNames.getName(this, defaultIconId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the track and opens the progress dialog. The fetch itself starts in
            // onPrepareDialog, which reads pendingItem.
            case TRACK_INFO_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_STREAM_INFORMATION);
                    }
                }
                break;
            // Download-then-play for tracks that are downloadable and not live. A PendingIntent
            // that plays the track (with index, playlist id, manager prefix, title, and a nested
            // PendingIntent to reload the playlist) is given to the cache service, which can start
            // it once the file is cached.
            case PLAY_CACHED_ITEM_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download the track and play it once it is cached.

                        int requestCode = IdGenerator.next();
                        Playlist copy = playlist;
                        String fileName = track.title;
                        Intent intent0 = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent0.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX",
                                itemIndex);
                        intent0.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);

                        if (copy != null) {
                            intent0.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID",
                                    copy.id);
                        }
                        intent0.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio52880_PlaylistManager.getActionPrefix());

                        // Pass the title to the AudioService for use in the notification.

                        if (fileName != null && !fileName.isEmpty()) {
                            intent0.putExtra("com.mivorio.dev130378.app326599.extra.TITLE",
                                    fileName);
                        }
                        Intent intent1 = Radio52880_PlaylistManager.createLoadIntent(this,
                                "Radio52880_playlist.json");
                        intent0.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), intent1, 0));

                        PendingIntent pendingIntent = PendingIntent
                                .getService(this,
                                        requestCode, intent0, 0);

                        if (pendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // If the cache service is connected it is called directly; otherwise an
                        // equivalent DOWNLOAD intent with autoplay is sent to start it.
                        if (audioCacheService != null) {
                            audioCacheService
                                    .download(track.uri,
                                            false,
                                            true, pendingIntent);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(intent);
                        }
                        getEventTag();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Download only, without autoplay, with the same eligibility rules and the same
            // direct-call or intent fallback as the play-cached entry.
            case FETCH_ITEM_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);

                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", track.uri);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Needs a connected cache service; there is no intent fallback for cancelling.
            case CANCEL_ITEM_CONTEXT_MENU_GROUP:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemIndex);

                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case PLAY_ITEM_CONTEXT_MENU_GROUP:
            case RESUME_ITEM_CONTEXT_MENU_GROUP:
                playTrack(itemIndex);
                getEventTag();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, so a context menu on another row does nothing.
            case PAUSE_ITEM_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_ITEM_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            // On the service's current track, the playback position is reset as well as the cached
            // progress. For other rows only the cached progress is zeroed, and only with the cache
            // service connected. The list is redrawn only when something was reset.
            case RESET_ITEM_CONTEXT_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean handled = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(itemIndex), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Removes the cached file, falling back to a DELETE intent when the cache service is
            // not connected.
            case DELETE_ITEM_CONTEXT_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);

                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app326599.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52880_activity_title);

        // The player controls are inflated into the stub before any button lookup, since the play,
        // pause and stop views come from that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler and layout manager must exist before refreshTrackList below, which sets the
        // adapter and scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconId == UNINITIALIZED) {
            defaultIconId = ResourceNames.getAppNameResId(this);
        }

        boolean trackInfoRestored;
        // Restores the track-info dialog fields, the status text, the spinner flags and whether
        // the playlist is expandable. A saved pendingItem counts as restored track info, which
        // matters for the playlist age below.
        if (savedInstanceState != null) {
            trackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoRestored;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoRestored = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRestored = false;
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is made; its broadcast
        // will deliver the playlist. If it is expanding, the spinner is shown instead.
        if (!Radio52880_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio52880_track_types,
                    R.array.Radio52880_track_files);

            // If we're expandable, we need to try to load the playlist data.

            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a stored playlist up to 24 hours old, or any age when track info is being restored.
                loadPlaylist(!trackInfoShowing && !trackInfoRestored ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays and shown at once, without going through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52880/radio_playlist_326599_130378_52880";

                Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Radio52880_track_files,
                        R.array.Radio52880_track_titles,
                        R.array.Radio52880_track_descriptions,
                        R.array.Radio52880_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, expandability is computed here,
                // because the saved-state value is not available.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio52880_track_types,
                        R.array.Radio52880_track_files);
            }

            if (Radio52880_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Adjust the volume control so the media volume is controlled.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Records the display rotation and then applies theme colors resolved from the theme (-1),
        // before onToolbarSwatchReady supplies swatch colors.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The track-information view is inflated once per dialog instance and kept in
            // trackInfoView. Closing the dialog by OK or cancel clears trackInfoShowing so the
            // dialog is not reopened after a rotation.
            case DIALOG_TRACK_INFORMATION:
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                break;
            case DIALOG_STREAM_INFORMATION:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog so it is
                // recreated, and the fetch restarted, on the next showDialog. This happens only
                // while a task exists.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_STREAM_INFORMATION);
                        }
                    }
                });
                dialog = d;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar when sharing is visible and removed
        // otherwise.
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Captures the refresh item so showRefreshAction can attach the spinner, and replays a
        // spinner requested before the menu existed. Without the refresh action, the item is
        // removed and the reference dropped.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished fetch so its callback does not touch this destroyed activity. The
        // service reference is dropped before the superclass runs.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position and state first, then rebuilds the playlist through the
            // manager.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventTag();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            // Uses the service's now-playing text unless it is empty or the no_track string,
            // appending the item's URI when that is shareable. Example: text "Song" with a
            // shareable URI gives "listening to Song" followed by a space and the URI.
            case R.id.share:
                // Share the track the service is playing, or else the current track in the list.
                String sharedText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            !text.equals(getString(R.string.no_track))) {
                        sharedText += getString(R.string.listening_to, text);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (sharedText.length() > 0) {
                                sharedText += " ";
                            }
                            sharedText += item2.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeItem(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to,
                            ResourceNames.getName(this, defaultIconId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause, so onCreate and refreshTrackList can scroll back
        // to it.
        super.onPause();
        savePlaylistState();
        resumed = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section (artist, album, year, stream status, description) is shown with its
            // heading and divider only when its text is non-empty, and hidden entirely otherwise.
            // A missing title shows the track_has_no_title string.
            case DIALOG_TRACK_INFORMATION: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.
                            findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out.

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would leave the view at the top.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_STREAM_INFORMATION: {
                // Starts the fetch for the track chosen in the context menu. Live streams get
                // stream metadata unless their URL last failed; other tracks get file tags from an
                // asset or a remote stream. Without a pending item, the progress dialog is removed
                // with an error toast.
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewFailedUrl(item.uri)) {
                            pendingItem = item;
                            MetadataTask.DownloadCallback metadataCallback = new MetadataTask.DownloadCallback() {
                                @Override
                                public void onMetadata(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // No status page (-1) or no status line (-3): not asked again.
                                    if (code == -1 || code == -3) {
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            MetadataTask task = new MetadataTask(metadataCallback);
                            currentTask = task;
                            task.execute(new String[] {item.uri});
                        } else {
                            // A URL that failed before skips the network request and shows the
                            // dialog without stream status lines.
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Runs after a file-info fetch. It clears the task state, then on the main
                        // thread fills the dialog from the item and overrides title, artist, album
                        // and year with the tags. The item title is kept when the tag title is
                        // empty.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_STREAM_INFORMATION);
                                            fillTrackInfo(item, null);
                                            if (info != null) {
                                                if (info.title != null && info.title.length() > 0) {
                                                    trackInfoTitle = info.title;
                                                }
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                            }
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(DIALOG_TRACK_INFORMATION);
                                        }
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);

                            currentTask = task;
                            try {
                                // Asset paths are relative to the playlist folder when there is
                                // one. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[] {getAssets().
                                        openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_STREAM_INFORMATION);
                                Toast.makeText(Radio52880.this, R.string.unable_to_get_track_info,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request codes 1 to 3 come from applySoundWithPermission. A denied or cancelled
        // request (empty results) falls through, and the pending values are cleared in every case
        // afterwards.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermArg, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermRequest = -1;
        pendingPermArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. Status EXPANDED leads to a new
        // expansion; SAVED loads the file if it is under 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio52880_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried over a configuration change; onPause clears the
        // flag.
        resumed = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys must match the ones read in onCreate. The scroll position is taken from the live
     * dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Saved even when null, so onCreate restores null rather than a stale value.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against a second bindService while a bind from playTrack or an
        // earlier start is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once with the local broadcast manager and stays registered
        // until onStop unregisters it and nulls the field.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date immediately when the service is already connected;
        // otherwise onServiceConnected does it.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist only when the manager is not already saving or expanding, so the
        // manager does not get overlapping writes.
        if (playlistExpandable && !Radio52880_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whether the bind completed or is still pending, and resets both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the ticker and blinking and drops cached views so they are looked up fresh after
        // the next start.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int inverseColor, int verseColor) {
        // An inverse color of -1 means the swatch gave none, so the controls keep their
        // background; the theme colors are still reapplied.
        if (inverseColor != -1) {
            toolbarColor = inverseColor;
            LinearLayout control = (LinearLayout) findViewById(R.id.music_controls);
            if (control != null) {
                control.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(verseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles the various broadcasts sent by SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR"
                    .equals(action)) {
                // Do nothing.
            }
        }
    }

    /**
     * Handles the various broadcasts sent by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. LOADED and EXPANDED both install the manager's playlist
         * with repeat OFF and the stored shuffle mode, sync it into the service and refresh the
         * list. LOADED also saves it again; EXPANDED hides the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean autoplay = false;

            if ("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Autoplay is set only with a connected service whose playlist is absent or
                // matches this one, so the service is known to be non-null where the flag is used
                // below.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        autoplay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist copy = Radio52880_PlaylistManager.getCurrentPlaylist();
                if (copy != null) {
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // After a load, a service paused on this playlist makes the readout blink, as
                    // in onServiceConnected.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old saved file leads to rebuilding the playlist from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist)) {
                        autoplay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist copy = Radio52880_PlaylistManager.getCurrentPlaylist();
                if (copy != null) {
                    playlist = copy;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (autoplay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Do nothing for now.
            } else if ("com.mivorio.dev130378.app326599.Radio52880.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr = intent.getStringExtra(
                        "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status name must match a PlaylistStatus constant or valueOf throws. Only
                    // an expansion error needs action, since that is the case that showed the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the various broadcasts sent by the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the various broadcasts sent by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignores every broadcast while the service holds another playlist, so playback
            // elsewhere never changes these controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button and a zeroed readout while the track loads,
                    // before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // Clear the status text unless it already shows that no track is playing.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing restarts the ticker through refreshPlayerUi; paused makes the
                    // readout blink. The list is then redrawn so rows can reflect the new state.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when there is one and always update the
                // readout; a missing extra counts as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track string. Non-empty text while the service is
                // stopped is blanked, unless the title already shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                // Errors replace the title line with the message; a null message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track records with the playlist and
     * the player. The activity field must be set before execute, since every read goes through it.
     * The result says whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio52880 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean updated = false;

            if (playlist != null && activity.audioCacheService != null) {
                // The flag combined with file existence decides whether a downloaded track keeps
                // or gets its pinned flag, here and in the branch without a service.
                boolean isWiFiOnly = NetworkState.isStorageAvailable();
                boolean isOnline = NetworkState.isOnline();

                // Is the audio service running?

                if (activity.audioService != null) {
                    // Is the audio service playing one of the tracks in this playlist?

                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item is
                    // AudioItem.empty(), so no track is treated as current.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Go through the playlist and make sure the cache service knows which files are cached.

                    int maxLength = activity.playlist.size();
                    for (int index = 0; index < maxLength && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null) {
                            String path = track.uri;
                            boolean isCurrentItem = track.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A pinned track loses its pin unless the flag holds and its file
                                // exists. An unpinned downloaded track is pinned in that case and
                                // otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(isWiFiOnly && activity.cachedFileExists(cacheItem.filePath))) {
                                        activity.audioCacheService.setFlag(path, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWiFiOnly && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are restarted only when online and for
                                // downloadable, non-live tracks. A track marked PLAYING or
                                // STREAMING that is no longer the service's current item is marked
                                // STOPPED.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    // Restart queued downloads.
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // If this is the current item, update the cache to match the player state.

                            if (isPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, no track can be current, so only the pinned and
                    // downloaded reconciliation runs. The continue statements skip setting updated
                    // when nothing changed.
                    int maxLength = activity.playlist.size();

                    // Go through the playlist and make sure the cache service knows which
                    // files are cached.

                    for (int index = 0; index < maxLength && !isCancelled(); ++index) {
                        AudioItem track = activity.playlist.getItem(index);

                        if (track != null) {
                            String path = track.uri;

                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (isWiFiOnly && activity.cachedFileExists(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(path, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWiFiOnly && activity.cachedFileExists(cacheItem.filePath)) {
                                        activity.audioCacheService.setFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // The list is redrawn only if the task was not cancelled and reported a change.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
