/*
 * Shows one radio playlist as a scrolling track list with play, pause and stop controls, and
 * forwards every playback command to a bound AudioService as startService intents. The playlist is
 * either built straight from resource arrays or loaded, expanded and saved by the
 * Radio52888_PlaylistManager service, which reports back through local broadcasts and hands the
 * result over through its static getLastPlaylist. AudioService reports state, position, title and
 * errors back through local broadcasts, which are acted on only while that service is playing this
 * same playlist. A long press on a track opens a context menu whose group id picks the action:
 * track info dialogs filled by background tasks, sharing, cache downloads, or assigning a
 * ringtone, notification or alarm sound through a chain of write-settings and storage permission
 * steps. onStart binds the service and registers the receivers, and onStop unbinds and unregisters
 * them, so all shared state is only live between those calls.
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

import com.mivorio.dev130378.app326599.AudioService.PlaybackState;
import com.mivorio.dev130378.app326599.CacheItem.CacheState;
import com.mivorio.dev130378.app326599.Playlist.AdvanceMode;
import com.mivorio.dev130378.app326599.Playlist.ExpandMode;
import com.mivorio.dev130378.app326599.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app326599.Playlist.RepeatMode;
import com.mivorio.dev130378.app326599.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's row click and row
 * context menu listener, so one object receives all user input for the screen.
 */
public class Radio52888 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one helper; it is used only to answer
     * isParentReachable.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Obtained in onCreate and used to register and unregister the three receivers in onStart and
     * onStop, so broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Root of the inflated track info layout, created in onCreateDialog for dialog id 2;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position from it.
     */
    View trackInfoView;
    /**
     * The running info fetch; cancelled with interruption when the progress dialog is cancelled or
     * the activity is destroyed, and cleared when its callback delivers a result.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose details are being fetched; non-null means a fetch is owed. It is saved as
     * "GettingTrackInfo", and on restore it makes onCreate ask for a fresh playlist load with a
     * max age of 0.
     */
    AudioItem pendingAudioItem;
    /**
     * Vertical scroll offset of the info dialog; captured only while the dialog is showing and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last status page URL that reported a permanent error; isDifferentFromLastBad compares
     * against it so that URL is not fetched again. It is volatile so a write from the MetadataTask
     * error callback is visible on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be up; set when it is shown, cleared by its OK button
     * or by cancelling it, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's working playlist; it may be replaced by the service's own instance or by a
     * freshly loaded one, so other references to it must not be kept.
     */
    private Playlist playlist;
    /**
     * Track index waiting on a permission grant, paired with pendingRequestType; -1 means nothing
     * is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Mirror of the last text put in the track title view; compared against the no_track string to
     * decide whether a stopped state clears the title.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and nulled in onDestroy; every use checks for
     * null because broadcasts and clicks can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True only after onServiceConnected has run; onStop resets it together with
     * serviceBindPending.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called so that onStart does not bind twice and onStop unbinds even
     * if the connection has not yet been delivered.
     */
    private boolean serviceBindPending = false;
    private boolean cacheServiceBound;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * These gates decide which context menu entries exist and whether their handlers act; only
     * shareAllowed and shareMenuVisible start as true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Dialog id for the indeterminate "getting track info" spinner; the finished track info dialog
     * uses id 2.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * On connect it adopts or hands over the playlist, then plays any requested track.
     * autoPlayTrack wins over pendingPlayFirst, and both are cleared so refreshTrackList does not
     * start the same playback a second time.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is read through serviceRef.get() and may come back null, which is why
            // the steps below test audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Brings the title, time and buttons into line with whatever the service is already
            // doing before any playlist reconciliation.
            updateNowPlayingUi();
            // A service paused on this playlist makes the elapsed time blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Both playlists must exist before one can be given to the other.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same playlist, the activity switches to
                    // the service's instance so the current index and player state are shared, and
                    // the adapter is pointed at that instance too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-off to the service sets playerType to 3, the same value sent
                        // as PLAYER_TYPE in the bind intent and in createAutoPlayIntent.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Reached when the service has no playlist or an empty one, so the activity's
                    // playlist becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                }
                // Launch requests come from the AutoPlayTrack intent extra and are read only on a
                // fresh launch; the return skips the play-first branch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlayFirst = false;
                    return;
                }
                if (pendingPlayFirst) {
                    playTrackAt(0);
                    pendingPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, used by the download, delete, cancel and progress actions
     * and by CacheSyncTask; those actions fall back to intents while it is unbound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Like the playback connection, the service comes from the binder's serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Two data file names are passed in fixed order on every connect; what the service
            // does with them is decided inside AudioCacheService.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Radio52888_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping cacheHelper here means nothing keeps work tied to the lost connection.
            cacheHelper = null;
        }
    };

    /**
     * Asks the playlist manager service to load the saved JSON playlist. Callers pass 0 or
     * 86400000 ms, that is 24 hours, as the maximum file age. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, or as an ERROR broadcast.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.action.LOAD", null, this,
                Radio52888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
                "Radio52888_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        // Nothing is returned here; the loaded playlist is fetched later from
        // Radio52888_PlaylistManager.getLastPlaylist inside the receiver.
        startService(intent);
    }

    /**
     * Handles the playlist manager's broadcasts. Loaded and expanded results replace the working
     * playlist; a failed load falls back to expansion; a finished expansion or an expansion error
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // wasPlaying is taken before the playlist is replaced, because afterwards the
            // comparison would run against the new object; it is also true when the service has no
            // playlist at all.
            if ("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The playlist was loaded from file. Replace our existing one with it.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is forced to OFF and shuffle comes from the saved preference, overriding
                // whatever modes the stored playlist carried.
                RepeatMode repeatMode = enabledRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the result through a static field rather than the intent, so
                // a null here means no playlist is available and the current one is kept.
                Playlist newPlaylist = Radio52888_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciling before refreshTrackList lets the list render with the service's
                    // current track already selected.
                    reconcilePlaylistWithService(playlist);
                    refreshTrackList();

                    // Writes the freshly loaded playlist straight back to the same JSON file
                    // through the manager.
                    savePlaylist();

                    // Points the service at the new instance so it does not keep playing from the
                    // object that was just replaced.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // Same paused-blink cue as in onServiceConnected, now checked against the new
                    // playlist.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The existing playlist could not be loaded, so expand it from the resource arrays.
                expandPlaylistFromResources();

            } else if ("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The playlist expansion is done and we should update our playlist reference.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same mode override as for a loaded playlist: repeat OFF and the stored shuffle
                // mode.
                RepeatMode repeatMode = enabledRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();

                // The expanded playlist is read back through the same static handover as a loaded
                // one.
                Playlist newPlaylist = Radio52888_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    reconcilePlaylistWithService(playlist);
                    refreshTrackList();

                    // Unlike the loaded branch, the expanded playlist is not saved here, because
                    // expandPlaylistFromResources already asks the manager to save after
                    // expanding.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner started by expandPlaylistFromResources stops whether or not a
                // playlist came back.
                hideRefreshSpinner();

            } else if ("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist has been serialized. Nothing we need to do here.

            } else if ("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra carries a PlaylistStatus name; a missing extra makes the branch
                // do nothing.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name that PlaylistStatus does
                    // not define.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expansion error needs a UI reaction, since only expansion shows
                        // the refresh spinner.
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every loaded or expanded playlist starts with repeat off, whatever was stored with it.
     */
    private static RepeatMode enabledRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Its result is passed to setAutoPlay on connect, so auto-play is switched off there.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The gate for broadcast handling and UI updates: the service must hold a playlist that
     * isSamePlaylist judges to be this one, which is an identity test rather than full equality.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Keeps the activity's playlist in step with the one the audio service is playing.
    private void reconcilePlaylistWithService(Playlist newPlaylist) {
        // Needs both a bound service and a new playlist; otherwise nothing changes and the service
        // is not touched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare runs before the comparisons below on every reconcile with a
                // service playlist.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is playing some other playlist, so returning here leaves its
                    // playlist and position untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // First tries the service's own index, and keeps it only if the item there is
                    // still the item the service reports as current.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service playlist's index is 2 but its current item is now at
                    // position 5 of the new list; the lookup below finds 5, first by item and then
                    // by URI, and that index is applied.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // A search by item is tried first; a URI search catches an item
                            // rebuilt from the same address.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's own
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets savePlaybackPosition store the real player
                // state with this playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for a matching or identical playlist, and also when the service has no
            // playlist yet, so the new list always becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls: position ticks, title text, state changes
     * with button and blink updates, and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts go out to all contexts, so make sure we're the one playing this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // The seek bar is found only in the Stopped branch and is dropped in onStop, so a
            // position tick may update just the time text.
            if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra(
                            "com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows the no_track string instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // When stopped with a status other than "no track", clear the text.
                    if (audioService != null
                            && audioService.getState() == PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);

            } else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name.
                final String stateString = intent
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name, so every STATE_CHANGED sender
                // has to include the extra.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, takes the title from the service, stops
                    // the blink and resets the time to 0:00 before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // The view is forced visible because the blinker may have stopped midway
                        // with it hidden.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets the slider and the time, shows the play button and ends the
                    // blink.
                    case Stopped:
                        // Reset the slider and times.
                        if (seekBar == null) {
                            // The seek bar is looked up lazily here, and later position ticks
                            // reuse it until onStop clears it.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player clears the title unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing refreshes everything through updateNowPlayingUi, which also starts
                    // the one-second progress ticker.
                    case Playing:
                        // Runs before the button update so the title and time are current when
                        // pause appears.
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the time on screen but makes it blink until a later state stops
                    // the blinker.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // The blinker's runnable toggles timeCurrentView between visible and
                        // invisible on each tick.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change redraws all rows so per-track indicators follow the player.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title alone.
                final String errorMessage = intent
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * True when the resource arrays need the playlist manager's load and expand path. It is saved
     * across recreation and gates the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * -1 means not resolved yet. onCreate fills it with the resource id from
     * ResourceNames.getAppNameResId, which ResourceNames.getName later turns into the name used in
     * share text.
     */
    private int themeColor = -1;

    /**
     * Order matters: controls are inflated and wired, the list is set up, saved state and the
     * launch intent are read, then the playlist is either requested from the manager or built
     * inline, and last come the volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio52888_activity_title);

        // Inflate the music controls.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // The stub is turned into the radio controls layout; if inflation yields nothing the
            // stub is hidden.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not cached; updatePlayPauseButtons uses the same lazy
        // pattern.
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

        // Fixed size lets the RecyclerView skip relayout when the adapter's contents change.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it unset.
        if (themeColor == -1) {
            themeColor = ResourceNames.getAppNameResId(this);
        }

        // True only when a track info fetch was in progress before recreation, which later forces
        // a fresh playlist load with max age 0.
        boolean initialDataLoadComplete = false;

        // Restores the dialog, status and refresh state saved under the same keys in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as an interrupted session, so the playlist is reloaded
            // without allowing a cached copy.
            if (pendingAudioItem != null) {
                initialDataLoadComplete = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the status text puts the title back on screen before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // A refresh that was in progress resumes its spinner once onCreateOptionsMenu makes
            // the menu item available.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; onServiceConnected or refreshTrackList plays the
            // requested one.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Cleared on every create; the play-first flow runs only if something sets it again.
        pendingPlayFirst = false;

        // When the manager is idle, this instance decides the path: ask the manager to load and
        // expand, or build the list inline.
        if (!Radio52888_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(this,
                            R.array.Radio52888_track_types,
                            R.array.Radio52888_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;  // Must be set before onCreateOptionsMenu().
                // Example: after rotating with the info dialog open, showingTrackInfo is true, so
                // maxAge is 0; a plain launch allows a saved file up to 86400000 ms (24 hours)
                // old.
                long maxAge = (showingTrackInfo || initialDataLoadComplete) ? 0L : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // Build the playlist directly from the resource arrays.
                PlaylistExpander playlistExpander = new PlaylistExpander(this);
                // The same path and expander settings are used in expandPlaylistFromResources, so
                // both routes build matching playlists.
                playlistExpander.path = "Radio52888/radio_playlist_326599_130378_52888";
                // Combines the four parallel arrays of files, titles, descriptions and types,
                // which are matched by position.
                playlistExpander = playlistExpander
                        .fromResources(
                                this,
                                R.array.Radio52888_track_files,
                                R.array.Radio52888_track_titles,
                                R.array.Radio52888_track_descriptions,
                                R.array.Radio52888_track_types);

                // Automatic expansion, sequential or shuffled order from preferences, and repeat
                // off, matching what the manager path applies.
                playlistExpander.expandMode = ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getPlaylistMode();
                playlistExpander.repeatMode = RepeatMode.OFF;

                // The class name is used as the playlist's id.
                playlistExpander.ownerClassName = this.getClass().getName();

                // The inline route gets no broadcast, so the list is populated right away.
                playlist = playlistExpander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, only a fresh start recomputes expandability; on
            // recreation the value was restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Radio52888_track_types,
                                R.array.Radio52888_track_files);
                needRefreshAction = playlistExpandable; // Must be set before onCreateOptionsMenu().
            }

            if (Radio52888_PlaylistManager.isExpanding(this)) {
                // The playlist is being expanded, so show progress and wait for the broadcast.
                showRefreshSpinner();
            }
        }

        // Automatically link volume controls to music stream volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad goes into the content ad layout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Load the initial display rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // -1 stays until a display is available.
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the control color from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52888_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a shared string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int lightMutedSwatch, int toolbarSwatch) {
        // Save the toolbar's background color and apply it to the music controls.
        if (lightMutedSwatch != -1) {
            // -1 means no swatch was found; otherwise it becomes the stored toolbar color and the
            // control bar background.
            toolbarColor = lightMutedSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A toolbar swatch of -1 is passed on and triggers the theme fallback in
        // applyToolbarTheme.
        applyToolbarTheme(toolbarSwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept for a configuration change; onPause clears the
        // mark again.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        final String eventName = getAnalyticsEventName();
        final String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in the activity's playlist right away, but sends the play command only
     * when both the adapter item and the service exist.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // Runs even without a service, so the selection survives until playback can start.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so the adapter and the playlist must describe the same
        // list.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // With the service unavailable the tap only changes the selection.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Manual playback switches off the service's auto-play.
            audioService.setAutoPlay(false);
            // The play action string comes from the service, and the intent targets the service's
            // runtime class.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);

            // Clear the cached track title view.
            trackTitleView = null;

            // Bind the audio service if needed.
            if (!serviceBound) {
                // The play intent doubles as the bind intent; the pending flag makes onStop unbind
                // even if the connection has not yet arrived.
                serviceBindPending = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Builds the menu once per invalidation: share is pinned to the toolbar or removed, and the
     * refresh item exists only when a refresh can happen.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // A shown share item is forced into the toolbar with its own icon.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction must be set before this runs, which onCreate does.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed shows its spinner now.
            if (refreshInProgress) {
                showRefreshSpinner();
            }

        } else {
            // A null refreshMenuItem makes showRefreshSpinner remember the request instead of
            // showing it.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass variant that takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Group ids encode the action: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The item
     * id carries the row position so onContextItemSelected can recover the track; an invalid
     * position adds no entries.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The info entry exists only for a real item, which also supplies the header
                // title.
                menu.add(6, position,
                        Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone is offered only on hardware with a phone radio.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Found lazily in the Stopped branch and cleared in onStop.
     */
    private SeekBar seekBar;
    /**
     * Cached title view; nulling it makes the next updateNowPlayingUi rewrite the title.
     */
    private TextView trackTitleView;
    /**
     * Cached elapsed-time view, shared by the blinker, the progress ticker and setTimeText.
     */
    private TextView timeCurrentView;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm, also used as the permission request code; -1
     * means nothing is pending.
     */
    private int pendingRequestType = -1;
    /**
     * Cancelled in onStop so it never reports into a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index.
        int trackIndex = item.getItemId();
        // -1 means the entry is not a track entry, so the superclass handles it.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 come from onCreateTrackContextMenu; groups 11 to 19 are handled here
        // as well.
        switch (item.getGroupId()) {
            // Each sound type first checks write-settings access; without it the user is sent to
            // the system screen, and the same flow continues from onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestStorageThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                return true;

            // A missing item or playlist toasts; the block then falls out to the shared return
            // true after the switch.
            case 4: {
                Intent shareContextMenuItem = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // Make sure it isn't empty.
                            if (nowPlaying.length() == 0) {
                                // Example: an item with no title and no URI builds empty text, so
                                // the share reads listening_to with the app name.
                                nowPlaying = getString(R.string.listening_to,
                                        ResourceNames.getName(this, this.themeColor));
                            }

                            shareContextMenuItem = new Intent(Intent.ACTION_SEND);
                            shareContextMenuItem.setType("text/plain");
                            shareContextMenuItem.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // The chooser is started only when an item produced an intent.
                    if (shareContextMenuItem != null) {
                        startActivity(shareContextMenuItem);
                        return true;
                    }
                }
            }
            break;

            // Opens the progress dialog for the chosen track; onPrepareDialog reads
            // pendingAudioItem to start the fetch, so the field must be set before showDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        boolean httpStream = audioItem.type.isLiveStream();
                        pendingAudioItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                return true;

            // Download with auto-play: only for downloadable items that are not live streams, and
            // only once a PendingIntent for playback exists.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each track's PendingIntent distinct, since
                        // Android matches PendingIntents by intent and request code and not by
                        // extras.
                        int requestCode = IdGenerator.next();
                        PendingIntent autoPlayIntent = createAutoPlayIntent(playlist,
                                trackIndex, audioItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true,
                                        autoPlayIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }

                            final String eventName = getAnalyticsEventName();
                            final String screenName = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            return true;

            // Download without auto-play, with the same limits as group 11.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        // Bound service first, then an intent fallback with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;

            // Cancel only works with a bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // Both groups start playback at the chosen track through playTrackAt.
            case 14:
            case 15:
                // Start playing from the specified location.
                playTrackAt(trackIndex);

                final String eventName = getAnalyticsEventName();
                final String screenName = getActivityTitleForAnalytics();
                return true;

            // Pause is sent only when the chosen row is the current track of the playlist the
            // service holds; otherwise the selection is still consumed.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            // Stop follows the same current-track rule as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;

            // Resets the saved progress: for the current track the service position is reset too,
            // otherwise only the cache service's stored progress is set to 0.
            case 18:
                if (audioService != null && playlist != null) {
                    // Records whether anything changed so the rows are redrawn only then.
                    boolean updated = false;

                    // If the track is the current one, reset the service's position as well.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        // Auto-play is switched off before the reset.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getItemUri(trackIndex), 0);
                        }
                        updated = true;
                    } else {
                        // Without a bound cache service, a track that is not current gets no
                        // reset.
                        if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getItemUri(trackIndex), 0);
                            updated = true;
                        }
                    }
                    // Rows show progress, so they are redrawn after a reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            // Removes the cached file, directly through the service or through a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Unknown groups fall through to the superclass.
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by the share group when no intent was started.
        return true;
    }

    /**
     * Builds a PendingIntent that tells AudioService to play a track: it carries the index, player
     * type 3, the playlist id, the manager's action prefix, an optional title, and a nested
     * PendingIntent that reloads this screen's saved JSON playlist.
     */
    private PendingIntent createAutoPlayIntent(Playlist playlist, int trackIndex, String title,
                                               int requestCode) {
        // The action and class are named directly, because this may run while the service is not
        // bound.
        Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY",
                null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX",
                Radio52888_PlaylistManager.getActionPrefix());
        // An empty or null title adds no extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);
        }
        // The load intent uses the same JSON file name as startPlaylistLoad and savePlaylist.
        Intent loadIntent = Radio52888_PlaylistManager.createLoadIntent(this, "Radio52888_playlist.json");
        // A separate request code keeps the nested PendingIntent from matching any other one.
        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        // Flags of 0 create or reuse a PendingIntent for this request code.
        return PendingIntent.getService(this, requestCode, playIntent, 0);
    }

    /**
     * From API 23 writing system settings needs the user's explicit grant; earlier versions always
     * report true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(Radio52888.this);
        }
        return true;
    }

    /**
     * Stores the pending request and asks for consent. OK opens the system write-settings screen,
     * and the flow resumes in onActivityResult with request code 50; every other answer clears the
     * pending request.
     */
    private void requestWriteSettingsThenSet(final int requestType,
                                             final int trackIndex) {
        // These must be set before the dialog, because onActivityResult reads them after the
        // settings screen returns.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system settings screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's
                                // entry.
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev130378.app326599"));
                                // 50 must match the case in onActivityResult.
                                startActivityForResult(intent, 50);
                                break;

                            // Cancel clears the pair so a later result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                                // The user cancelled the request. Don't do it.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            // Any other button also clears the pending pair.
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                // Called when the dialog is cancelled.
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user cancelled the request. Don't do it.
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Stores the pair, then either asks for storage permission (first with an explanation when
     * Android suggests one) or, if it is already granted, sets the sound right away and clears the
     * pair.
     */
    private void requestStorageThenSet(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // Permission is checked at call time, so earlier grants skip the dialogs.
        if (ContextCompat
                .checkSelfPermission(Radio52888.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Display a dialog explaining why the app needs this permission if appropriate.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio52888.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Display the rationale and an OK button that can be used to re-request permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestType when OK
                                        // is pressed, so onRequestPermissionsResult sees 1, 2 or
                                        // 3.
                                        ActivityCompat.requestPermissions(
                                                Radio52888.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // The user cancelled the request. Don't do it.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },

                        // Called when the dialog is cancelled.
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user cancelled the request. Don't do it.
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // Returns without clearing the pair, which the dialog answer or the permission
                // result needs.
                return;

            } else {
                // requestType doubles as the request code so the result can be mapped back to a
                // sound type.
                ActivityCompat.requestPermissions(Radio52888.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                return;
            }

        } else {
            // Assign a ringtone, notification, or alarm.
            switch (requestType) {
                // Example: request type 2 sets the track as the notification sound.
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneType(trackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
        }
        // Cleared only after an immediate set; the asynchronous paths clear it in their own
        // callbacks.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps the request code back to the sound type and sets the pending track only if the first
     * result is a grant. The pending pair is cleared for every request code, including ones passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // Codes 1 to 3 come from requestStorageThenSet.
        switch (requestCode) {
            // A cancelled request gives empty arrays, so length is checked before reading the
            // first result.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            // Other request codes belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // A denial or cancel also ends the pending request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent imageReturnedIntent) {
        // Only code 50, the write-settings screen, is handled here.
        switch (requestCode) {
            // resultCode is not used; canWrite is checked again because that is what decides
            // whether the write is now allowed.
            case 50:
                // Result of the write settings request. If allowed, continue setting the sound.
                if (canWriteSystemSettings()) {
                    // With access granted the flow goes on to the storage step, but only if a
                    // request is still pending.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSet(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // The user did not allow write permission. Don't do it.
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // The superclass still sees every result, including 50.
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Hands the track to SetRingtoneService after checks for mounted external storage, a playlist,
     * a valid index, a non-stream item and, for ringtones, a phone radio; each failed check toasts
     * why. The outcome comes back as SetRingtoneService broadcasts.
     */
    private void setAsRingtoneType(final int trackIndex, int ringtoneType) {
        String extState = Environment.getExternalStorageState();
        // Storage that is not mounted fails the whole request.
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                // An invalid index yields null and the "could not get item" toast instead of an
                // exception.
                AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    // Live streams cannot become sounds; the toast names the sound type through
                    // getRingtoneTypeLabel.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start a background service to do the work.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service gets the item itself along with the playlist folder, from
                        // which the file is located.
                        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        // The work runs in the service, so this returns before the sound is set.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // The storage failure message is also labelled with the sound type.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display label; callers pass only the three types handled
     * here.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        String labelString = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                labelString = getString(R.string.alarm_sound);
                break;
            default:
                // Any other type throws instead of returning a null label.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return labelString;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as handled; cases that set it to false let the superclass see the item too.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position before the rebuild so refreshTrackList can restore it
            // afterwards.
            case R.id.refresh:
                // Also stores the player state and current index with the scroll position.
                savePlaybackPosition();

                expandPlaylistFromResources();

                final String eventName = getAnalyticsEventName();
                final String screenName = getActivityTitleForAnalytics();
                break;

            // Shuffle items change the mode and are still passed to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // Leaving this false lets the superclass act on the item as well.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items act only when a playlist exists; otherwise the superclass handles them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Builds share text: first the service's now-playing title plus a shareable URI, then
            // the activity's current item, and finally a generic listening_to line.
            case R.id.share: {
                String nowPlaying = "";
                // The service's view is preferred because it reflects what is actually playing.
                if (audioService != null
                        && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService
                            .getCurrentItem();
                    // Example: title "Intro" with a shareable URI gives listening_to("Intro")
                    // followed by a space and the URI.
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText already wraps its result in listening_to.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Default to saying what we are listening to.
                if (nowPlaying.length() == 0) {
                    // Empty text falls back to listening_to with the app's name.
                    nowPlaying = getString(R.string.listening_to,
                            ResourceNames.getName(this, this.themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
            }
            break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the mode to both the activity's and the service's playlists, then persists it under
     * PLAYLIST_MODE, which getPlaylistMode reads first.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service may still hold a different instance, so both are updated.
        Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Uses the shared preference file from getPrefs, not the activity-private file used for
        // scroll position.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before any toast.
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sends the mode to the service through its setter, sets it on the activity's playlist, and
     * persists it under REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            // Set on the service first so a change takes effect during playback.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Stored in the same shared file as the shuffle mode.
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set to null when the cache service disconnects.
     */
    private PendingTask cacheHelper;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Leaving the screen stores the scroll position and current track so the next list refresh can
     * restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        // Reset here so only a pending configuration change sets it again.
        retainedForConfigChange = false;
    }

    /**
     * Cancels the info fetch with interruption and drops the references that tie the activity to
     * the service and the pending track.
     */
    @Override
    protected void onDestroy() {
        // Cancelling stops the task's callback from showing dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The ad is reloaded into the same layout as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys here must match the ones read in onCreate exactly; the refresh and expandability flags
     * let the spinner and the manager path survive recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when a fetch is pending, so its presence on restore means one was
        // interrupted.
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        // Key "LastBad7Html" is the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is captured only while the info dialog is on screen; otherwise the last
        // stored value is saved.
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
        // Saving the spinner state lets onCreateOptionsMenu restart it.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Managed dialogs call this before every showing. For id 2 it fills the info view from the
     * trackInfo fields; for PROGRESS_DIALOG it starts the fetch that fills those fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Id 2 is the track info dialog built in onCreateDialog.
        if (id == 2) {
            // Filled only while marked as showing and once the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows track_has_no_title.
                    textView.setText((trackInfoTitle != null && trackInfoTitle
                            .length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider and text together when its
                // value is null or empty, and shows all three otherwise; album, year, stream
                // status and description follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                textView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                // The description is the last section, so scrolling is restored here once its text
                // is set.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the restored
                            // offset can actually be reached.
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == PROGRESS_DIALOG) {
            // With no pending item there is nothing to fetch, and the error toast below is shown
            // instead.
            if (pendingAudioItem != null) {
                final AudioItem audioItem = pendingAudioItem;
                // Live streams get status page details from MetadataTask instead of tags.
                if (audioItem.type.isLiveStream()) {
                    // A URL already marked bad skips the fetch and shows the dialog with empty
                    // details.
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        // Success shows the dialog with stream details; on error the dialog stays
                        // up until the user cancels it.
                        MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadata(final ShoutcastInfo info) {
                                showTrackInfoDialog(audioItem, info);
                            }

                            @Override
                            public void onError(final String url, int code) {
                                // -1 and -3 mean the status page will never come, so the url is
                                // not asked again. Other codes allow a retry.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        // Kept in trackInfoTask so cancelling the spinner or destroying the
                        // activity can cancel it.
                        MetadataTask metadataTask = new MetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask
                                .execute(new String[]{audioItem.uri});
                    } else {
                        // The empty info makes showTrackInfoDialog leave the stream status section
                        // blank.
                        showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    }
                    return;
                }
                pendingAudioItem = audioItem;
                // Tag results for files: the fields are captured at once, and the UI work is
                // posted to the handler so the dialogs change on the handler's thread.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A track whose tags could not be read shows blank tag fields.
                        final String title = info != null ? info.title : null;
                        // A null result gives empty album, artist and year, and a null title, so
                        // the item's own title is shown.
                        final String album = info != null ? info.album : "";
                        final String artist = info != null ? info.artist : "";
                        final String year = info != null ? info.year : "";
                        // Cleared before posting so a late cancel does not act on a finished task.
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        if (handler != null) {
                            // The progress dialog is removed before showing the info dialog, and
                            // the fields are set first so onPrepareDialog for id 2 can read them.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG);
                                    // Example: an empty tag title falls back to the playlist
                                    // item's title.
                                    trackInfoTitle = title != null && title.length() > 0
                                            ? title : audioItem.title;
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

                // Assets are opened through AssetFileDescriptor; anything else is read from its
                // URI by StreamInfoTask.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        // A non-empty playlist folder is put in front of the asset path.
                        String audioPath = audioItem.uri;
                        if (playlist != null && playlist.folder != null
                                && !"".equals(playlist.folder)) {
                            audioPath = playlist.folder + "/" + audioPath;
                        }
                        // openFd throws IOException for a missing or unreadable asset, and the
                        // catch below handles that.
                        assetInfoTask
                                .execute(new AssetFileDescriptor[]{getAssets()
                                        .openFd(audioPath)});
                    } catch (IOException e) {
                        // On failure the dialog still opens with only the item's own title and
                        // description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingAudioItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(audioItem, null);
                                }
                            });
                        }
                    }
                } else {
                    // Non-asset items are read from their URI.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                }
                return;
            }
            // Without a pending item the spinner is closed and a toast reports the failure.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(PROGRESS_DIALOG);
                        Toast.makeText(Radio52888.this, R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Builds the info dialog once; the view is kept in trackInfoView so later showings only
        // refill it.
        if (id == 2) {
            LayoutInflater factory = LayoutInflater.from(this);
            // Inflated with no parent, since the dialog supplies the container.
            trackInfoView = factory.inflate(
                    R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int whichButton) {
                            // Both dismissal paths clear the flag so the dialog is not restored
                            // after a rotation.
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

        } else if (id == PROGRESS_DIALOG) {
            // Indeterminate, because none of the fetch tasks reports progress.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the task and removes the dialog so the next request builds a fresh
            // one.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    // Without a running task, cancel only dismisses the dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingAudioItem = null;
                        removeDialog(PROGRESS_DIALOG);
                    }
                }
            });
            return progressDialog;
        }
        // Other ids belong to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Only expandable playlists are refreshed when the activity returns from the background.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();

            // Status comes from the manager's stored state, not from a broadcast.
            final PlaylistStatus status = Radio52888_PlaylistManager.readStatus(this);
            // An expanded status re-expands from resources; a saved status reloads the file with a
            // 24-hour max age; other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours.
                long maxAge = 86400000L;
                startPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Binds the service and registers the three receivers. The null checks pair with onStop
     * nulling each receiver, so each one is registered at most once per start.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start so a changed setting applies to the next session.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Skips a second bind while one is in flight or already done.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            // The bind intent carries the START action and player type 3.
            Intent intent = new Intent(
                    "com.mivorio.dev130378.app326599.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev130378.app326599.extra.PLAYER_TYPE",
                    3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for any interesting broadcast messages.
        if (audioServiceReceiver == null) {
            // Listens for the five AudioService broadcasts handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        // Ringtone results are registered on their own.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The manager's five results: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI is updated right away if the service is already connected; otherwise
        // onServiceConnected does it.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart in reverse: saves the playlist, cancels background work, unbinds, unregisters
     * and resets view state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skips the save while the manager is still saving or expanding.
        if (playlistExpandable && !Radio52888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling stops the loop early, because it checks isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A pending bind is also undone, because bindService registered the connection.
        if (serviceBound || serviceBindPending) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        // Each receiver is nulled so onStart registers a fresh one.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The time is left visible rather than caught mid-blink.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Stops the progress ticker that was posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshInProgress.
        hideRefreshSpinner();
    }

    /**
     * Brings the title, time and buttons in line with the service, but only while the service is
     * playing this playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view is not cached, which is why callers null
                // trackTitleView to force a refresh.
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                // A position of -1 means none is known and shows "0:00".
                int currentPosition = audioService.getPosition();
                setTimeText(currentPosition != -1 ? TimeFormatter
                        .format(currentPosition) : "0:00");
                // The callback is removed before posting so repeated calls keep a single
                // one-second ticker running.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater,
                            1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // With no current track the buttons still follow isPlaying.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Formats a track for sharing as "title (album, artist, year)", leaving out empty parts and
     * adding a shareable URI, then wraps the result in listening_to. Example: title "Intro", album
     * "Live", artist "Band", no year gives listening_to("Intro (Live, Band)").
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            // Without a title the detail parentheses are skipped.
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null
                        && album.length() > 0;
                boolean hasArtist = artist != null
                        && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one detail is present; with only a
                // title the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += (", " + artist);
                        }
                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += (", " + year);
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // A shareable URI is appended after a space.
                if (audioItem.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // With no title, the URI alone is used. A null item, or one with no title and no
                // URI, yields empty text.
                String url = audioItem.uri;
                // Only a non-empty URI is used.
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // Empty text is returned as is, so callers can supply their own fallback.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Routes control taps: play, pause and stop always go to the service; previous and next go to
     * the service only when it is playing this playlist, and otherwise just move the selection
     * locally.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            int id = v.getId();
            // Views that are not recognised do nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service first, so the index below
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is the playlist's current one, which elsewhere is treated as -1
                    // when no track is current; with no playlist, 0 is sent.
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE",
                            3);
                    startService(intent);
                    final String eventName = getAnalyticsEventName();
                    final String screenName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous goes to the service only when it owns this playlist.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Otherwise only the activity's selection moves, and the rows are redrawn.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // MANUAL is passed as the advance mode for a user-driven next.
                        playlist.next(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored mode, not from the playlist field.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF.
                RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
                // step.
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button constant; the
     * cancel listener covers back-press and outside taps.
     */
    private void showConfirmDialog(final String text,
                                   final DialogInterface.OnClickListener positiveAndNegativeListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // The dialog is shown at once and not kept.
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, positiveAndNegativeListener)
                .setNegativeButton(android.R.string.cancel, positiveAndNegativeListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Intent extra keys; AUTO_PLAY_TRACK holds the index to start on launch.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Created in onCreate; the adapter is attached later by refreshTrackList.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;

    /**
     * Order of sources: the stored PLAYLIST_MODE preference, then the activity's playlist, then
     * the service, then SEQUENTIAL.
     */
    private ShuffleMode getPlaylistMode() {
        // The shared preference file from getPrefs is read.
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // A stored name that ShuffleMode does not define makes valueOf throw.
        ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        // Only an absent preference falls back to the live objects.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, and then starts an
     * auto-play or play-first request if the service is idle or paused on some other playlist.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap in the playlist.
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio52888);
            trackList.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // An activity-private preference file, separate from getPrefs.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The row saved by savePlaybackPosition, or 0.
            int positionIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(positionIndex);
            }
        }
        // Auto-play needs both a playlist and a service; without a service the request stays set
        // for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                // Auto-play does not interrupt playback, or a pause, that belongs to this same
                // playlist.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared whether or not playback started, so the request runs at most once.
                autoPlayTrack = -1;
            } else if (pendingPlayFirst) {
                boolean isSamePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With no request pending nothing else is done.
                return;
            }
            // Reached only after an auto-play or play-first attempt.
            pendingPlayFirst = false;
        }
    }

    /**
     * When set, and no autoPlayTrack is waiting, the first track plays once the service and list
     * are ready; it is cleared after use.
     */
    private boolean pendingPlayFirst;

    // Whether a kept download's file is still present in the cache.
    private boolean isCachedFileAvailable(String fileName) {
        // An unbound cache service, or a null or empty name, gives false; otherwise the name is
        // joined through getFilePath and the file's existence is checked.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Walks the playlist off the UI thread and corrects each cached item's flag and state against
     * disk and playback; the result says whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it.
         */
        Radio52888 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            // Becomes true whenever a flag or state is rewritten.
            boolean updated = false;
            // Nothing can be reconciled without both a playlist and a cache service.
            if (activity.playlist != null
                    && activity.cacheService != null) {
                // Storage availability decides whether downloads may be kept; being online decides
                // whether queued downloads are started.
                boolean isPermanent = NetworkState.isStorageAvailable();
                boolean allowDownloadQueued = NetworkState
                        .isOnline();

                // With a bound audio service, playback states are reconciled as well.
                if (activity.audioService != null) {
                    // The current item only counts when the service is on this playlist.
                    boolean isCurrentPlaylist = activity.playlist
                            .isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used when the service plays something else, so isSameAs
                    // matches no item.
                    AudioItem currentAudioItem = isCurrentPlaylist ? activity.audioService
                            .getCurrentItem() : AudioItem
                            .empty();
                    int trackCount = activity.playlist.size();
                    // Checking isCancelled each pass lets onStop end the walk early.
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem audioItem = activity.playlist
                                .getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem
                                    .isSameAs(currentAudioItem);

                            // Only downloaded URIs have cache items to correct.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);

                                // Resolve any differences between the item's cache state and the actual state.
                                if (cacheItem.pinned) {
                                    // A kept download stays kept only if storage is available and
                                    // the file still exists.
                                    if (!(isPermanent
                                            && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                        // The file no longer exists or may not be kept. Clear the flag.
                                        activity.cacheService.setFlag(uri,
                                                false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // An unkept download becomes kept when its file is available,
                                    // and otherwise drops back to NONE.
                                    if (isPermanent
                                            && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setFlag(uri,
                                                true);
                                    } else {
                                        activity.cacheService.setItemStatus(
                                                uri, CacheState.NONE);
                                    }
                                    // Either branch changed the item, so the rows need redrawing.
                                    updated = true;
                                }
                                // The state is read from the item fetched above.
                                CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when online, and never for live
                                // streams.
                                if (allowDownloadQueued
                                        && (cacheState == CacheState.QUEUED)) {
                                    // Request queued tracks that aren't live streams now.
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }

                                } else if ((cacheState == CacheState.PLAYING)
                                        || (cacheState == CacheState.STREAMING)) {
                                    // If we are no longer playing this track, set the state to stopped.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        // A playing or streaming state left on a track that is no
                                        // longer current becomes STOPPED.
                                        activity.cacheService.setItemStatus(uri,
                                                CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // If we are currently playing a track, make sure the item status is valid.
                            if (isCurrentPlaylist && isCurrentItem) {
                                // The current track's state follows the service: streaming,
                                // playing or paused. This runs even for URIs that are not
                                // downloaded.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService
                                        .isPaused()) {
                                    // A paused service marks the current track PAUSED.
                                    activity.cacheService.setItemStatus(uri,
                                            CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the kept and downloaded flags are corrected.
                    int trackCount = activity.playlist.size();
                    for (int index = 0; index < trackCount && !isCancelled(); ++index) {
                        AudioItem currentAudioItem = activity.playlist
                                .getItem(index);
                        if (currentAudioItem != null) {
                            String uri = currentAudioItem.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(uri);
                                // Kept items with their file present are left alone.
                                if (cacheItem.pinned) {
                                    if (isPermanent
                                            && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        // continue skips the updated flag for items left alone.
                                        continue;
                                    }
                                    // A kept item without its file, or without available storage,
                                    // loses its kept flag.
                                    activity.cacheService.setFlag(uri, false);

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // Same rule as with the service bound: keep if the file is
                                    // available, otherwise reset to NONE.
                                    if (isPermanent
                                            && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheState.NONE);
                                    }
                                } else {
                                    // Other states are left for a pass with the service bound.
                                    continue;
                                }
                                // Reached only when something changed.
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null
                    && activity.cacheService == null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // Boxed, because the task is untyped and onPostExecute casts it back.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(final Object result) {
            // The list is redrawn only for a run that was not cancelled and changed something.
            Boolean updated = (Boolean) result;
            // Refresh the list if any item's status was revised.
            if (!isCancelled() && updated) {
                // The activity may have lost its list or adapter, so both are checked.
                if (activity.trackList != null) {
                    final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Picks the control color, from the toolbar theme's text color when the swatch is -1 or from
     * the swatch otherwise, and applies it to the play, pause and stop icons and to the title and
     * time text.
     */
    private void applyToolbarTheme(int toolbarSwatch) {
        // -1 means no swatch; if the theme attribute does not resolve either, controlColor keeps
        // its previous value.
        if (toolbarSwatch == -1) {
            // 0 means the toolbar_theme attribute is not set in this theme.
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(Radio52888.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarSwatch = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(Radio52888.this, toolbarThemeId));
                controlColor = toolbarSwatch;
            }
        } else {
            controlColor = toolbarSwatch;
        }
        // The tint starts as the control color and is replaced by the themed accent color when a
        // toolbar theme exists.
        controlTintColor = controlColor;
        int themeId = ThemeUtils.resolveThemeAttr(Radio52888.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlTintColor = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(Radio52888.this, themeId), controlColor);
        }
        // SRC_IN tints the icon shape with a solid color.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Also records the text in statusText, even if the view is missing, so it can be saved and
     * compared later.
     */
    private void setTrackTitleText(String text) {
        // statusText is kept in step with every title change made through this method.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Caches the time view on first use; the blinker and the ticker use the same field.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private int controlColor = 0xDFFFFFFF;
    private int controlTintColor = 0xDFFFFFFF;
    /**
     * True when a spinner was requested before the refresh menu item existed.
     */
    private boolean refreshInProgress;
    /**
     * Null when the refresh action is hidden or the menu has not been built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    /**
     * Set while the instance is retained and cleared in onPause.
     */
    private boolean retainedForConfigChange;

    /**
     * Shows pause only when playing is requested and the service is on this playlist; in every
     * other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: a Playing broadcast while the service holds another list still shows play here.
        final boolean isCurrentActivity = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentActivity) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentActivity) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it
     * afterwards, then shows the spinner until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylistFromResources() {
        // Uses the application context, since the manager service runs independently of this
        // activity.
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio52888_PlaylistManager.class);

        // The expander uses the same path and settings as the inline build in onCreate.
        PlaylistExpander playlistExpander = new PlaylistExpander(this);
        playlistExpander.path = "Radio52888/radio_playlist_326599_130378_52888";
        playlistExpander.expandMode = ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = RepeatMode.OFF;

        // The class name is used as the playlist's id.
        playlistExpander.ownerClassName = this.getClass().getName();

        // The built playlist is handed to the manager through its static field before the service
        // starts.
        Radio52888_PlaylistManager.setLastPlaylist(playlistExpander.build());
        // Array resource ids are passed so the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio52888_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio52888_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio52888_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio52888_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
                "Radio52888_playlist.json");

        // Saving after expanding is why the expanded branch of the receiver does not save.
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Returns at once; the result arrives as a broadcast.
        startService(intent);

        // The spinner is deferred until the menu exists if it has not been built yet.
        showRefreshSpinner();
    }

    /**
     * Stores the current playlist in the manager's static field, then starts a SAVE to the shared
     * JSON file; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.action.SAVE", null, this,
                Radio52888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
                "Radio52888_playlist.json");
        // Must come before startService, because the manager reads this field.
        Radio52888_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state and the current index in the
     * activity-private preferences.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // The first completely visible row is used so a restored list does not open on a
            // partly hidden row.
            int position = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // An empty or unlaid list saves row 0.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefEditor = preferences.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);
                    // Player state and current index are written only when a playlist exists.
                    if (playlist != null) {
                        prefEditor.putString("playerState",
                                playlist.playerState.name());
                        prefEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, which matters since onPause calls this.
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * A named shared file holding the PLAYLIST_MODE and REPEAT_MODE entries.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev130378.app326599.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Blink callback for a paused player; BlinkTimer calls it repeatedly and each call flips the
     * time view's visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // Does nothing until the time view is cached.
                    if (timeCurrentView != null) {
                        timeCurrentView
                                .setVisibility(blinkVisible ? View.VISIBLE
                                        : View.INVISIBLE);
                        // Alternates so each tick shows or hides the time.
                        blinkVisible = !blinkVisible;
                    }
                }
            });
    /**
     * Launch request from the intent; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper, which
     * is the main thread for an activity.
     */
    private final Handler handler = new Handler();

    /**
     * Reuses one Toast so a quick series of mode toggles replaces its text instead of queuing more
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Created empty on first use and then only updated.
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
     * Shared by showToast.
     */
    private Toast toast = null;

    /**
     * Treated as present when the TelephonyManager is unavailable; otherwise present unless the
     * phone type is NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a phone radio.
        if (mgr != null) {
            hasTelephony = mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Display rotation read in onCreate; -1 until a display is available.
     */
    private int rotation = -1;
    /**
     * Starts false, so the first blink tick hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * One-second progress ticker: it shows the service position and reposts itself while the
     * service keeps playing, on the seek bar if one exists and otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops silently once the service reference is gone.
            if (audioService != null) {
                // With a seek bar the slider moves too; without one only the text changes.
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // A position of -1 shows "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // The ticker ends by itself once playback stops, since it reposts only while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1000L);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Reposted on the time view, which onStop clears callbacks from.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater,
                                1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows the progress action view on the refresh item if it exists; otherwise it records the
     * request so onCreateOptionsMenu can show it.
     */
    private void showRefreshSpinner() {
        boolean pending;
        // A ready menu item gets the progress view at once, so nothing stays pending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            // Without the menu item, the request waits in refreshInProgress.
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Restores the normal refresh icon and drops any deferred request.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Clears the fetch references at once, then, on the handler, closes the progress dialog and
     * fills the info fields for id 2 from the stream details and the item.
     */
    private void showTrackInfoDialog(final AudioItem audioItem,
                                     final ShoutcastInfo shoutcastInfo) {
        // Cleared right away so a cancel arriving before the posted work cannot act on a finished
        // task.
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            // The dialog work is posted, since this runs from task callbacks.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    String shoutcastInfoString;
                    // Info counts as present when it is non-null and not the same object that
                    // ShoutcastInfo.empty() returns.
                    if (shoutcastInfo != null
                            && shoutcastInfo != ShoutcastInfo
                            .empty()) {
                        // Lines are joined with the platform line separator.
                        String separator = System
                                .getProperty("line.separator");

                        // Build the status text.
                        trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? audioItem.title
                                + separator
                                + separator
                                + shoutcastInfo.getStreamTitle()
                                : audioItem.title;
                        // The first line reads online for a non-zero status and offline for zero,
                        // followed by lines for current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcastInfoString = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + separator
                                + getString(
                                R.string.metadata_current_listeners,
                                shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners)
                                + separator
                                + getString(
                                R.string.metadata_peak_listeners,
                                shoutcastInfo.peakListeners)
                                + separator
                                + getString(
                                R.string.metadata_max_listeners,
                                shoutcastInfo.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate,
                                shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfoString = "";
                    }
                    // Empty without stream details, which hides that section in onPrepareDialog.
                    trackInfoShoutcast = shoutcastInfoString;

                    // Reset the AudioItem fields we might ordinarily fill in.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the playlist item.
                    trackInfoDescription = audioItem.description;

                    // Display the track info.
                    trackInfoScrollY = 0;
                    // Marked as showing before showDialog so a save during display keeps it.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * A null URL gives false, so it is treated like a known bad URL and gets empty details without
     * a fetch.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }
}
