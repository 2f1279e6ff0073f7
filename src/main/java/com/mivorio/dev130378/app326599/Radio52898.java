/*
 * Shows a radio playlist in a RecyclerView, sends play, pause, stop and skip intents to
 * AudioService, and mirrors the service's state in a control bar. onCreate either builds the
 * playlist from resource arrays or asks Radio52898_PlaylistManager to load or expand it, and the
 * manager answers with local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * registers receivers, onServiceConnected reconciles the two playlists and runs any queued
 * auto-play, and onStop saves, unbinds and unregisters. Each context menu item carries its action
 * as the group id and the track index as the item id. Background tasks fetch track details into
 * the trackInfo fields, which dialog 2 shows and the saved bundle keeps.
 */
package com.mivorio.dev130378.app326599;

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
import android.net.Uri;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Acts as its own click listener for the control buttons and as the adapter's item and
 * context-menu listener, so row taps arrive in onItemClick and long presses in
 * onCreateTrackContextMenu.
 */
public class Radio52898 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; only isParentReachable consults it, with the key "material".
     */
    private static MivorioActivity.ThemeHelper sharedHelper;
    private static boolean defaultFlag;
    /**
     * Blink phase: when true, the next BlinkTimer tick makes the time label visible; when false,
     * it hides it. Each tick flips it.
     */
    private boolean blinkState;
    /**
     * Bound to the main thread's looper because the activity is constructed there, so runnables
     * that task callbacks post through it run on the UI thread and may touch views and dialogs.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at the end of onCreate; stays -1 if no default display was
     * returned.
     */
    private int rotation;
    /**
     * Track to start once both playlist and service are ready, read from the "AutoPlayTrack" extra
     * on a fresh start; -1 means none, and whichever of updateAdapter and onServiceConnected runs
     * it resets it to -1.
     */
    private int autoPlayTrackIndex;
    /**
     * Permission request parked across dialogs and activity results: 1, 2 and 3 choose ringtone,
     * notification and alarm in setAsRingtoneOrSound and onRequestPermissionsResult, and -1 means
     * nothing is parked.
     */
    private int pendingRequestCode;
    /**
     * Playlist index of the track the parked request applies to; always set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex;
    /**
     * Last swatch background colour applied to the control bar; only assigned when
     * onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Colour used to tint play, pause and stop and to colour the title and time labels;
     * applyToolbarColors replaces the start value set in the constructor.
     */
    private int toolbarThemeColor;
    /**
     * Accent derived from toolbarThemeColor in applyToolbarColors; it equals toolbarThemeColor
     * when the toolbar_theme attribute resolves to 0.
     */
    private int toolbarTextColor;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStart and playTrack
     * skip bindService while it holds.
     */
    private boolean serviceBound;
    /**
     * True from a bindService call until onStop clears it; together with serviceBound it keeps
     * onStart from binding twice and tells onStop that unbindService is needed.
     */
    private boolean serviceBinding;
    /**
     * Each allow flag gates both adding the matching context menu item and acting on it in
     * onContextItemSelected; the constructor enables only share.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuVisible;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so
     * onSaveInstanceState can store it as "StatusText".
     */
    private String statusText;
    /**
     * Service instance taken from the binder's serviceRef; it is null until connected, when that
     * reference is empty, and after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart creates and
     * registers it, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; while it is null, the cache actions in the context menu fall back to
     * startService intents where they have one.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * LocalBroadcastManager for this process, obtained early in onCreate because onStart and
     * onStop register and unregister the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache sync pass; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Root of the track info dialog, inflated in onCreateDialog(2) and reused by onPrepareDialog
     * and by onSaveInstanceState for its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll position of the info dialog, read from its scroll view on save and restored after
     * layout; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; a null or empty one hides its section, and
     * all are written to and read back from the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3; a non-null item with currentTask null
     * means the fetch is waiting for a playlist.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when dialog 3 is cancelled and in onDestroy; the success paths
     * set it back to null.
     */
    TrackInfoTask currentTask;
    /**
     * URL of a stream whose status page failed with code -1 or -3, so isTrackInfoChanged skips
     * another fetch for it; volatile because the metadata task's error callback writes it.
     */
    volatile String lastBadHtml;
    /**
     * Toggles the time label on each tick while the service is paused on this playlist.
     */
    private BlinkTimer blinkRunnable;
    /**
     * Cached views, looked up lazily by the setters; onStop drops trackTitleView and seekBar so
     * they are found again.
     */
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Playlist shown in the list; after onServiceConnected or syncWithServicePlaylist it may be
     * the same object the service holds.
     */
    private Playlist playlist;
    /**
     * Holds the value of ResourceNames.getAppNameResId, set in onCreate while still -1; both share
     * actions pass it to ResourceNames.getName to build their fallback text.
     */
    int accentColor;
    /**
     * Request to play from track 0 once ready; onCreate sets it false and the auto-play paths
     * clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while dialog 2 is meant to be visible; its OK button and cancel clear it, and
     * onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resource arrays make an expandable playlist; when true, the list comes
     * from the manager service rather than straight from resources.
     */
    private boolean playlistExpandable;
    /**
     * One-second position poll that reschedules itself only while the service reports that it is
     * playing.
     */
    private Runnable progressUpdater;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private PendingTask cacheLoader;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh spinner was asked for before the menu item existed, so
     * onCreateOptionsMenu shows it once the item is created.
     */
    private boolean progressRequested;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when refresh is removed; during expansion
     * its action view is swapped for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast;
    /**
     * Created once in the constructor, so the same connection object goes to bindService and to
     * unbindService, which must match.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    static {
        // Static state is set once per class load and shared by all instances.
        sharedHelper = new MivorioActivity.ThemeHelper();
        defaultFlag = true;
    }

    /**
     * Builds the two service connections and the blink and poll runnables up front; they capture
     * this activity and are reused for its whole life.
     */
    public Radio52898() {
        super();
        this.blinkState = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrackIndex = -1;
        this.accentColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        // Both toolbar colours start at the same fixed value until applyToolbarColors replaces
        // them in onCreate.
        this.toolbarThemeColor = -536870913;
        this.toolbarTextColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                // The binder is cast to ServiceBinder; its serviceRef may yield null, which is why
                // audioService is checked before each use below.
                Radio52898.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio52898.this.serviceBound = true;
                isTimeDisplayEnabled();
                Radio52898.this.updateNowPlayingUi();
                // Reconnecting to a service that is paused on this playlist resumes the blinking
                // time label that onStop stopped.
                if (Radio52898.this.audioService != null && Radio52898.this.isPlayingThisPlaylist()
                        && Radio52898.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio52898.this.startBlinking();
                }
                // Reconciles the playlists. When the service already holds an equivalent non-empty
                // list, the activity adopts the service's object, so both share the current index
                // and state. When the service list is null or empty, the service gets the
                // activity's list instead. A different non-empty list on the service is left
                // alone.
                if (Radio52898.this.playlist != null && Radio52898.this.audioService != null) {
                    final Playlist servicePlaylist = Radio52898.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio52898.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio52898.this.playlist = servicePlaylist;
                            Radio52898.this.audioService.playerType = 3;
                            Radio52898.this.audioService.setAutoPlay(isCachingEnabled());
                            isCachingEnabled();
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio52898.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Radio52898.this.audioService.setPlaylist(Radio52898.this.playlist);
                        Radio52898.this.audioService.playerType = 3;
                        Radio52898.this.audioService.setAutoPlay(isCachingEnabled());
                    }
                    isCachingEnabled();
                    // A specific auto-play track wins over autoPlayPending; the return skips the
                    // play-from-0 branch after both have been cleared.
                    if (Radio52898.this.autoPlayTrackIndex >= 0) {
                        Radio52898.this.playTrack(Radio52898.this.autoPlayTrackIndex);
                        Radio52898.this.autoPlayTrackIndex = -1;
                        Radio52898.this.autoPlayPending = false;
                        return;
                    }
                    if (Radio52898.this.autoPlayPending) {
                        Radio52898.this.playTrack(0);
                        Radio52898.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Radio52898.this.serviceBound = false;
            }
        };
        // On connect, tells the cache service which data file to use and preloads this screen's
        // cache file; on disconnect, clears the bound flag and cacheLoader.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder binder) {
                Radio52898.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio52898.this.cacheBound = true;
                Radio52898.this.audioCacheService.selectFile("audio_cache.dat");
                Radio52898.this.audioCacheService.preloadFile("Radio52898_cache.dat");
                isCachingEnabled();
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {
                Radio52898.this.cacheBound = false;
                Radio52898.this.cacheLoader = null;
                isCachingEnabled();
            }
        };
        // Each BlinkTimer tick flips the time label between visible and invisible; nothing happens
        // until the label has been looked up.
        this.blinkRunnable = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Radio52898.this.timeCurrentView != null) {
                    TextView timeCurrentView;
                    if (Radio52898.this.blinkState) {
                        timeCurrentView = Radio52898.this.timeCurrentView;
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView = Radio52898.this.timeCurrentView;
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkState = !Radio52898.this.blinkState;
                }
            }
        });
        // Two variants of the same poll. With a seek bar, the position also moves the bar and the
        // next run is posted on the bar; without one, only the time label changes and the next run
        // is posted on the label. A position of -1 shows 0:00. The chain ends on its own when the
        // service stops playing, and updateNowPlayingUi restarts it.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (Radio52898.this.audioService != null) {
                    if (Radio52898.this.seekBar != null) {
                        final int syncProgress = Radio52898.this.audioService.getPosition();
                        if (syncProgress != -1) {
                            Radio52898.this.seekBar.setProgress(syncProgress);
                            Radio52898.this.setTimeText(TimeFormatter.format(syncProgress));
                        } else {
                            Radio52898.this.seekBar.setProgress(syncProgress);
                            Radio52898.this.setTimeText("0:00");
                        }
                        if (Radio52898.this.audioService.isPlaying()) {
                            Radio52898.this.seekBar.postDelayed(Radio52898.this.progressUpdater, 1000L);
                        }
                    } else {
                        isTimeDisplayEnabled();
                        final int syncProgress = Radio52898.this.audioService.getPosition();
                        if (syncProgress != -1) {
                            Radio52898.this.setTimeText(TimeFormatter.format(syncProgress));
                        } else {
                            Radio52898.this.setTimeText("0:00");
                        }
                        if (Radio52898.this.audioService.isPlaying()) {
                            Radio52898.this.timeCurrentView.postDelayed(Radio52898.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.toast = null;
    }

    // Fixed feature switches of this activity type.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Builds share text for an item. Example: title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)", and a shareable uri "u" then appends " u". The parts are
     * comma-separated inside one pair of parentheses, which are left out when artist, album and
     * year are all empty. Without a title the uri alone is used, and a missing or empty uri gives
     * the empty string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is appended only when the item reports that it is shareable; the
                // no-title branch below never adds parentheses.
                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
                else {
                    text = audioItem.uri;
                }
            }
        }
        // The composed text is wrapped in listening_to unless it is empty, as it is for a null
        // item.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the result is true; from
     * API 23 on, the user must have enabled it for this app in system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Removes the spinner from the refresh item and clears progressRequested, so a later
     * onCreateOptionsMenu does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressRequested = false;
    }

    /**
     * A missing TelephonyManager counts as a phone, so only devices reporting no radio lose the ringtone option.
     */
    private boolean isMobileDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gates most UI updates and every broadcast in AudioServiceReceiver; false when either side is
     * null or when isSamePlaylist says the lists differ.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Asks the manager service to read the saved JSON playlist and passes maxAgeMillis as the
     * MAX_AGE_MILLISECS extra. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * on which the receiver expands from resources instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.action.LOAD", null, this, Radio52898_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52898_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Rebuilds the playlist. A playlist built from an expander with only path, saved shuffle
     * order, repeat off and owner set is handed to the manager through setCurrentPlaylist before
     * the EXPAND intent, together with the four track resource arrays and a request to save once
     * done. The refresh spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio52898_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio52898/radio_playlist_326599_130378_52898";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getPlaylistOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio52898_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52898_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52898_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52898_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52898_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52898_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshAction();
    }

    /**
     * Starts the write-settings half of the ringtone flow: it parks the request, then asks the
     * user. OK opens the system screen with request code 50, and onActivityResult resumes from the
     * parked values.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // Every path except the positive button drops the parked request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio52898.this.pendingRequestCode = -1;
                        Radio52898.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI makes the system screen open on this app's own toggle.
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
                        Radio52898.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio52898.this.pendingRequestCode = -1;
                        Radio52898.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Radio52898.this.pendingRequestCode = -1;
                Radio52898.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Stores the first fully visible row as "listIndex", which updateAdapter scrolls back to, plus
     * the playlist's player state and current index. With no fully visible row, for example an
     * empty list, the position -1 is stored as 0. commit() writes synchronously, so the values are
     * persisted before the call returns.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirst = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirst == -1) {
                findFirst = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirst);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent, so the
     * manager has the current object when it handles the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.action.SAVE", null, this, Radio52898_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52898_playlist.json");
        Radio52898_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * trackIndex is a playlist index and ringtoneType a RingtoneManager type, as named by
     * getRingtoneTypeName, which throws for any other value. It fails with a toast when external
     * storage is not mounted, when the playlist or item is missing, when the item is a live stream,
     * or when a ringtone (TYPE_RINGTONE) is requested on a device without a phone radio.
     */
    private void setAsRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.isMobileDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Item, playlist folder and ringtone type go to SetRingtoneService; the
                    // receiver registered in onStart listens for its RINGTONE_SET and ERROR
                    // actions.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second step of the ringtone flow, run once settings may be written. If storage permission is
     * already granted, it acts at once and clears the parked request. Otherwise it asks for the
     * permission, showing a rationale dialog first when Android says one is due, and uses the
     * action code as the permission request code. The parked values then stay until
     * onRequestPermissionsResult.
     */
    private void setAsRingtoneOrSound(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio52898.this.pendingRequestCode = -1;
                                Radio52898.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio52898.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio52898.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Radio52898.this.pendingRequestCode = -1;
                                Radio52898.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio52898.this.pendingRequestCode = -1;
                        Radio52898.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            return;
        }
        // Codes 1, 2 and 3 pick ringtone, notification and alarm; any other code does nothing but
        // still clears the parked request.
        switch (pendingRequestCode) {
            case 1: {
                this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to the service, the local playlist and the REPEAT_MODE preference, in that
     * order; a null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the order on both the local and the service's playlist, which may be the same object,
     * and saves it as PLAYLIST_MODE, the value getPlaylistOrder reads first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Looks the label up on first use; if the layout has none, the text is dropped without error.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state still carries
     * the last title.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and outside touches, which press neither button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Ignores null or empty text; the toast is created on first use and reused after that.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Clears the task fields at once, then posts the dialog swap to the main thread. The progress
     * dialog 3 is removed so the next fetch builds a fresh one, the fields are filled from the
     * metadata, the scroll resets, and dialog 2 opens.
     */
    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio52898.this.removeDialog(3);
                    Radio52898.this.applyShoutcastInfo(audioItem, shoutcastInfo);
                    Radio52898.this.trackInfoScrollY = 0;
                    Radio52898.this.showingTrackInfo = true;
                    Radio52898.this.showDialog(2);
                }
            });
        }
    }

    /**
     * Fills the info dialog fields for a live stream. ShoutcastInfo.empty() is compared by
     * identity, so only that instance counts as having no metadata. With metadata, the title reads
     * the item title, a blank line, then the current song. A status of 0 shows offline; any other
     * value shows online. Artist, album and year are always cleared.
     */
    private void applyShoutcastInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // Example: status 1, 10 current and 8 unique listeners, a peak of 20, a maximum of 100
            // and bitrate 128 give five lines: online, the listener counts, the peak, the maximum
            // and the bitrate.
            final String property = System.getProperty("line.separator");
            this.trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0
                    ? audioItem.title + property + property + shoutcastInfo.getStreamTitle() : audioItem.title;
            shoutcastText = this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                    + this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + property
                    + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + property
                    + this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + property
                    + this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description always comes from the item, on both branches.
        this.trackInfoDescription = audioItem.description;
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // this.playlist is already the same object as newPlaylist in both receiver paths, so
        // isEqualTo() compares the service's list with the new one. If the service holds a different
        // list, the early return below leaves the service untouched. If the lists match, no index
        // is carried over. Otherwise the service's selection is moved into newPlaylist.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's own index is -1 or no longer points at its current item,
                    // the item is looked up in the new list, first with indexOf and then by uri.
                    // Example: the service plays an item whose match sits at index 4 in the new
                    // list, so index 4 is selected. If neither lookup finds it, the index stays -1
                    // and nothing is set.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, whether or not
                // an index was carried over.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Unless the early return above fired, the service always ends up holding newPlaylist.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (this.blinkRunnable != null) {
            this.blinkRunnable.start();
        }
    }

    /**
     * Forces the label visible after stopping, since the last tick may have left it hidden; the
     * whole step is skipped while the label has not been looked up.
     */
    private void stopBlinking() {
        if (this.blinkRunnable != null && this.timeCurrentView != null) {
            this.blinkRunnable.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar lazily, then zeroes both the bar and the time label.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * Pause is shown and play hidden only when playing is true and the service plays this playlist.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows an indeterminate spinner in place of the refresh item if the item exists; otherwise it
     * sets progressRequested, so onCreateOptionsMenu shows the spinner once the menu is built.
     */
    private void updateRefreshAction() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        }
        this.progressRequested = pending;
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context menu
     * listener, and afterwards only swaps its playlist; then scrolls to the row that
     * savePlaybackState stored as "listIndex".
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio52898));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play runs only with a bound service and a loaded list; while unbound, the request
        // waits for onServiceConnected. Playback starts when the service is stopped, or when it is
        // paused on another playlist; a pause on this list is left alone. The requested index is
        // consumed either way.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Reads as isStopped() or (isPaused() and not samePlaylist), because && binds
                // tighter than ||.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            }
            else {
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Refreshes the control bar only while the service plays this playlist. The title is written
     * only when the cached title view is null, which holds after onStop or playTrack dropped it.
     * Any queued poll is removed before a new one is posted, so only one one-second chain runs.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int syncProgress = this.audioService.getPosition();
                if (syncProgress != -1) {
                    this.setTimeText(TimeFormatter.format(syncProgress));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * trackIndex is both the adapter position and the playlist index. The playlist is pushed to the service
     * before the play intent. startService comes before bindService, so the service keeps running
     * on its own after the activity unbinds. recyclerView is dereferenced, so this is only valid
     * after onCreate.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updateNowPlayingUi rewrite the title
            // for the new track.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * The analytics hooks return fixed values: this screen's title, the type "Radio", and the
     * parent class names from resources.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio52898_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * A saved PLAYLIST_MODE wins; otherwise the local playlist's order is used, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String stored = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Maps the three RingtoneManager types to their display strings for toasts; any other value
     * throws, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
        }
    }

    /**
     * Example: "Radio".toLowerCase() gives "radio", so the result is "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URL not recorded in lastBadHtml; a null URL gives false, so
     * onPrepareDialog shows empty stream info without fetching.
     */
    private boolean isTrackInfoChanged(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates the reachability check to the shared ThemeHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return Radio52898.sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. The result code is ignored and the
     * permission is checked again: if it is granted and a request is parked, the flow continues to
     * the storage-permission step; if not, the parked request is dropped. super runs in every
     * case.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsRingtoneOrSound(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist; the pause and stop buttons act on whatever the service is
                // playing.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex;
                if (this.playlist != null) {
                    trackIndex = this.playlist.getCurrentIndex();
                }
                else {
                    trackIndex = 0;
                }
                intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Skipping goes to the service only when it plays this playlist; otherwise the local
            // selection moves and the rows redraw, and an error toast appears when there is no
            // playlist.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            }
            else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggle: SEQUENTIAL becomes SHUFFLE and any other order becomes SEQUENTIAL, each with
            // a toast naming the new state.
            if (this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
            // current mode counts as OFF, so a press sets ONE_TRACK on the service and in
            // preferences only.
            final Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Each item's group id names the action and its item id is the track index, which
     * onContextItemSelected reads back. Info needs a non-null item, ringtone also needs a phone
     * radio, and every sound and share action needs its allow flag; an invalid index leaves the
     * menu empty.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu contextMenu, final int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            final AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isMobileDevice()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the menu built in onCreateTrackContextMenu plus groups 11 to 19, with the item id as
     * the track index. A case that breaks reaches the final return true, so the event counts as
     * handled even when nothing ran; only item id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Info only records the item and shows progress dialog 3; onPrepareDialog then starts the
        // fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1: {
                // Ringtone, notification and alarm share one shape: when settings may be written,
                // go straight to the storage-permission step; otherwise ask for write-settings
                // first. Both paths park the same code and track.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsRingtoneOrSound(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsRingtoneOrSound(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setAsRingtoneOrSound(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // The share text comes from buildNowPlayingText; an item with no title
                            // and no uri gives empty text, which is replaced by listening_to with
                            // the app name.
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, ResourceNames.getName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Download, then play. A PLAY intent for this track and playlist, which carries a
            // pending intent that reloads the saved playlist, is wrapped in a PendingIntent and
            // handed to the cache as the action to run after the download. Fresh request codes
            // from IdGenerator keep each PendingIntent distinct, since equal intents with the same
            // code would resolve to one. Without a bound cache service, the same request goes out
            // as a DOWNLOAD intent.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX", Radio52898_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio52898_PlaylistManager.createLoadIntent(this, "Radio52898_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", playPendingIntent);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            // Download only: the same checks as group 11 but without a play action; the intent
            // fallback sets AUTOPLAY to false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; this case has no intent fallback.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the track, as a row tap would.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the track is the current one on the playlist the
            // service is playing; otherwise they break and do nothing.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                    return true;
                }
                break;
            }
            // Reset: for the service's current track, both the playback position and the cached
            // progress go to 0; for any other track only the cached progress is reset, and only
            // with a bound cache. The rows redraw when anything was reset.
            case 18: {
                boolean wasReset = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
                        }
                        wasReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getItemUri(itemId), 0);
                        wasReset = true;
                    }
                    if (wasReset) {
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, directly when the cache is bound and otherwise through a
            // DELETE intent.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Views and the list are set up before the playlist is built, because updateAdapter needs
     * recyclerView and layoutManager. Saved state is read before deciding how fresh a loaded
     * playlist must be.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio52898_activity_title);
        // The stub is replaced by the radio_controls layout before the buttons are looked up,
        // because they live in that layout; if inflation returns null, the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // All three buttons route their clicks to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Filled only while still -1, so a value that is already set is kept.
        if (this.accentColor == -1) {
            this.accentColor = ResourceNames.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // Restores the dialog state. A pending fetch counts as restoring track info even if
            // the dialog was not showing, which makes the playlist load below use a maximum age of
            // 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // The keys must match onSaveInstanceState exactly, including "LastBad7Html".
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRequested = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // Intent extras are read only on a fresh start, so recreation after a rotation does not
        // replay the auto-play request.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no second request is started. On a
        // fresh start the refresh action is still computed, and an expansion in progress shows
        // refresh progress.
        if (!Radio52898_PlaylistManager.isLoading(this)) {
            // Expandable playlists load asynchronously with a maximum age of 86400000 ms, one day,
            // or 0 when track info is shown or being restored. Non-expandable ones are built from
            // the resource arrays right away and fill the adapter at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52898_track_types, R.array.Radio52898_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillis;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAgeMillis = 86400000L;
                }
                else {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio52898/radio_playlist_326599_130378_52898";
                // The expander returned by fromResources is the one configured and built below.
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Radio52898_track_files, R.array.Radio52898_track_titles, R.array.Radio52898_track_descriptions, R.array.Radio52898_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.updateAdapter();
            }
        }
        else {
            // While the manager is busy, a recreated activity keeps the flags restored from the
            // bundle; only a fresh start recomputes them from the resources.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio52898_track_types, R.array.Radio52898_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Radio52898_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take its colours from the toolbar theme until a swatch
        // arrives.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog ids follow Activity.showDialog: onCreateDialog builds each id once until
     * removeDialog(id) is called, and onPrepareDialog runs before every show. Id 2 is the track
     * info view and id 3 the progress dialog during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio52898.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio52898.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so a
                // later showDialog(3) builds a new one; with no task running, pendingItem is kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        if (Radio52898.this.currentTask != null) {
                            Radio52898.this.currentTask.cancel(true);
                            Radio52898.this.currentTask = null;
                            Radio52898.this.pendingItem = null;
                            Radio52898.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * shareMenuVisible decides whether share is pinned to the action bar or removed. Refresh is
     * kept only when refreshNeeded is set, and a spinner requested before the menu existed is
     * applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRequested) {
                this.updateRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; the shuffle items, unknown items and repeat items without a
     * playlist go on to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, so updateAdapter can scroll back to it when
            // the expanded list arrives.
            case R.id.refresh: {
                this.savePlaybackState();
                this.refreshPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // When the service has a current track, the text is listening_to around its
            // now-playing text, unless that equals no_track, followed by a space and the shareable
            // uri. Example: text "X" and uri "u" give listening_to("X") plus " u". Otherwise the
            // text comes from the local current item, and empty text falls back to listening_to
            // with the app name.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        String textWithSpace = text;
                        if (text.length() > 0) {
                            textWithSpace = text + " ";
                        }
                        text = textWithSpace + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = text;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ResourceNames.getName(this, this.accentColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle items apply the order but return false, so super also sees them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; for dialog 3, the fetch starts here and later
     * replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // An empty title shows track_has_no_title rather than a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                // Each optional section has a heading, a divider and a text view; all three are
                // shown with the text when it is non-empty and hidden otherwise.
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                // The scroll restore below runs only when a description is shown and its text view
                // exists; every other path returns first.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                    }
                    else {
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                // The scroll is posted so it runs after the dialog has laid out its content.
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, Radio52898.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if (id == 3) {
            // Chooses the fetch by item type: live streams query the stream's status page unless
            // it failed before, asset tracks read tags from the bundled file, and anything else
            // reads tags from its uri.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isTrackInfoChanged(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final MetadataTask metadataTask = new MetadataTask(new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadata(final ShoutcastInfo shoutcastInfo) {
                                Radio52898.this.showTrackInfo(pendingItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(final String url, final int code) {
                                // A status page that is missing (-1) or unreadable (-3) is not
                                // asked for again; other codes allow a retry.
                                if (code == -1 || code == -3) {
                                    Radio52898.this.lastBadHtml = url;
                                }
                            }
                        });
                        this.currentTask = metadataTask;
                        metadataTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    // A stream whose status page failed earlier shows only its title and
                    // description, since ShoutcastInfo.empty() takes the no-metadata branch.
                    this.showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // Tags that could not be read leave artist, album and year blank.
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        Radio52898.this.currentTask = null;
                        Radio52898.this.pendingItem = null;
                        if (Radio52898.this.handler != null) {
                            Radio52898.this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio52898.this.removeDialog(3);
                                    // An empty or missing tag title falls back to the item's own
                                    // title.
                                    Radio52898.this.trackInfoTitle = title != null && title.length() > 0 ? title : pendingItem.title;
                                    Radio52898.this.trackInfoAlbum = album;
                                    Radio52898.this.trackInfoArtist = artist;
                                    Radio52898.this.trackInfoYear = year;
                                    Radio52898.this.trackInfoShoutcast = "";
                                    Radio52898.this.trackInfoDescription = pendingItem.description;
                                    Radio52898.this.trackInfoScrollY = 0;
                                    Radio52898.this.showingTrackInfo = true;
                                    Radio52898.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened as "<folder>/<uri>", or by uri alone when the
                // folder is null or empty. Example: folder "audio" and url "a.mp3" give
                // "audio/a.mp3".
                if (pendingItem.isAsset()) {
                    // Without a playlist yet, the fetch waits; the playlist receiver shows dialog 3
                    // again once the list arrives.
                    if (this.playlist == null) {
                        return;
                    }
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.currentTask = assetInfoTask;
                    try {
                        final String url = pendingItem.uri;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException if the path cannot be opened as a file
                        // descriptor; the dialog then shows the item's title and description
                        // without tags.
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio52898.this.removeDialog(3);
                                    Radio52898.this.applyShoutcastInfo(pendingItem, null);
                                    Radio52898.this.trackInfoScrollY = 0;
                                    Radio52898.this.showingTrackInfo = true;
                                    Radio52898.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // For tracks that are neither live streams nor assets, tags are read from the uri
                // in the background.
                final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                this.currentTask = streamInfoTask;
                streamInfoTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed and a toast says so.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio52898.this.removeDialog(3);
                        Toast.makeText(Radio52898.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setAsRingtoneOrSound. A denial, or an empty result as when the
     * request is interrupted, does nothing, and the parked request is cleared for every code,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists: a manager left in the EXPANDED state triggers a new
     * expansion, and a SAVED one triggers a reload with a one-day maximum age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Radio52898_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog's scroll is read live only while the dialog is
     * shown; otherwise no scroll key is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRequested);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * The player type is re-read on each start. serviceBinding blocks a second bindService between
     * the call and onServiceConnected. Receivers go through
     * LocalBroadcastManager, so only broadcasts from this process arrive; each is registered once
     * per start and removed in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            final Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Refreshes the control bar at once in case audioService is still set from before; a fresh
        // bind refreshes it again in onServiceConnected.
        this.updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache task, unbinds while bound or still binding, unregisters the receivers,
     * stops the poll and the blinking, drops cached views and hides the refresh spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio52898_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            // Clearing both flags lets the next onStart bind again.
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    /**
     * A swatchColor of -1 means no swatch colour, and the control bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int toolbarTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(toolbarTextColor);
    }

    /**
     * Overridden with an empty body and no super call.
     */
    @Override
    protected void onUserLeaveHint() {}

    /**
     * A row tap plays the tapped track; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Sets audio_main, the layout whose views onCreate looks up.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A value of -1, as passed from onCreate, takes the toolbar theme's text colour; if that theme
     * attribute resolves to 0, toolbarThemeColor keeps its current value. Any other value is used
     * as it is. toolbarTextColor then becomes the theme accent for that colour, and the controls
     * and labels are tinted with toolbarThemeColor.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            final int resolveThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resolveThemeAttr != 0) {
                this.toolbarThemeColor = swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resolveThemeAttr));
            }
        }
        else {
            this.toolbarThemeColor = swatchColor;
        }
        this.toolbarTextColor = this.toolbarThemeColor;
        final int resolveThemeAttr2 = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resolveThemeAttr2 != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resolveThemeAttr2), this.toolbarThemeColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarThemeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarThemeColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on
     * storage and with the service's playback, and returns true when any entry changed. The
     * activity field must be set before execute, because doInBackground dereferences it at once.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Radio52898 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // wifi holds NetworkState.isStorageAvailable() and gates reuse of an existing
                // downloaded file; mobile holds NetworkState.isOnline() and gates starting queued
                // downloads.
                boolean wifi = NetworkState.isStorageAvailable();
                boolean mobile = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    // When the service plays another list, AudioItem.empty() is taken as the
                    // current item for the isSameAs checks.
                    boolean playingTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (playingTrack ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentTrack);

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned entry keeps its flag only when wifi is true and its
                                // file exists; otherwise the flag is cleared.
                                if (cacheItem.pinned)
                                {
                                    boolean canRestore = false;

                                    if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        String filePathFromUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File downloadFile = new File(filePathFromUrl);

                                        if (downloadFile.exists())
                                        {
                                            canRestore = true;
                                        }
                                    }

                                    if (!canRestore)
                                    {
                                        activity.audioCacheService.setFlag(url, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canRestore = false;

                                    if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        String filePathFromUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File downloadFile = new File(filePathFromUrl);

                                        if (downloadFile.exists())
                                        {
                                            canRestore = true;
                                        }
                                    }

                                    if (canRestore)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued entries start downloading when mobile is true, if the
                                // item is downloadable and not a live stream; PLAYING or STREAMING
                                // entries for any row other than the service's current track
                                // become STOPPED.
                                if (mobile && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingTrack || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // continues without marking a change.
                            if (playingTrack && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned)
                                {
                                    boolean canRestore = false;

                                    if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        String filePathFromUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File downloadFile = new File(filePathFromUrl);

                                        if (downloadFile.exists())
                                        {
                                            canRestore = true;
                                        }
                                    }

                                    if (canRestore)
                                    {
                                        continue;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setFlag(url, false);
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean canRestore = false;

                                    if (wifi && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                    {
                                        String filePathFromUrl = activity.audioCacheService.getFilePath(cacheItem.filePath);
                                        File downloadFile = new File(filePathFromUrl);

                                        if (downloadFile.exists())
                                        {
                                            canRestore = true;
                                        }
                                    }

                                    if (canRestore)
                                    {
                                        activity.audioCacheService.setFlag(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                final AudioCacheService cacheService = activity.audioCacheService;
            }

            return (new Boolean(changed));
        }

        /**
         * Redraws the rows only when the pass was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat off and the saved order, sync the service, refill the list and resume
     * an info fetch that was waiting for a playlist; LOADED also saves the list. NOT_LOADED falls
     * back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceFollows = false;
                // Computed before playlist is replaced, so it tests whether the service had no
                // list or the activity's old one; only then is the new list pushed to the service
                // below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceFollows = true;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                final Playlist currentPlaylist = Radio52898_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = off;
                    playlist.shuffleMode = playlistOrder;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    // A pending item without a task is the fetch that onPrepareDialog postponed
                    // for lack of a playlist.
                    if (pendingItem != null && currentTask == null) {
                        showDialog(3);
                    }
                    // Saving right after loading writes out the list with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
            }
            else if ("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceFollows = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    serviceFollows = true;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                final Playlist currentPlaylist = Radio52898_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = off;
                    playlist.shuffleMode = playlistOrder;
                    syncWithServicePlaylist(playlist);
                    updateAdapter();
                    if (pendingItem != null && currentTask == null) {
                        showDialog(3);
                    }
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCachingEnabled();
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.mivorio.dev130378.app326599.Radio52898.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the spinner; valueOf throws IllegalArgumentException
                // for a status that is not a PlaylistStatus constant.
                final String status = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        default: {
                            return;
                        }
                        case ERROR_LOADING: {
                            return;
                        }
                        case ERROR_SAVING: {
                            return;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Mirrors AudioService broadcasts in the control bar and ignores every broadcast while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                // Preparing shows the new title and the pause button with a zero position; Stopped
                // resets the bar; Playing restarts the poll; Paused starts blinking. Every state
                // change redraws the rows.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the bar, when present, and the time label to SEEK_POSITION, which defaults
                // to 0 when the extra is absent.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    isTimeDisplayEnabled();
                    setTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0)));
                }
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // Empty text shows no_track. Text that arrives while the service is stopped and a
                // title other than no_track is shown blanks the title; for example, stopped with
                // title "X" and new text "Y" gives "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
