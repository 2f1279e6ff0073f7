/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService.
 * The playlist is either built at once from resource arrays in onCreate or loaded and expanded by
 * Radio52884_PlaylistManager through startService intents, with results coming back as local
 * broadcasts to PlaylistManagerReceiver. Buttons and context-menu entries send action intents to
 * the service, while AudioServiceReceiver, progressUpdater and the blink timer feed service state
 * back into the title, time text, play/pause buttons and list rows. Track-info lookups run as
 * background tasks tracked by pendingTask and pendingItem and end in a managed dialog. Ringtone
 * actions pass through settings and storage permission checks, keyed by pendingRingtoneType and
 * pendingTrackIndex, before SetRingtoneService is started; onStart binds the service and registers
 * the receivers, and onStop undoes both.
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
 * The activity is its own click listener and its own adapter item-click and context-menu listener,
 * which is why refreshPlaylistView passes this three times when it creates the PlaylistAdapter.
 */
public class Radio52884 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    ///////////////////////////////////////////////////////////////////////////
    //
    //   C o n s t a n t s
    //
    ///////////////////////////////////////////////////////////////////////////

    private static final int DIALOG_TRACK_INFO            = 2;
    /**
     * Both ids go through showDialog, removeDialog, onCreateDialog and onPrepareDialog, so they
     * must stay distinct. Preparing the progress dialog with this id is what starts a track-info
     * lookup, and its result is shown in the DIALOG_TRACK_INFO dialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO    = 3;

    private static boolean firstLaunch = true;

    // Theme helper
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    ///////////////////////////////////////////////////////////////////////////
    //
    //   I n s t a n c e    V a r i a b l e s
    //
    ///////////////////////////////////////////////////////////////////////////

    private int toolbarSwatchColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved
     * under "StatusText", restored in onCreate, and compared against the no_track string before
     * the title is blanked.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and set to null only in onDestroy; onServiceDisconnected clears
     * serviceBound but leaves this reference, so callers test it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers below is registered in onStart only while its field is null and
     * is unregistered and nulled in onStop, so a null field means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Filled by cacheServiceConnection. When it is null, the download and delete context actions
     * fall back to sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; onStart and onStop use it to register and unregister the receivers, so
     * it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running cache scan cannot update the list after the
     * activity is hidden.
     */
    private CacheStatusTask cacheTask;
    /**
     * Inflated when the track-info dialog is first created; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the track-info text. It is read from the scroll view in
     * onSaveInstanceState, restored through a posted scrollTo in onPrepareDialog, and reset to 0
     * whenever new info is about to be shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the track-info dialog. setTrackInfo and the tag
     * callback fill them, they are saved to and restored from the instance bundle, and a null or
     * empty value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is parcelled under "GettingTrackInfo", and when it
     * comes back non-null in onCreate the playlist load is asked for with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy;
     * showTrackInfo and the tag callback set it to null once a result arrives.
     */
    TrackInfoTask pendingTask;
    // Last URL for which we failed to get metadata.

    volatile String lastBadUrl;

    /**
     * True when the playlist comes through Radio52884_PlaylistManager instead of being built
     * inline. It then enables saving in onStop, reloading in onRestart, and is kept across
     * recreation under "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service exist. onCreate sets it false;
     * onServiceConnected and refreshPlaylistView consume it and reset it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retained;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu exists or after the item was removed.
     * showRefreshProgress uses its presence to decide whether to show the spinner now or defer it.
     */
    private MenuItem refreshItem;
    /**
     * Spinner requested before the refresh item existed; onCreateOptionsMenu shows it once the
     * item is found, and hideRefreshProgress clears the request.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it decides whether onPrepareDialog fills the view and whether the scroll
     * position is saved.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds an equal playlist, this field is
     * switched to the service's own instance so index and mode changes are seen by both sides.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask activeTask;

    /**
     * The cached views below are looked up lazily by the methods that use them; onStop nulls
     * trackTitleView and seekBar so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means the application-name resource id has not been resolved yet; onCreate resolves it
     * once, and the share actions fall back to that name when no track text exists.
     */
    int appLabelId = -1;
    /**
     * -1 means no ringtone action is waiting. Values 1, 2 and 3 select ringtone, notification and
     * alarm in startRingtoneAction and are also used as the permission request codes matched in
     * onRequestPermissionsResult.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist position of the track waiting for a ringtone action, -1 when none; onActivityResult
     * resumes the action only when both pending fields differ from -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed in onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast so a new message replaces the text shown instead of
     * queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Starting value until applyControlColors assigns one derived from the toolbar theme or the
     * swatch text color.
     */
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. Together with
     * bindRequested it stops onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind starts and cleared only in onStop().
     */
    private boolean bindRequested = false;
    /**
     * These flags gate the context-menu entries and are checked again when an entry is selected;
     * only sharing starts enabled.
     */
    private boolean ringtoneOptionEnabled = false;
    private boolean notificationOptionEnabled = false;
    private boolean alarmOptionEnabled = false;
    private boolean shareOptionEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is shown or removed.
     */
    private boolean shareEnabled = true;
    /**
     * Visibility applied on the next blink tick; each tick applies it and then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity; callbacks from lookup tasks post their
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int screenRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" launch extra, -1 when none; it takes priority over
     * autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Adopts the bound AudioService and reconciles playlists with it, then performs any pending
     * auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            showsElapsedTime();
            syncPlaybackUi();

            // Blink current time if we're not currently playing.

            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Use the temporary playlist to set the playlist to be used by the
            // audio service.

            if (playlist != null && audioService != null) {

                Playlist serviceList = audioService.getPlaylist();

                // A service holding a non-empty playlist keeps it. Only when it is the same
                // playlist does the activity adopt the service's instance and pass it to the
                // adapter; a different playlist in the service is left alone.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isAudioCacheEnabled());
                        isAudioCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // With no or an empty service playlist, the activity's playlist is handed over
                    // so later play intents act on it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isAudioCacheEnabled());
                }
                isAudioCacheEnabled();

                // An explicit track wins. For autoPlayTrack 2, track 2 is played, both requests
                // are cleared, and the return skips the track-0 request below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder service) {
            // Same ServiceBinder pattern as the audio connection, here for the cache service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio52884_cache.dat");
            isAudioCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The task tied to the cache service is dropped together with the connection.
            activeTask = null;
            isAudioCacheEnabled();
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    // blinkVisible starts false, so the first tick hides the time and the second
                    // shows it again, giving one flash every two ticks.
                    int visibility =
                        (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                    timeCurrentView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Polls the service position once a second and reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop after one more update.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 means the service has no position; the time text then falls back to
                    // "0:00" instead of a formatted value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(formatTime(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting through a view runs the next poll on the UI thread; the seek-bar
                        // branch returns so the text-only branch below is skipped.
                        seekBar.postDelayed(Radio52884.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the loop reschedules
                // through timeCurrentView instead.
                showsElapsedTime();
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(formatTime(progress));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView
                        .postDelayed(Radio52884.this.progressUpdater, 1000L);
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    //
    //   P r i v a t e   M e t h o d s
    //
    ///////////////////////////////////////////////////////////////////////////

    private String buildTrackLabel(AudioItem item) {
        // Builds the share text for one track. Credits in brackets follow the order author,
        // performer, composer, skipping empty ones. The URL is appended when shareable. Example:
        // title "T", performer "P", composer "C" gives "T (P, C) <url>". With no title only the
        // URL is used, and with neither the text stays empty.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Author, performer and composer are read from the item's artist, album and year
                // fields respectively.
                String author = item.artist;
                String performer = item.album;
                String composer = item.year;

                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasPerformer =
                    (performer != null && performer.length() > 0);
                boolean hasComposer =
                    (composer != null && composer.length() > 0);

                // Brackets are added only when at least one credit is non-empty, so "T" with no
                // credits stays "T".
                if (hasAuthor || hasPerformer || hasComposer) {
                    String label = title + " (";

                    if (hasAuthor) {
                        label += author;
                        if (hasPerformer) {
                            label += ", " + performer;
                        }
                        if (hasComposer) {
                            label += ", " + composer;
                        }
                    } else if (hasPerformer) {
                        label += performer;
                        if (hasComposer) {
                            label += ", " + composer;
                        }
                    } else if (hasComposer) {
                        label += composer;
                    }
                    title = label + ")";
                }

                // For title "T", no credits and a shareable uri "u", the text becomes "T u";
                // without a shareable uri it stays "T".
                if (item.hasShareableUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to format string only when non-empty; an empty
        // result lets callers substitute the application name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs or defers a ringtone-type action for one track. The pending fields are stored first so
     * the permission dialog and the permission callback can resume the same action.
     * PERMISSION_GRANTED is 0, so any other value means storage access is missing.
     */
    private void startRingtoneAction(int requestType, int trackIndex) {
        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
            "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // When a rationale should be shown, the request is delayed until the user
                // confirms; the negative button and cancelling both drop the pending action.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the ringtone type, which
                                    // onRequestPermissionsResult maps back to the RingtoneManager
                                    // type.
                                    ActivityCompat.requestPermissions(Radio52884.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            // No rationale needed: ask directly, and the result arrives in
            // onRequestPermissionsResult with requestType as its code.
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                requestType);
            return;
        }
        // Permission already granted: map 1, 2 and 3 to ringtone, notification and alarm; other
        // values do nothing.
        switch (requestType) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // The pending action has run, so it is cleared to stop onActivityResult or a permission
        // result from repeating it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing how old it may be. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; callers pass 86400000
     * ms (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent =
            new Intent("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.action.LOAD", null,
                this, Radio52884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
            "Radio52884_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Called from lookup callbacks, so the pending fields are cleared at once and the dialog
     * switch is posted to the handler's thread.
     */
    private void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog so a later lookup creates
                    // and prepares a fresh one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only when it is set.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and the service's playlist, which may be
     * the same instance, and persists its enum name under "PLAYLIST_MODE", where getPlaylistMode
     * reads it back. commit writes synchronously before the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, then stores its enum
     * name under "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Fills the track-info fields for the dialog. Null and ShoutcastInfo.empty() both mean no
     * stream data, which leaves the title alone and the stream section empty.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty stream title goes below the item title after a blank line: "Jazz FM" and
            // "Song" give "Jazz FM", two line separators, then "Song".
            trackInfoTitle = (info.getStreamTitle().length() > 0) ?
                item.title + newline + newline + info.getStreamTitle() : item.title;

            // Builds the stream section as five lines: online or offline from status (non-zero
            // means online), current and unique listeners, peak, maximum and bitrate.
            shoutcastText =
                getString((info.status != 0) ?
                    R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    newline +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) +
                    newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newline +
                getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blank here. Only the tag lookup for a track that is not a
        // live stream fills them afterwards.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when syncVisibility is true and the service holds this
     * playlist; otherwise play is shown and pause hidden. Buttons are looked up lazily and a
     * missing button is skipped.
     */
    private void updatePlayPauseButtons(boolean syncVisibility) {
        boolean playing = false;

        if (syncVisibility && isPlayingThisPlaylist()) {
            playing = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean showsDuration() {
        return false;
    }

    /**
     * Resolves the path through the cache service, so it is false whenever the service is missing
     * or the path is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Only the most recent failure is remembered: after a failure on URL A, A returns false until
     * a failure on B replaces it, and then A is true again. A null url is false.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Saves the action, then sends the user to the system write-settings screen for this package
     * with request code 50, which onActivityResult matches to resume or drop the action.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Saved parameters for use by onActivityResult().

        pendingRingtoneType = requestType;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(
                                Uri.parse("package:com.mivorio.dev130378.app326599"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands a freshly loaded playlist to the audio service, keeping the
    // service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The service's playlist is only adjusted when it exists; with none, the new playlist
            // is handed over without a carried index or state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds a playlist equal to the activity's, no index
                // matching is needed and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing some other playlist, so it is left untouched and
                    // setPlaylist below is not reached.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist, first as
                    // an item and then by uri. A track moved from index 3 to index 5 is found at
                    // 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored; the reused toast shows the latest text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * -1 asks for the text color of the toolbar theme; if that theme attribute does not resolve,
     * controlsColor keeps its previous value. The secondary color defaults to the main color and
     * becomes the theme's accent when available. Play, pause, stop and both text views are then
     * tinted with controlsColor.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                controlsColor = color;
            }
        } else {
            controlsColor = color;
        }

        controlsSecondaryColor = controlsColor;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            controlsSecondaryColor = ThemeUtils.getAccentColor(
                ThemeUtils.getThemedContext(this, themeResId), controlsColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlsColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(controlsColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates before starting SetRingtoneService: external storage mounted, a playlist, a valid
     * index, an item that is not a live stream, and telephony for the ringtone type. Each failure
     * ends in a long toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;

                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName =
                            getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, typeName),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type is refused there.
                        if (hasTelephony() == true || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent =
                                new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                                "com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra(
                                "com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            intent.putExtra(
                                "com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getRingtoneTypeName throws IllegalArgumentException for a type other than ringtone,
            // notification or alarm, so callers pass only those three.
            String typeName =
                getRingtoneTypeName(ringtoneType);
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, typeName),
                Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Marks the track current, reads it back from the adapter, and only with an item and a service
     * copies the playlist to the service and starts the play intent with the index. recycler must
     * already be set, since getAdapter is called on it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null && audioService != null) {

            // Before playing the track, copy the temporary playlist to
            // the service's playlist.

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-play is turned off for an explicit play request.
            audioService.setAutoPlay(false);

            Intent intent =
                new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            intent.putExtra(
                "com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Nulling the title view makes syncPlaybackUi see it as missing and rewrite the title
            // with the new now-playing text.
            trackTitleView = null;
            // When unbound, the same play intent is used to bind, and bindRequested stops onStart
            // from binding again and lets onStop unbind; onServiceConnected then syncs the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    private void setTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isAudioCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its display string resource for toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resource;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resource = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resource);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist by the manager. A playlist built from the expander
     * settings is published as the manager's current playlist before the EXPAND intent, which
     * carries the four resource arrays and asks for a save afterwards. The spinner stays until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio52884_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio52884/radio_playlist_326599_130378_52884";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio52884_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
            "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio52884_track_files);
        intent.putExtra(
            "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio52884_track_titles);
        intent.putExtra(
            "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio52884_track_descriptions);
        intent.putExtra(
            "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio52884_track_types);
        intent.putExtra(
            "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
            "Radio52884_playlist.json");
        intent.putExtra(
            "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it later, restores the scroll
     * position, and then runs any pending auto-play once both playlist and service are present.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio52884));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the current position in the track list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this stopped || (paused && different playlist): a service
                // paused on this same playlist is not restarted, while one paused on another
                // playlist is.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is used up even when the service state kept it from
                // playing.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The named preferences file is shared by every activity that opens it by this name, unlike
     * the activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode name wins; valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode. Without one the local playlist's mode, then the service's mode, then SEQUENTIAL
     * is used.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = name != null ? Playlist.ShuffleMode.valueOf(name) : null;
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state and current index, in the activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True when the service holds this same playlist, whether or not audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stopping the timer alone could leave the time hidden mid-blink, so the view is made visible
     * again.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M, writing system settings needs no runtime grant, so true is returned.
     */
    private boolean hasSettingsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE blocks ringtone
     * actions.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the refresh item the spinner is deferred: onCreateOptionsMenu shows it once the item
     * exists.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    /**
     * Puts the seek bar back to 0 and the time text back to "0:00".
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
     * Clears any deferred spinner request as well, so a later menu creation does not show it
     * again.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a current track it restores the
     * title (only while the title view is unset), the time text and the one-second updater;
     * without one it shows "0:00". The buttons follow isPlaying.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single updater queued, even when this runs
                    // several times while playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published to the manager before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.action.SAVE", null, this,
            Radio52884_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52884_playlist.json");
        Radio52884_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   P l a y l i s t A d a p t e r   M e t h o d s
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id encodes the action and the item id carries the track position;
     * onContextItemSelected reads both back. The track-info entry is added only when the item
     * exists, the others only while their option flags allow.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check made again in
            // setRingtone.
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   O v e r r i d a b l e   M e t h o d s
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52884_activity_title);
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
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int rc, int result, Intent data) {
        // Request 50 comes from requestWriteSettingsPermission. The result code is not consulted;
        // canWrite is checked again, and a granted permission resumes the saved action, which may
        // still ask for storage access.
        if (rc == 50) {
            if (hasSettingsPermission()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    startRingtoneAction(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(rc, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts at its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, it changes track itself; otherwise only
                // the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffled order, based on the saved or current
                // mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so a tap still sets ONE_TRACK on the service.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so it goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info: the item is stored as pending and the progress dialog is shown; preparing
        // that dialog is what starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Groups 1 to 3 are ringtone, notification and alarm; each needs the write-settings
        // permission first, and startRingtoneAction then checks storage access.
        switch (groupId) {
            case 1:
                if (ringtoneOptionEnabled) {
                    if (hasSettingsPermission()) {
                        startRingtoneAction(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationOptionEnabled) {
                    if (hasSettingsPermission()) {
                        startRingtoneAction(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmOptionEnabled) {
                    if (hasSettingsPermission()) {
                        startRingtoneAction(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareOptionEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            // An empty track label is replaced by listening_to formatted with the
                            // application name.
                            String shareText = label.length() == 0
                                ? getString(R.string.listening_to, ResourceNames.getName(this, appLabelId)) : label;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Download then play: only for a downloadable item that is not a live stream. The play
            // intent names the track, playlist id, manager action prefix and title, and carries a
            // PendingIntent that reloads the saved playlist; the whole intent is wrapped as a
            // PendingIntent given to the cache service or to a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // PendingIntents that differ only in extras would otherwise match an
                        // earlier one, and an earlier intent's extras would be used.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio52884_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio52884_PlaylistManager.createLoadIntent(this,
                            "Radio52884_playlist.json");
                        // The nested load intent gets its own IdGenerator code, separate from the
                        // one used for the play intent.
                        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT",
                                    service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            // Download only: same checks as group 11, but no play intent and AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI",
                            audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            // Cancelling needs the bound cache service; without it the selection is just consumed.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the selected track is the service's current track in
            // this playlist; otherwise the selection is consumed without effect.
            case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // Resets the saved progress: for the current track the service position is reset and
            // the cached progress set to 0; for another track only the cached progress is reset,
            // which needs the cache service. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached file directly through the cache service or, without it, through a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI",
                            audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   L i f e c y c l e    M e t h o d s
    //
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, which sets the content view from setContentView(), so the
        // views looked up below exist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio52884_activity_title);

        // Inflates the radio controls into the stub; NO_ID keeps the inflated layout's own id, and
        // the stub is hidden if inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        // The layout must contain R.id.recycler, since the list setup here and playTrack use it
        // without null checks.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = ResourceNames.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Restoring from the bundle; a pending item means a lookup was in progress and counts as
        // restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is applied straight away so it shows before the service
            // reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not replay
        // an auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the playlist.

        if (!Radio52884_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52884_track_types,
                R.array.Radio52884_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to one day old, unless the track-info dialog is
                // showing or being restored, in which case 0 is passed as the max age.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio52884/radio_playlist_326599_130378_52884";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Radio52884_track_files,
                    R.array.Radio52884_track_titles,
                    R.array.Radio52884_track_descriptions,
                    R.array.Radio52884_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh instance recomputes the expandable flag; recreated instances keep the values
            // restored above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio52884_track_types, R.array.Radio52884_track_files);
            }
            if (Radio52884_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors derive the control colors from the toolbar theme.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown; both dismissal paths clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    // Cancelling the progress dialog aborts the running lookup and drops it as a
                    // managed dialog; with no task pending, the cancel only dismisses it.
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced into the action bar with its icon when enabled and removed otherwise.
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist is expandable; finding it here is what
        // lets a deferred spinner start.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running lookup is cancelled so its callback does not open a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Going to the current track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                {
                    String text = "";
                    // With a current service track the text is the now-playing text plus a
                    // shareable uri; the no_track placeholder is skipped. Otherwise the playlist's
                    // current item is labelled, and an empty result falls back to the application
                    // name.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildTrackLabel(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ResourceNames.getName(this, appLabelId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }

            // Both shuffle items leave handled false, so super.onOptionsItemSelected also runs
            // after the mode is set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a later refreshPlaylistView can scroll back
        // to it.
        saveListPosition();
        retained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section below has a heading, a line and a text view, and all three are shown only
        // when the matching field is non-empty; otherwise they are set to GONE.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted because the view has no layout yet; running later
                        // lets scrollTo reach trackInfoScrollY.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup for the pending item starts while the progress dialog is being prepared.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams are queried for metadata unless the last query
                    // for this URL already failed.
                    if (isNewBadUrl(item.uri)) {
                        pendingItem = item;
                        MetadataTask task = new MetadataTask(new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // -1 and -3 mark this URL as failed. The next request for the
                                // same URL then skips the network query.
                                if (code == -1 || code == -3) {
                                    // Other error codes leave lastBadUrl unchanged, so the same
                                    // URL is queried again next time.
                                    lastBadUrl = url;
                                }
                            }
                        });
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    // A URL that already failed skips the network and shows the dialog with no
                    // stream section.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // The tags fill artist, album and year; a null result leaves them blank.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        pendingTask = null;
                        pendingItem = null;
                        // setTrackInfo blanks artist, album and year, and the tag result then
                        // fills them.
                        setTrackInfo(item, null);
                        if (info != null) {
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                        }
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                // Asset tracks are opened from the APK assets, prefixed with the playlist folder:
                // folder "music" and uri "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other tracks have their tags read from the uri by StreamInfoTask.
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The progress dialog is removed in a
            // posted runnable, which runs only after onPrepareDialog has returned, and a toast
            // says so.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Radio52884.this, R.string.unable_to_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from startRingtoneAction. An empty grantResults array, as for an
        // interrupted request, runs nothing; 0 is PERMISSION_GRANTED.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared in every case, including codes handed to the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the activity comes back, a manager status of EXPANDED triggers a fresh expansion
        // and SAVED a reload of the saved playlist up to a day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio52884_PlaylistManager.getStatus(this);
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
        // Marks that the activity is being recreated with retained state; onPause resets it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved so the lookup restarts after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the view only while the dialog shows; otherwise it is
        // not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        playbackMode = PodcastPreferences.getPlayerType(this);
        // Binds with a START intent only when neither bound nor a bind in progress, and
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so they get only broadcasts
        // sent through it inside this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings title, time and buttons up to date with a service that stayed bound or was
        // already connected.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only for expandable playlists and not while the manager is already
        // saving.
        if (playlistExpandable && !Radio52884_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // An established or pending connection is unbound. bindRequested is reset together with
        // serviceBound so the next onStart() binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the polling loop and any blinking so neither runs while the activity is hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner and any deferred spinner request; the menu item may no longer match
        // after the activity returns.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background as it is; the text color is applied either
        // way, and -1 there falls back to the theme color.
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //   I n n e r   C l a s s e s
    //
    ///////////////////////////////////////////////////////////////////////////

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
     * Applies playlist manager results to the activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean usesThisPlaylist = false;
            if ("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // usesThisPlaylist is decided against the old playlist, before it is replaced:
                // true when the service has no playlist or the same one.
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    usesThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loaded = Radio52884_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // Loaded playlists get the default repeat mode, OFF, and the shuffle mode from
                    // getPlaylistMode.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    // Order matters: the service is synced first, refreshPlaylistView may then
                    // auto-play, and the playlist is saved back afterwards.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (usesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsDuration();
                    showsElapsedTime();
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAudioCacheEnabled();
                }
                return;
            }
            if ("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No saved playlist could be loaded, so the playlist is rebuilt by expansion.
                expandPlaylist();
                return;
            }
            // Same handling as a load, but without saving, since the expand intent already asked
            // for a save; the spinner is hidden even when no playlist came back.
            if ("com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    usesThisPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist expanded = Radio52884_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (usesThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isAudioCacheEnabled();
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR carries a status; PlaylistStatus.valueOf throws for an unknown name, and
            // only ERROR_EXPANDING hides the spinner.
            if (!"com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAudioCacheEnabled();
        }
    }

    /**
     * Turns service broadcasts into UI updates, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing restarts the updater through syncPlaybackUi; Paused shows play and
                    // starts blinking.
                    case Playing:
                        showsDuration();
                        showsElapsedTime();
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-track state shown by the adapter
                // stays current.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                showsElapsedTime();
                int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, new text blanks the title unless it
                // already shows no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // TRACK_CHANGED needs no handling here; ERROR shows the message in the title.
            if (!"com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)
                && "com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on
    // storage and with the audio service's playback state.
    final class CacheStatusTask extends AsyncTask {
        /**
         * doInBackground reads this activity's playlist and services, so it must be set before the
         * task runs.
         */
        Radio52884 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // The service's current item is used only when it plays this playlist;
                    // otherwise the empty item stands in for comparison.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned item loses its flag when storage is unavailable or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.filePath))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only while online and when the
                                // item is downloadable and not a live stream.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the pinned flag and the DOWNLOADED state are
                    // checked against the files on storage.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.filePath)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The flag tells onPostExecute whether the rows need redrawing.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread and redraws only when the scan was not cancelled and changed
            // something.
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
