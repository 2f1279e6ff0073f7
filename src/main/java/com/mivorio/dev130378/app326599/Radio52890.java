/*
 * Runs the screen for one radio playlist: it lists the playlist's tracks in a RecyclerView, binds
 * to AudioService for playback, and drives play, pause, stop, shuffle, repeat, share, track-info,
 * download and ringtone actions from buttons, menus and list rows. The playlist is either built
 * from resource arrays in onCreate or obtained from Radio52890_PlaylistManager, which this class
 * starts with LOAD, EXPAND and SAVE intents and hears back from through PlaylistManagerReceiver.
 * Service state flows back through AudioServiceReceiver and the one-second progressUpdater, and
 * both update the title, time, seek bar and play/pause buttons. Binding and receiver registration
 * happen mainly in onStart and are undone in onStop, so service-driven UI updates arrive only
 * between those two calls. The playlist field is shared with the service: several paths replace it
 * and then hand it back with setPlaylist and playerType 3.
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
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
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

import com.mivorio.dev130378.app326599.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev130378.app326599.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself is the click listener of the play, pause and stop buttons, and
 * setupRecyclerView passes it to PlaylistAdapter as both item-click and context-menu listener, so
 * row taps arrive at onItemClick and row menus at onCreateTrackContextMenu.
 */
public class Radio52890 extends MivorioActivity
        implements View.OnClickListener, ItemClickListener, ContextMenuListener {

    /**
     * Handles the audio service's local broadcasts. It is registered in onStart and unregistered
     * in onStop, so it only receives while the activity is started, and as an inner class it reads
     * and writes the activity's fields directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is bound and on this activity's
            // playlist, so playback of another playlist never touches this screen's title, time or
            // buttons; this also means nothing here runs before onServiceConnected sets
            // audioService.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
                // State changed
                String stateStr = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);

                // The STATE extra must carry the exact name of a PlaybackState constant; valueOf
                // throws for a null or unknown name, and there is no catch around it.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A pause leaves the time text at its last value and starts refreshBlink,
                    // whose runnable toggles the time view between visible and invisible on each
                    // tick.
                    case Paused:
                        // Paused
                        updatePlayerControls(false);
                        if (refreshBlink != null) {
                            refreshBlink.start();
                        }

                        break;

                    // Playing refreshes title and time and restarts the one-second progress loop
                    // through updatePlaybackUi, then stops the blinker and forces the time
                    // visible, because the blinker may have stopped with the text hidden.
                    case Playing:
                        // Playing
                        updatePlaybackUi();
                        updatePlayerControls(true);
                        if (refreshBlink != null && timeCurrentView != null) {
                            refreshBlink.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Preparing means a new track is loading: the title is taken from the service
                    // right away, the pause button is shown as if playing, and the seek bar and
                    // time are reset to zero so the previous track's position doesn't linger.
                    case Preparing:
                        // Preparing to play
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayerControls(true);
                        if (refreshBlink != null && timeCurrentView != null) {
                            refreshBlink.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Stopped resets the position display to zero and shows the play button. The
                    // seek bar is looked up again because onStop clears the cached reference;
                    // findViewById may still return null, which the next check tolerates.
                    case Stopped:
                        // Stopped
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayerControls(false);
                        if (refreshBlink != null && timeCurrentView != null) {
                            refreshBlink.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // After a stop the title is blanked, except when it already shows the
                        // no_track string, which is kept; statusText mirrors what setTrackTitle
                        // last wrote, so it stands for the visible title.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Every state change rebinds the whole list so each row can show the new playback
                // state of its track; recyclerView is set in onCreate, which dereferences it
                // there, so it is non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed
                if (seekBar != null) {
                    // Seek bar position
                    int seekPosMsecs = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    // The SEEK_POSITION extra is in milliseconds with a default of 0; it goes
                    // straight into the seek bar and, formatted by TimeFormatter, into the time
                    // text. Without a cached seek bar only the text is updated.
                    seekBar.setProgress(seekPosMsecs);
                    setTimeText(TimeFormatter.format(seekPosMsecs));
                }
                else {
                    // Just update the displayed time
                    int seekPosMsecs = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosMsecs));
                }
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text changed
                String text = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. Otherwise, if the service is
                // stopped and the title isn't no_track, an empty string is shown instead, keeping
                // the blank title the Stopped case set; a text broadcast arriving after Stop
                // therefore doesn't bring the old track name back.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changed
            }
            else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                // Error
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            // playNow is computed before the playlist field is replaced: it is true when the
            // service has no playlist or is on the old one, and only then is the new playlist
            // forced onto the service below. A service on some other playlist is left alone.
            if ("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist loaded
                boolean playNow = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The loaded playlist's own modes are overwritten: repeat starts as OFF, and
                // shuffle comes from getPlaybackOrder, which prefers the PLAYLIST_MODE preference,
                // then the still-current old playlist's mode, then the service's, then SEQUENTIAL.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaybackOrder();

                // Update our playlist field
                Playlist newPlaylist = Radio52890_PlaylistManager.getCurrentPlaylist();
                // If the manager has no current playlist, this broadcast changes nothing.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Update the service's Playlist
                    syncServicePlaylist(playlist);

                    // Show playlist
                    setupRecyclerView();

                    // Save playlist
                    savePlaylistFile();

                    // syncServicePlaylist returns early when the service's playlist isn't
                    // isSamePlaylist with the new one; when playNow is true the new playlist is
                    // set on the service here anyway, with playerType 3.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The UI refresh only has an effect when the service is on this playlist,
                    // which updatePlaybackUi checks itself.
                    updatePlaybackUi();

                    // Start blinking if paused
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A service already paused on this playlist gets the blinking time
                        // display, matching what a Paused broadcast does.
                        if (refreshBlink != null) {
                            refreshBlink.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Saved file is missing, couldn't be opened, or had invalid contents
                refreshPlaylist();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist expanded
                boolean playNow = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Handled like PLAYLIST_LOADED, except that savePlaylistFile isn't called here
                // (the EXPAND intent built in refreshPlaylist carries SAVE_AFTER_EXPANDING true)
                // and the refresh spinner is hidden afterwards.
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaybackOrder();

                // Update our playlist field
                Playlist newPlaylist = Radio52890_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // Update the service's Playlist
                    syncServicePlaylist(playlist);

                    // Show playlist
                    setupRecyclerView();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist arrived, so the spinner shown by refreshPlaylist
                // is removed once expansion has finished.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saved
            }
            else if ("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error
                String statusStr = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra names a PlaylistStatus constant for the failed step. Only
                    // ERROR_EXPANDING changes the UI, by removing the refresh spinner; load and
                    // save errors take no action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the cached
     * files and the audio service's current track.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, since doInBackground dereferences it before any other
         * check.
         */
        Radio52890 activity;

        @Override
        protected final Object doInBackground(Object array[]) {
            // Set whenever a cache flag or state is written, and returned so onPostExecute knows
            // whether the list needs rebinding.
            boolean anyChanged = false;

            if (activity.playlist != null  && activity.audioCacheService != null) {
                // Both inputs are read once per run. isWifi holds
                // NetworkState.isStorageAvailable() and gates every file-existence check below;
                // queuedDownloadsAllowed holds NetworkState.isOnline() and gates reissuing queued
                // downloads.
                boolean isWifi = NetworkState.isStorageAvailable();
                boolean queuedDownloadsAllowed = NetworkState.isOnline();

                if (activity.audioService != null) {
                    // The service's current item is used only when the service is on this
                    // playlist; otherwise AudioItem.empty() is compared, and every branch that
                    // reads trackIsCurrent also requires playingThisPlaylist.
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so onStop's cancel(true) ends the
                    // loop between tracks; null items are skipped.
                    for (int c = 0; c < trackCount && !isCancelled(); c++) {
                        AudioItem item = activity.playlist.getItem(c);
                        if (item != null) {
                            String fromUri = item.uri;

                            boolean trackIsCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                                // A file counts as available only when all five conditions hold.
                                // For example, a pinned item with a non-empty path whose file is
                                // gone gets setFlag(uri, false), while its cache state is left as
                                // it was.
                                if (cacheItem.pinned) {
                                    // Item is lazy-deleted: clear the flag when its cached
                                    // file is no longer available.
                                    boolean fileAvailable =
                                            isWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() >  0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (!fileAvailable) {
                                        activity.audioCacheService.setFlag(fromUri, false);
                                        anyChanged = true;
                                    }
                                }
                                else {
                                    // An unpinned DOWNLOADED item is flagged with setFlag(true)
                                    // when its file exists and reset to NONE otherwise; either way
                                    // anyChanged is set, so any DOWNLOADED item makes the run end
                                    // with a list refresh.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable =
                                                isWifi &&
                                                activity.audioCacheService != null &&
                                                cacheItem.filePath != null &&
                                                cacheItem.filePath.length() >  0 &&
                                                new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                        if (fileAvailable) {
                                            activity.audioCacheService.setFlag(fromUri, true);
                                        }
                                        else {
                                            // Cached file was removed
                                            activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                        }

                                        anyChanged = true;
                                    }
                                }

                                // state is read from the CacheItem fetched at the top of this
                                // pass, before this pass's setFlag or setItemStatus calls.
                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED item is sent to downloadFile again only when online and
                                // only if it is downloadable and not a live stream; reissuing
                                // doesn't set anyChanged.
                                if (queuedDownloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        // Reissue the download of the queued item
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // This track can't be playing or streaming if another
                                    // track or playlist is current.
                                    if (!playingThisPlaylist || !trackIsCurrent) {
                                        // For example, if track 2 is still marked PLAYING but the
                                        // service has moved on to track 3, track 2 becomes STOPPED
                                        // here and track 3 is marked by the block below.
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }

                            // The current track's state comes from the service: STREAMING when
                            // playing with the streaming player, PLAYING otherwise, PAUSED when
                            // paused; a stopped service leaves it as it was. This block runs for
                            // the current track whether or not it is downloaded.
                            if (playingThisPlaylist && trackIsCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            // Currently running, and using streaming player
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        }
                                        anyChanged = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                        anyChanged = true;
                                    }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file-availability checks run; queued
                    // downloads and playing states are not reconciled.
                    int trackCount = activity.playlist.size();
                    for (int t = 0; t < trackCount && !isCancelled(); t++) {
                        AudioItem item = activity.playlist.getItem(t);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.uri;
                        if (activity.audioCacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);

                            if (cacheItem.pinned) {
                                // Item is lazy-deleted: clear the flag when its cached
                                // file is no longer available.
                                boolean fileAvailable =
                                        isWifi &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filePath != null &&
                                        cacheItem.filePath.length() >  0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                if (!fileAvailable) {
                                    activity.audioCacheService.setFlag(fromUri, false);
                                    anyChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable =
                                            isWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.filePath != null &&
                                            cacheItem.filePath.length() >  0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();

                                    if (fileAvailable) {
                                        activity.audioCacheService.setFlag(fromUri, true);
                                    }
                                    else {
                                        // Cached file was removed
                                        activity.audioCacheService.setItemStatus(fromUri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is the task's only result; AsyncTask hands it to onPostExecute on the
            // main thread.
            return new Boolean(anyChanged);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // The result is true only when doInBackground wrote some flag or state; then, unless
            // cancelled, the adapter is told to rebind every row.
            Boolean enableMenu = (Boolean)obj;

            if (!isCancelled()) {
                if (enableMenu.booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // Layout dependent member variables
    protected RecyclerView recyclerView;
    /**
     * Row position is saved from and restored into this manager through the listIndex preference.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a playlist that Radio52890_PlaylistManager has to
     * expand; it chooses between loading through the manager and building the playlist directly,
     * and decides whether onStop saves and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * -1 means not set by a subclass. onCreate replaces it with ResourceNames.getAppNameResId, and it
     * is later passed to ResourceNames.getName.
     */
    int themeColor = -1;
    /**
     * Last text passed to setTrackTitle, kept so title decisions can compare it with no_track and
     * so it survives recreation under the StatusText key.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The activity's playlist. onCreate may build it directly; onServiceConnected may replace it
     * with the service's instance and PlaylistManagerReceiver with the manager's; it is null until
     * one of them sets it.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound is set once onServiceConnected runs, serviceBindRequested as soon as
     * bindService is called, so onStart doesn't bind again while a bind is pending; onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Set from PodcastPreferences.getPlayerType in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private boolean cacheBound;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none; it is played
     * once, by onServiceConnected or setupRecyclerView, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, row 0 is played as soon as both the service and the playlist are available;
     * onCreate sets it false.
     */
    private boolean playFirstOnConnect;

    /**
     * Held only while the refresh item stays in the menu; showRefreshAction swaps its action view
     * for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
     * show the spinner once the menu is built; it is saved across recreation.
     */
    private boolean progressPending;

    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    private android.widget.Toast toast = null;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row waiting on a permission step; -1
     * means nothing is pending, and a finish, refusal or cancel resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // Context menu options
    private boolean ringtoneMenuEnabled = false;
    /**
     * Only share starts enabled, so row context menus offer track info and share unless these
     * flags change; onContextItemSelected checks the same flags again before acting.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    // Action bar share button
    private boolean showShareAction = true;

    /**
     * State of the track-info dialog (id 2): the text fields are filled before showDialog(2),
     * copied into the view by onPrepareDialog, and saved and restored across recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, read in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Row whose info is being fetched while the waiting dialog (id 3) is up; null when no fetch is
     * pending, and saved across recreation so the fetch can restart.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, cancelled from the waiting dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    private int toolbarColor;
    /**
     * Color applied to the control icons and texts; applyToolbarColors replaces it.
     */
    private int toolbarColorPrimary = -536870913;
    private int toolbarColorSecondary = -536870913;

    private CacheSyncTask cacheTask;

    private PendingTask cacheService;

    /**
     * URL of the last stream whose metadata request failed with code -1 or -3, saved under the
     * LastBad7Html key. volatile makes a write from the metadata callback visible to whichever
     * thread reads it next.
     */
    volatile String lastBadUrl;

    private static ThemeHelper parentHelper = new ThemeHelper();

    /**
     * Phase of the time blink: each tick shows the time when true and hides it when false, then
     * flips it, so starting from false the first tick hides the text.
     */
    private boolean blinkToggle = false;
    private BlinkTimer refreshBlink = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkToggle ? View.VISIBLE : View.INVISIBLE);
                    blinkToggle = !blinkToggle;
                }
            }
        });

    /**
     * Reads the service position and reposts itself after 1000 ms for as long as the service
     * reports isPlaying, so the loop ends by itself on pause or stop. It posts on the seek bar
     * when one is cached, otherwise on timeCurrentView; updatePlaybackUi and onStop remove it
     * through timeCurrentView.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int seekPosMsecs = audioService.getPosition();
                        // -1 is treated as no position: the seek bar receives -1 and the time
                        // shows 0:00.
                        if (seekPosMsecs != -1) {
                            seekBar.setProgress(seekPosMsecs);
                            setTimeText(TimeFormatter.format(seekPosMsecs));
                        }
                        else {
                            seekBar.setProgress(seekPosMsecs);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()){
                            // Repeat task after 1 second
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else {
                        int seekPosMsecs = audioService.getPosition();
                        if (seekPosMsecs != -1) {
                            setTimeText(TimeFormatter.format(seekPosMsecs));
                        }
                        else {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying()){
                            // Repeat task after 1 second
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Created while the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the info-fetch failure paths use it to touch dialogs from callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Bound in onStart and, when not yet bound, by playTrack. On connect it takes the service from
     * the binder, refreshes the UI, reconciles the two playlists and then honors a pending
     * autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder aServiceBinder = (ServiceBinder)iBinder;

                // If the binder's reference yields null, the null checks below skip the playlist
                // work and isPlayingThisPlaylist stays false.
                audioService = (AudioService)(aServiceBinder.serviceRef.get());
                serviceBound = true;

                // Update our UI
                updatePlaybackUi();

                if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (refreshBlink != null) {
                        refreshBlink.start();
                    }
                }

                // When the service holds a non-empty playlist that isSamePlaylist as ours, the
                // activity adopts the service's instance, so both share one object with its
                // current index and state, and the adapter is pointed at it; a non-empty playlist
                // of a different kind on the service is left in place.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Update activity's playlist
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            // Refresh the list of playlist items
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        // Service's playlist is missing or empty: give it ours.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }

                    // Playlist set on service, now honor the intent's command
                    // to play a track
                    if (autoPlayTrack >= 0) {
                        // autoPlayTrack takes priority over playFirstOnConnect, and both are
                        // cleared after one play so a later rebind in onStart doesn't replay the
                        // track.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstOnConnect = false;
                    }
                    else if (playFirstOnConnect) {
                        playTrack(0);
                        playFirstOnConnect = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared: audioService keeps the old reference and
                // serviceBindRequested stays set, so onStart won't bind again until onStop clears
                // it.
                serviceBound = false;
            }
        };

    /**
     * Mirrors audioServiceConnection for the cache service; after connecting, the service receives
     * the two .dat file names through selectFile and preloadFile.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                ServiceBinder aServiceBinder = (ServiceBinder)iBinder;

                audioCacheService = (AudioCacheService)(aServiceBinder.serviceRef.get());
                cacheBound = true;

                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.preloadFile("Radio52890_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheService = null;
            }
        };

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /*
    *
    * Private methods
    *
    */

    private static String getEventName() {
        // Lower-casing the literal gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * statusText is written even when the view can't be found, so later checks and
     * onSaveInstanceState still see the intended title. The view is looked up lazily because
     * onStop and playTrack clear the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)(findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view; this cached view is also the one
     * progressUpdater, refreshBlink and onStop act on.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)(findViewById(R.id.time_current));
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the current playlist and, once both the playlist and the service exist, may start the
     * pending autoplay. It returns at once if there is no RecyclerView.
     */
    private void setupRecyclerView() {

        if (recyclerView == null) {
            return;
        }

        // Get adapter
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as all three listeners; later
            // calls keep the adapter and swap in the new playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio52890));
        }
        else {
            // Adapter exists
            PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // Scrolls back to the first fully visible row saved by savePlaybackState, or row 0 when
        // nothing was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay only starts when it won't interrupt other playback: the service must be
        // stopped, or paused on a different playlist. For example, with the service paused on this
        // same playlist, autoPlayTrack 3 is discarded and the paused track stays. Once checked,
        // the pending values are cleared whether or not playback started.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstOnConnect) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // App-level preferences file opened by name, separate from the activity-private
        // getPreferences file that holds listIndex, playerState and currentTrack.
        return (SharedPreferences)(this.getSharedPreferences(
            "com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE));
    }

    /**
     * Resolves the shuffle order by priority: saved PLAYLIST_MODE, else the activity playlist's
     * mode, else the service's, else SEQUENTIAL. With nothing saved and neither playlist nor
     * service present the result is SEQUENTIAL; a saved SHUFFLE wins over a playlist set to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getAppPreferences();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A saved value has to be a ShuffleMode constant name, as setPlaybackOrder writes it with
        // order.name(); valueOf throws for any other string.
        if (savedOrder != null) {
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        }

        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            }
            else if (audioService != null) {
                order = audioService.getShuffleMode();
            }
            else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Applies the order to both the activity playlist and the service's playlist, which may be one
     * object after onServiceConnected, then persists it for getPlaybackOrder and later playlist
     * builds. The toast appears only for a non-empty message, so the menu items, which pass null,
     * change the mode silently.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", order.name());
                // commit stores the change before returning, so the next getPlaybackOrder call
                // already reads the new value.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the activity playlist, then is
     * saved under REPEAT_MODE; the repeat button in onClick cycles through the three modes with
     * this method.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the new playlist to the service, keeping the service's current track
    // and player state when it is playing the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            // A service without a playlist simply receives the new one; index and state copying
            // run only when an old service playlist exists.
            if (oldServicePlaylist != null) {
                Playlist.prepare();
                // At both call sites the playlist field already refers to newPlaylist, so this
                // compares the service's playlist with the new one; when isEqualTo holds the index
                // search is skipped and only the player state is copied.
                if (!oldServicePlaylist.isEqualTo(playlist)) {
                    // A service on a different playlist keeps it: the method returns before
                    // setPlaylist.
                    if (!oldServicePlaylist.isSamePlaylist(newPlaylist)) {
                        // Service is on a different playlist
                        return;
                    }

                    // Get current service track so we can use its index to sync playlist track
                    int oldServiceTrack = oldServicePlaylist.getCurrentIndex();
                    // The old index is trusted only when it still points at the service's current
                    // item; otherwise that item is searched in the new playlist, first with
                    // indexOf, then by URI. If the old index is -1 and the track sits at index 2
                    // of the new list, the new current index becomes 2; if neither search finds
                    // it, -1 fails isValidIndex and the index is left as built.
                    if (oldServiceTrack == -1 || !AudioItem.areSame(
                            oldServicePlaylist.getItem(oldServiceTrack), audioService.getCurrentItem())) {
                        // Look for the service's track in the new playlist
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            oldServiceTrack = newPlaylist.indexOf(trackItem);
                            if (oldServiceTrack == -1) {
                                // See if it can be found by source URI instead
                                oldServiceTrack = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            oldServiceTrack = -1;
                        }
                    }

                    // Update playlist's current track.
                    if (newPlaylist.isValidIndex(oldServiceTrack)) {
                        newPlaylist.setCurrentIndex(oldServiceTrack);
                    }
                }

                // Update playlist's player state
                newPlaylist.playerState = audioService.getState();
            }

            // Set playlist on service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Writes the first fully visible row, and with a playlist its player state name and current
     * index, to activity-private preferences; nothing is saved without a layout manager. Called
     * from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example while the list is empty, is stored as row 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSamePlaylist as this activity's; most
     * service-driven UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
              (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSystemSettings() {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return android.provider.Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * A TelephonyManager reporting PHONE_TYPE_NONE means no telephony; if the manager can't be
     * obtained the device is treated as a phone, so ringtone options stay available.
     */
    private boolean hasTelephony() {
        int phoneType = android.telephony.TelephonyManager.PHONE_TYPE_NONE;

        android.telephony.TelephonyManager telephonyManager =
            (android.telephony.TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            return phoneType != android.telephony.TelephonyManager.PHONE_TYPE_NONE;
        }
        else {
            // Don't have extra info: assume phone
            return true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The expander is
     * built and published as the manager's current playlist before the service starts, and the
     * outcome returns to PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio52890_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52890/radio_playlist_326599_130378_52890";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        Radio52890_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource array ids, the save file name and SAVE_AFTER_EXPANDING go along as
        // extras; loadPlaylist and savePlaylistFile use the same file name.
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio52890_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio52890_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio52890_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio52890_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52890_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or marks it pending until the menu exists.
        showRefreshAction();
    }

    /**
     * Requests the saved playlist file with a maximum age in milliseconds: onRestart and onCreate
     * pass 86,400,000 (one day), while onCreate passes 0 when track info is showing or pending.
     * Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.action.LOAD", null,
            this, Radio52890_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52890_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * The activity's playlist is placed in the manager's current-playlist slot first, then the
     * SAVE intent names the same file that load and expand use. Called after a load and from
     * onStop.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.action.SAVE", null,
            this, Radio52890_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52890_playlist.json");

        Radio52890_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The playlist cursor moves first, the item is read through the adapter, and a play intent is
     * sent only when there is an item and a bound service; without a service nothing plays
     * although the cursor has moved.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)(adapter.getItem(index));
        }

        // The service receives this playlist on every call, with playerType 3 and autoplay off,
        // before the PLAY action carries the TRACK_INDEX extra.
        if (item != null && audioService != null) {
            // Ensure service has a playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent svcIntent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
            svcIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", index);

            startService(svcIntent);

            // Clearing the cached title view makes updatePlaybackUi fetch the service's
            // now-playing text again, since it sets the title only while this field is null.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind and the UI refresh waits for
            // onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(svcIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Refreshes title, time, progress loop and buttons from the service; nothing changes unless
     * isPlayingThisPlaylist holds.
     */
    private void updatePlaybackUi() {
        // Only update when the service is bound and this is the active playlist.
        boolean currentPlaylistIsThisPlaylist = isPlayingThisPlaylist();
        if (audioService != null && currentPlaylistIsThisPlaylist) {
            // Ensure current track title set
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows 0:00.
                int seekPosMsecs = audioService.getPosition();
                String durationStr = (seekPosMsecs != -1 ?
                    TimeFormatter.format(seekPosMsecs) : "0:00");
                setTimeText(durationStr);

                // Update progress
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Update after 1000 ms.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    // Removing any copy queued through this view before posting keeps repeated
                    // calls from stacking parallel one-second loops.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayerControls(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playing is true and this playlist is the service's; in
     * every other case play is visible and pause gone, so exactly one of the two shows when both
     * views exist.
     */
    private void updatePlayerControls(boolean playing) {
        boolean showPauseButton = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)(findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPauseButton) {
                // Playing: hide play.
                playButton.setVisibility(View.GONE);
            }
            else {
                // Not playing: show play.
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                // Playing: show pause
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                // Not playing: hide pause
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Remembers the request and row, then explains why the system settings screen is needed. OK
     * opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, which
     * onActivityResult handles; any other choice or a cancel clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new android.content.DialogInterface.OnClickListener() {
                @Override
                public final void onClick(android.content.DialogInterface dialog, int which) {
                    // showPermissionRationale attaches this one listener to both buttons, so which
                    // tells OK apart from Cancel.
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        android.content.Intent intent =
                            new android.content.Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(android.net.Uri.parse("package:com.mivorio.dev130378.app326599"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new android.content.DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(android.content.DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second permission step, storage access. Without WRITE_EXTERNAL_STORAGE it shows a rationale
     * when the system asks for one, or requests the permission directly, and the answer lands in
     * onRequestPermissionsResult. With the permission granted, codes 1, 2 and 3 map to ringtone,
     * notification and alarm, and the pending values are cleared.
     */
    private void setRingtoneOrRequestPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
               != android.content.pm.PackageManager.PERMISSION_GRANTED) {

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(android.content.DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                android.support.v4.app.ActivityCompat.requestPermissions(Radio52890.this,
                                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(android.content.DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                    new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            // Have permission: set ringtone
            switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtone(trackIndex, android.media.RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons; the cancel listener covers dismissal by back press or a
     * touch outside the dialog.
     */
    private void showPermissionRationale(String message, android.content.DialogInterface.OnClickListener okClickListener, android.content.DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Maps a RingtoneManager type to its display string for messages; any other type throws
     * IllegalArgumentException, so callers must pass one of the three TYPE constants.
     */
    private String getRingtoneTypeLabel(int type) {
        if (type == android.media.RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        }
        else if (type == android.media.RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        }
        else if (type == android.media.RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        }
        else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and telephony for the ringtone type only. The first failing check shows a long
     * toast and stops; otherwise SetRingtoneService receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
            // External storage state is good, will be able to save ringtone file
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index, such as a pendingTrackIndex of -1, leaves item null and
                // produces the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live stream as ringtone
                        android.widget.Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds skip the telephony check.
                    if (!hasTelephony() && type == android.media.RingtoneManager.TYPE_RINGTONE) {
                        // Can't set ringtone on a non-telephony device
                        android.widget.Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                                android.widget.Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {
                    // Item not found in playlist
                    android.widget.Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            }
            else {
                android.widget.Toast.makeText(this,
                    R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        }
        else {
            // Can't save ringtone when external storage is unavailable
            android.widget.Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when stream metadata arrives or cannot be read. It clears the fetch bookkeeping at
     * once, then on the main thread closes the waiting dialog, fills the info fields and opens the
     * info dialog.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo meta) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);

                        String shoutcast = "";

                        // meta is compared by reference with ShoutcastInfo.empty(), so only null
                        // or that exact object counts as no metadata.
                        if (meta == null || meta == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                            shoutcast = "";
                        }
                        else {
                            // Has shoutcast data
                            String newLine = System.getProperty("line.separator");

                            trackInfoTitle = meta.getStreamTitle();
                            if (trackInfoTitle.length() > 0) {
                                // The stream title goes under the item title after two line
                                // breaks: item Station with stream title Song A reads Station, a
                                // blank line, then Song A. An empty stream title leaves just the
                                // item title.
                                trackInfoTitle = item.title + newLine + newLine + trackInfoTitle;
                            }
                            else {
                                trackInfoTitle = item.title;
                            }

                            // A meta.status of 0 shows as offline, any other value as online.
                            String status = getString(meta.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                            String currentListeners = getString(R.string.metadata_current_listeners,
                                meta.currentListeners, meta.uniqueListeners);
                            String peakListeners = getString(R.string.metadata_peak_listeners,
                                meta.peakListeners);
                            String maxListeners = getString(R.string.metadata_max_listeners,
                                meta.maxListeners);
                            String bitrate = getString(R.string.metadata_bitrate,
                                meta.bitrate);

                            // Status plus the listener, peak, maximum and bitrate lines are joined
                            // with the platform line separator into the text of the shoutcast
                            // section.
                            shoutcast = status +
                                newLine + currentListeners +
                                newLine + peakListeners +
                                newLine + maxListeners +
                                newLine + bitrate;
                        }

                        // Artist, album and year are cleared, which hides those sections in
                        // onPrepareDialog.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcast;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);

                        isNewBadUrl(item.uri);
                    }
                });
        }
    }

    /**
    * Returns true if the specified URL string is not null and doesn't equal
    * the last bad URL.
    */
    private boolean isNewBadUrl(String url) {
        // For example, with lastBadUrl null any non-null url gives true; with lastBadUrl equal to
        // url it gives false, and onPrepareDialog then skips the network fetch.
        return (url != null && !url.equals(lastBadUrl));
    }

    /**
     * Title "Song" with artist "Band" gives "Song (Band)". Adding album "Disc" gives "Song (Disc,
     * Band)". A shareable URI is appended after a space. With no title, only the URI is used. The
     * result is wrapped in the listening_to string unless it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        // With only an artist and a year, the artist comes first and the year follows after a
        // comma; with only a year, the year alone sits in the parentheses.
        String nowPlaying = "";

        String title = "";

        String album = "";
        String artist = "";
        String year = "";

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                year = item.year;

                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    nowPlaying = title + " (";
                    if (haveAlbum) {
                        nowPlaying += album;
                        if (haveArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        nowPlaying += artist;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying += title;
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                // No title
                String fileOrAsset = item.uri;
                if (fileOrAsset != null && fileOrAsset.length() > 0) {
                    nowPlaying += item.uri;
                }
            }
        }

        // A null item, or one with neither title nor URI, yields an empty string, which the share
        // paths replace with the app-name text.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of a toast still on screen
            // instead of queueing another.
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * primaryColor -1 means no swatch color: the toolbar theme's text color is used when the
     * toolbar_theme attribute resolves, otherwise toolbarColorPrimary keeps its previous value.
     * The secondary color starts equal to the primary and becomes the theme's accent when the
     * theme resolves.
     */
    private void applyToolbarColors(int primaryColor) {
        if (primaryColor == -1) {
            // No custom color, check toolbar theme
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                toolbarColorPrimary =
                    ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            toolbarColorPrimary = primaryColor;
        }

        toolbarColorSecondary = toolbarColorPrimary;

        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarColorSecondary =
                ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), toolbarColorPrimary);
        }

        // Apply colors
        ImageView playImage = (ImageView)(findViewById(R.id.play));
        // SRC_IN paints the icon's opaque pixels in the color while keeping its shape.
        if (playImage != null) {
            playImage.setColorFilter(toolbarColorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)(findViewById(R.id.pause));
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)(findViewById(R.id.track_title));
        if (titleText != null) {
            titleText.setTextColor(toolbarColorPrimary);
        }

        TextView timeText = (TextView)(findViewById(R.id.time_current));
        if (timeText != null) {
            timeText.setTextColor(toolbarColorPrimary);
        }

        ImageView stopImage = (ImageView)(findViewById(R.id.stop));
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarColorPrimary, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /*
    *
    * Overridden methods
    *
    */

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52890_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls' background unchanged; the text color is applied in
        // every case, and -1 there falls back to the toolbar theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // Use swatchColor as the music controls' background color
            LinearLayout musicControls = (LinearLayout)(findViewById(R.id.music_controls));
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // Use textColor for music controls' text and button color
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Do nothing: we want to continue playing when user navigates away.
    }

    /**
     * Order matters: views and the layout manager are set up before setupRecyclerView can run, and
     * the saved bundle is read before the playlist step because showingTrackInfo and
     * trackInfoPending choose the load age.
     */
    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52890_activity_title);

        // Set up music controls
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated from radio_controls in place of the stub; setInflatedId(-1),
        // which is View.NO_ID, keeps the id of the inflated layout's root instead of replacing it.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);

            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)(findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)(findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)(findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The audio_main layout must contain this view; the next line dereferences it.
        recyclerView = (RecyclerView)(findViewById(R.id.recycler));

        // improve performance if changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            // Not set in a sub-class
            themeColor = ResourceNames.getAppNameResId(this);
        }

        boolean trackInfoPending = false;

        // A non-null bundle means recreation: dialog state, the last bad URL, the status text and
        // the spinner flags come back under the keys onSaveInstanceState writes.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)(bundle.getParcelable("GettingTrackInfo"));
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // Status text, if any
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Action bar state, progress circle visibility
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation such as a rotation doesn't
        // play the track again.
        if (intent != null && bundle == null) {
            // Collect autoPlayTrack value or -1
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // Initialize playlist.
        if (!Radio52890_PlaylistManager.isLoading(this)) {
            // With the manager idle, an expandable playlist is loaded from its saved file, and any
            // other is built straight from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52890_track_types, R.array.Radio52890_track_files);

            if (playlistExpandable) {
                // Ask the playlist manager to load the saved playlist
                refreshNeeded = true;

                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms; while track info is showing or
                // being fetched, 0 is passed instead.
                long maxAgeNeeded = !showingTrackInfo && !trackInfoPending ? 1000L * 60 * 60 * 24 : 0L;
                loadPlaylist(maxAgeNeeded);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52890/radio_playlist_326599_130378_52890";
                expander = expander.fromResources(this, R.array.Radio52890_track_files, R.array.Radio52890_track_titles, R.array.Radio52890_track_descriptions, R.array.Radio52890_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                setupRecyclerView();
            }
        }
        else {
            // With the manager already busy, expandability is recomputed only on a fresh start,
            // since recreation restored it from the bundle; a running expansion shows the spinner.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio52890_track_types, R.array.Radio52890_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio52890_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout)(findViewById(R.id.contentAdLayout));
        AdHelper.loadAd(this, adContainer);

        Display display3 = ((WindowManager)(getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
        if (display3 != null) {
            displayRotation = display3.getRotation();
        }

        // -1 makes applyToolbarColors take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when refreshNeeded is set; its reference is kept for
        // showRefreshAction, and a spinner requested before the menu existed is shown now.
        if (refreshNeeded) {
            // Cache refresh menu item so progress can show when user taps refresh
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        switch (itemId) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

            handled = true;

            break;

        // The row position is saved before the rebuild so setupRecyclerView can restore it when
        // PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            // Refresh
            savePlaybackState();
            refreshPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;

            break;

        // The shuffle items leave handled false, so the base class also receives them after the
        // order is set.
        case R.id.shuffle_mode_on:
            setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat items count as handled only when a playlist exists.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }

            break;

        // The stop action is sent even when the service is playing another playlist.
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;

            break;

        case R.id.share:
            String nowPlaying = "";

            // With a current track, the share text is the service's now-playing string wrapped in
            // listening_to, unless it equals no_track, followed by the item's shareable URI;
            // otherwise the playlist's current item is formatted by getNowPlayingText.
            if (audioService != null && audioService.hasCurrentTrack()) {
                // Share currently playing track
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && trackName.length() > 0 &&
                    !trackName.equals(getString(R.string.no_track))) {

                    nowPlaying = getString(R.string.listening_to, trackName);
                }
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Share current track
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }

            // An empty text falls back to listening_to with the app name looked up through
            // themeColor.
            if (nowPlaying.length() == 0) {
                // Append app's name.
                nowPlaying = getString(R.string.listening_to, ResourceNames.getName(this, themeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);

            handled = true;

            break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each entry encodes the action in its group (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and the row position in its item id, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackContextMenu(android.view.ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony; notification and alarm entries don't.
            if (ringtoneMenuEnabled) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateTrackContextMenu. -1 marks an item not
        // created there.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group picks the action. Groups 1 to 3 go to the storage step directly when system
        // settings can be written, otherwise to requestWriteSettingsPermission, which continues in
        // onActivityResult.
        int groupId = item.getGroupId();
        switch (groupId) {
        case 1:
            // Set as ringtone
            if (ringtoneMenuEnabled) {
                if (canWriteSystemSettings()) {
                    setRingtoneOrRequestPermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2:
            // Set as notification sound
            if (notificationMenuEnabled) {
                if (canWriteSystemSettings()) {
                    setRingtoneOrRequestPermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3:
            // Set as alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSystemSettings()) {
                    setRingtoneOrRequestPermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        // Share builds the text for the chosen row, falling back to the app name; a missing
        // playlist or item shows a toast instead of sharing.
        case 4:
            // Share
            if (shareMenuEnabled) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        String nowPlaying = getNowPlayingText(item2);
                        if (nowPlaying.length() == 0) {
                            // Append app's name.
                            nowPlaying = getString(R.string.listening_to, ResourceNames.getName(this, themeColor));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else {
                        // Item unexpectedly not found
                        int messageId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Playlist unexpectedly not available
                    int messageId = R.string.error_no_playlist;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Streams and local items take the same path: the item is parked in pendingTrackInfoItem
        // and the waiting dialog opens, whose onPrepareDialog starts the fetch.
        case 6:
            // Show Track Info
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    if (item2.type.isLiveStream()) {
                        pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                    else {
                        pendingTrackInfoItem = item2;
                        showDialog(3);
                    }
                }
            }
            break;

        case 11:
            // Download and play
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    // Fresh request codes keep each PendingIntent from matching an earlier one
                    // with an equal intent; with flags 0 a match would return the existing
                    // PendingIntent and its old extras.
                    int intentRequestCode = IdGenerator.next();

                    Playlist curPlaylist = playlist;

                    String itemTitle = item2.title;

                    // The play intent carries the row index, player type 3, the playlist id, the
                    // manager's action prefix, the title when present, and a PendingIntent that
                    // reloads Radio52890_playlist.json; it is wrapped as a service PendingIntent
                    // and given to the cache service with the download request.
                    Intent playAfterDownload = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this, AudioService.class);
                    playAfterDownload.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
                    playAfterDownload.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                    if (curPlaylist != null) {
                        playAfterDownload.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", curPlaylist.id);
                    }
                    playAfterDownload.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio52890_PlaylistManager.getActionPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playAfterDownload.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", itemTitle);
                    }

                    Intent loadPlaylistIntent = Radio52890_PlaylistManager.newLoadIntent(this, "Radio52890_playlist.json");
                    int loadRequestCode = IdGenerator.next();
                    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, loadRequestCode, loadPlaylistIntent, 0);
                    playAfterDownload.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                    // Create a new intent to play based on the track index
                    PendingIntent pendingIntent = PendingIntent.getService(this, intentRequestCode, playAfterDownload, 0);
                    if (pendingIntent != null) {
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY true and the play PendingIntent starts the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.download(item2.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", pendingIntent);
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
            break;

        // Plain download: the same eligibility checks, but AUTOPLAY false and no play intent.
        case 12:
            // Download
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item2.uri);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null,
                            this.getApplicationContext(), AudioCacheService.class);
                        String strAtt = item2.uri;
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", strAtt);
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;

        case 13:
            // Cancel Download
            if (playlist != null && audioCacheService != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    audioCacheService.cancelDownload(item2.uri);
                }
            }
            break;

        // Play from the menu and a track click both go through playTrack, as onItemClick does.
        case 14:
            // Play
        case 15:
            // Track click
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();

            break;

        // Pause and stop act only on the row that is the current track of the playlist the service
        // is on; other rows are ignored.
        case 16:
            // Pause
            if (audioService != null && playlist != null) {
                boolean sameContext = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameContext && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;

        case 17:
            // Stop
            if (audioService != null && playlist != null) {
                boolean sameContext = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameContext && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;

        // Reset rewinds the service only for the current row of the playlist it is on; for any
        // other row only the cached progress is set to 0. The list is rebound when something
        // changed.
        case 18:
            // Reset
            if (audioService != null && playlist != null) {
                boolean changed = false;
                boolean sameContext = playlist.isSamePlaylist(audioService.getPlaylist());
                if (sameContext && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();

                    // Update cached item's seek position
                    if (audioCacheService != null) {
                        String file = playlist.getItemUri(position);
                        audioCacheService.setProgress2(file, 0);
                    }

                    changed = true;
                }
                else if (audioCacheService != null) {
                    // Update cached item's seek position
                    String file = playlist.getItemUri(position);
                    audioCacheService.setProgress2(file, 0);

                    changed = true;
                }

                if (changed) {
                    // Refresh now playing list
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletion goes to a bound cache service directly, otherwise through a DELETE intent.
        case 19:
            // Delete Download
            if (playlist != null) {
                AudioItem item2 = playlist.getItem(position);
                if (item2 != null) {
                    if (audioCacheService != null) {
                        String strAtt = item2.uri;
                        audioCacheService.deleteCachedFile(strAtt);
                    }
                    else {
                        Intent intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE",
                            null, this.getApplicationContext(), AudioCacheService.class);
                        String strAtt = item2.uri;
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", strAtt);
                        startService(intent);
                    }
                }
            }
            break;

        // Unknown groups go to the base class; every handled group returns true even when its
        // action was skipped by a check.
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Runs before every showing of a dialog. For dialog 2 it copies the saved fields into the
     * view; for dialog 3 it starts a fetch for pendingTrackInfoItem, so each showDialog(3) starts
     * a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2:
            // Track info
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)(trackInfoView.findViewById(R.id.title_text));

                if (title != null) {
                    // A null or empty title shows track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    }
                    else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                // Each optional section (artist, album, year, shoutcast, description) shows its
                // heading, divider and text together when its field is non-empty and hides all
                // three otherwise.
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
                }
                else {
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
                TextView albumText = (TextView)(trackInfoView.findViewById(R.id.album_text));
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
                }
                else {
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
                TextView yearText = (TextView)(trackInfoView.findViewById(R.id.year_text));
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
                }
                else {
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
                TextView shoutcastText = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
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
                }
                else {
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
                TextView descriptionText = (TextView)(trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        // Description
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
                        // Posting lets the layout pass measure the new text first, so the saved
                        // offset can be reached.
                        if (scrollView != null) {
                            // Programmatically scroll to user's saved scroll position
                            scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                }
                else {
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
            break;

        case 3:
            // Waiting for track info
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                // Streams use MetadataTask on the stream URL unless that URL equals lastBadUrl, in
                // which case the info dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // Stream: read its metadata unless its URL failed last time
                    if (isNewBadUrl(item.uri)) {
                        pendingTrackInfoItem = item;
                        MetadataTask.DownloadCallback streamTrackInfoListener = new MetadataTask.DownloadCallback() {
                                @Override
                                public void onMetadata(ShoutcastInfo meta) {
                                    showTrackInfo(item, meta);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only -1 and -3 mean the status page will never come. The URL
                                    // is then recorded, so the next request for it skips the network.
                                    if (code == -1 || code == -3) {
                                        lastBadUrl = url;
                                    }
                                }
                            };
                        MetadataTask trackTask = new MetadataTask(streamTrackInfoListener);
                        trackInfoTask = trackTask;
                        // trackInfoTask is set before execute so the waiting dialog's cancel
                        // listener can stop it.
                        trackTask.execute(new String[] { item.uri });
                    }
                    else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    // The callback clears the fetch state, closes the waiting dialog and opens
                    // dialog 2 with the tag values, keeping the item's own title and description.
                    TrackInfoCallback localAudioTrackInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The track's own tags are shown. A track that could not be read
                                // shows them blank.
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);

                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                    // Assets are opened by path inside the app's assets, prefixed with the
                    // playlist folder when there is one; folder music with uri a.mp3 gives
                    // music/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask assetTrackInfoTask =
                            new AssetInfoTask(localAudioTrackInfoListener);
                        trackInfoTask = assetTrackInfoTask;

                        try {
                            String fileOrAsset = item.uri;
                            String directory = playlist != null ? playlist.folder : null;

                            String path;
                            if (directory != null && !"".equals(directory)) {
                                path = directory + "/" + fileOrAsset;
                            }
                            else {
                                // Not in a sub-directory of the assets directory
                                path = fileOrAsset;
                            }

                            assetTrackInfoTask.execute(new android.content.res.AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // If the asset can't be opened, the fetch state is cleared and the
                            // info dialog opens through showTrackInfo(item, null) with the item's
                            // title and description only.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(item, null);
                                            }
                                        });
                            }
                        }
                    }
                    else {
                        // Any other item is read by its URI through StreamInfoTask.
                        StreamInfoTask fileTrackInfoTask = new StreamInfoTask(localAudioTrackInfoListener);
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[] { item.uri });
                    }
                }
            }
            else {
                // No pending track
                if (handler != null) {
                    // Nothing is pending, for example after a restore with no saved item, so the
                    // waiting dialog is closed again and a toast says so.
                    handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio52890.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                }
            }
            break;
        }
    }

    /**
     * Dialog 3 is the indeterminate waiting dialog; dialog 2 is the info dialog built on a freshly
     * inflated layout, which onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the waiting dialog cancels the running task with interruption and
                    // removes the dialog, so the next request creates and prepares it anew; with
                    // no task the dialog simply closes.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });

            return progressDialog;

        case 2:
            final LayoutInflater layoutInflater = LayoutInflater.from(this);
            // trackInfoView is replaced each time the dialog is created; onPrepareDialog and
            // onSaveInstanceState read it.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK or a cancel clears showingTrackInfo, so the dialog isn't restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onClick(View buttonView) {
        if (buttonView != null) {
            int buttonViewId = buttonView.getId();

            if (buttonViewId == R.id.play) {
                // Play button tapped: start playing current Playlist item
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent svcIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    // Play resumes at the playlist's current index, or 0 without a playlist, and
                    // hands the service this playlist first.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                    startService(svcIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonViewId == R.id.pause) {
                // Pause button tapped
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (buttonViewId == R.id.stop) {
                // Stop button tapped:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (buttonViewId == R.id.prev) {
                // Handle Previous button being clicked
                if (isPlayingThisPlaylist()) {
                    // Ask service to move back a track
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // When the service is on another playlist, previous only moves this playlist's
                    // cursor back and rebinds the list; nothing starts playing.
                    if (playlist != null) {
                        // Move backward one in active playlist
                        playlist.previous();

                        // Update list to show new track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonViewId == R.id.next) {
                // Handle Next track button being clicked
                if (isPlayingThisPlaylist()) {
                    // Ask service to advance to next track
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    // The same for next, using AdvanceMode.MANUAL.
                    if (playlist != null) {
                        // Move forward one in active playlist
                        playlist.next(Playlist.AdvanceMode.MANUAL);

                        // Update list to show new track
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonViewId == R.id.indicator_shuffle) {
                // Shuffle indicator button tapped: toggle playback order
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();

                // Only SEQUENTIAL switches to SHUFFLE; any other resolved order switches to
                // SEQUENTIAL.
                if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonViewId == R.id.indicator_repeat) {
                // Repeat indicator button tapped:
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;

                // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // at each step; no playlist counts as OFF, so the first tap then gives ONE_TRACK.
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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

    /**
     * With the refresh item present its action view becomes the indeterminate progress layout;
     * otherwise progressPending asks onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Clears the spinner and any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Codes 1 to 3 come from setRingtoneOrRequestPermission; a grant continues with
     * pendingTrackIndex, a denial does nothing. The pending values are cleared for every code,
     * including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1:
            // Save ringtone
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex,
                    android.media.RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // Save notification sound
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex,
                    android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // Save alarm sound
            if (grantResults.length > 0 && grantResults[0] ==
                PackageManager.PERMISSION_GRANTED) {

                setAsRingtone(pendingTrackIndex,
                    android.media.RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // from requestWriteSettingsPermission
            // On return from the settings screen the permission is checked again rather than
            // relying on resultCode; if it is granted and a request is pending, the storage step
            // runs next.
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneOrRequestPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(android.os.Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from the live view only while the dialog is
        // showing; otherwise no offset is written.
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the row position and player state every time the activity leaves the foreground.
     */
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService with the START action unless a bind is done or pending, then registers
     * the three receivers; each receiver field also serves as a registered flag.
     */
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent svcIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
            svcIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);

            bindService(svcIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52890.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Refreshes from the service if it is already bound; otherwise onServiceConnected does it.
        updatePlaybackUi();
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart: saves the playlist, cancels the cache task, unbinds, unregisters receivers
     * and stops the UI timers.
     */
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving.
            if (!Radio52890_PlaylistManager.isSaving(this)) {
                savePlaylistFile();
             }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even if only a bind was requested, because bindService registered the
        // connection; clearing both flags lets the next onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The blinker and the progress updater stop with the screen. A rebind on start restarts
        // them from onServiceConnected.
        if (refreshBlink != null) {
            refreshBlink.stop();
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
            timeCurrentView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled and the pending item dropped, so no fetch result
        // reaches a destroyed activity's dialogs.
        if (trackInfoTask != null) {
            TrackInfoTask currentTask = trackInfoTask;
            trackInfoTask = null;
            currentTask.cancel(true);
        }
        pendingTrackInfoItem = null;

        // audioService is dropped here, after onStop has already unbound.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout)(findViewById(R.id.contentAdLayout));
        AdHelper.loadAd(this, adContainer);
    }

    /**
     * On return from the background an expandable playlist is refreshed: EXPANDED status
     * re-expands it, SAVED reloads it; any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus actualStatus = Radio52890_PlaylistManager.readStatus(this);
            if (actualStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }
            else if (actualStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist, expanding it if it is older than a day
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    /*
    *
    * Inner classes
    *
    */

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(android.content.Context context, android.content.Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            }
            else if ("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }
}
