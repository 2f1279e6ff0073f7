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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, which is built with this instance in refreshList.
 */
public class Radio52886 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reacts to the playlist manager's answers to the LOAD, EXPAND and SAVE requests sent by
     * loadPlaylist, expandPlaylist and savePlaylist. onStart registers it on the local broadcast
     * manager and onStop unregisters it, so it acts only while the activity is started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /** Constructor.
         */
        public PlaylistManagerReceiver() {
            super();
        }

        /** Called when an intent is broadcast matching one of the ones requested.
         *
         * @param context Ignored.
         * @param intent Intent that triggered this call.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // A loaded list replaces the shown one, is pushed to the playback service, redrawn,
            // saved back through the manager, and then the controls are refreshed.
            if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This flag is computed before `playlist` is replaced, so it looks at the old
                // list. It becomes true when the service has no list yet or is playing the list
                // this screen showed, which means the service should move over to the new list.
                boolean playlistComparedAndChanged = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistComparedAndChanged = true;
                }
                // Repeat is set to OFF on every load. Shuffle comes from currentPlaylistMode,
                // which prefers the stored preference over the current list.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                // The manager hands the list over through a static getter. When it returns null,
                // the old list, the adapter and the service all stay as they were.
                final Playlist loadedPlaylist = Radio52886_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and player state onto
                    // the new list before handing it to the service, so the highlighted row
                    // survives the swap.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (playlistComparedAndChanged) {
                        // Repeats the hand-over to the service and marks its player type, but only
                        // when the flag computed before the swap says the service was following
                        // this screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayback();
                    // A service that is paused on this list makes the time text blink, just as the
                    // Paused broadcast does.
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so a fresh list is built from resources. The
                // manager reports the result as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED except that nothing is saved here, because the
                // expand request asks the manager to save afterwards, and refreshPlayback is not
                // called.
                boolean playlistComparedAndChanged = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playlistComparedAndChanged = true;
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                final Playlist loadedPlaylist = Radio52886_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (playlistComparedAndChanged) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a list came back, so the refresh spinner started by
                // expandPlaylist is stopped in both cases.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant, because Enum.valueOf
                    // throws IllegalArgumentException for any other string.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Of the three error kinds, only an expand error changes the screen, by
                        // stopping the refresh spinner. Save and load errors leave it as it is.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Background pass that brings the cache service's entries for this playlist in line with the
     * files on disk and, when playback is bound, with the player's state. The result is a Boolean
     * telling whether any entry changed. `activity` must be set before execute, because
     * doInBackground dereferences it at once. The raw AsyncTask types are why the result travels
     * as Object.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio52886 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Both the playlist and the cache service are needed. If either is missing, the pass
            // returns false and the adapter is not redrawn.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and network state are read once, so one pass treats every item under the
                // same conditions.
                final boolean allowCaching = NetworkState.isStorageAvailable();
                final boolean allowPreload = NetworkState.isOnline();
                boolean cacheChanged = false;
                // With no playback service bound, only file availability is reconciled. No
                // preloading is started and no playback state is mirrored.
                if (activity.audioService == null) {
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        // Items the cache service does not report as downloaded are skipped.
                        if (!activity.audioCacheService.isDownloaded(uri)) {
                            continue;
                        }
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // An unpinned DOWNLOADED entry keeps its flag set while its file exists
                        // and storage is available, and is reset to NONE otherwise. Example: a
                        // DOWNLOADED track whose file was deleted becomes NONE and cacheChanged
                        // turns true. Unpinned entries in any other state are left alone.
                        if (!cacheItem.pinned) {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (allowCaching && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                activity.audioCacheService.setFlag(uri, true);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            }
                            cacheChanged = true;
                            continue;
                        }
                        // A pinned entry whose file is still there is left untouched. Otherwise
                        // its flag is cleared and the pass counts a change.
                        if (allowCaching && activity.isCachedFileAvailable(cacheItem.filePath)) {
                            continue;
                        }
                        activity.audioCacheService.setFlag(uri, false);
                        cacheChanged = true;
                    }
                    return new Boolean(cacheChanged);
                }
                // When the service plays a different list, curTrack is AudioItem.empty(). Both
                // later uses of isCurTrack also require playingCurrentList, so in that case it
                // decides nothing.
                final boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                final AudioItem curTrack = (playingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty());
                final int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    final AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String uri = item.uri;
                    final boolean isCurTrack = item.isSameAs(curTrack);
                    // Same file reconciliation as the branch above, written without early
                    // continues so the preload and playback steps below still run for each item.
                    if (activity.audioCacheService.isDownloaded(uri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (!cacheItem.pinned) {
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCaching && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        } else {
                            if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                activity.audioCacheService.setFlag(uri, false);
                                cacheChanged = true;
                            }
                        }
                        // The preload and stop decisions use the state stored in the cacheItem
                        // fetched above.
                        final CacheItem.CacheState cacheState = cacheItem.state;
                        // QUEUED entries start downloading only while online, and only for
                        // downloadable items that are not live streams.
                        if (allowPreload && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if ((cacheState == CacheItem.CacheState.PLAYING
                                           || cacheState == CacheItem.CacheState.STREAMING)
                                           && (!playingCurrentList || !isCurTrack)) {
                            // A PLAYING or STREAMING entry that is not the service's current track
                            // in this list is marked STOPPED. Example: track 2 still marked
                            // PLAYING after the service moved on to track 3 becomes STOPPED.
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            cacheChanged = true;
                        }
                    }
                    // Update from playback.
                    if (playingCurrentList && isCurTrack) {
                        // The current track's entry follows the player: STREAMING or PLAYING
                        // depending on isStreaming, or PAUSED. A stopped player leaves it
                        // unchanged. This step runs even for items the cache service does not
                        // report as downloaded.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                            }
                            cacheChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                            cacheChanged = true;
                        }
                    }
                }
                return new Boolean(cacheChanged);
            }
            if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Reached when either the playlist or the cache service is missing.
            return new Boolean(false);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean cacheItemChanged = (Boolean)result;
            // The cast result is unboxed. The rows are redrawn only when the pass changed
            // something, was not cancelled, and the list view exists.
            if (!isCancelled() && cacheItemChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts from the audio service into the control strip and the list rows.
     * Like the playlist receiver, it is registered in onStart and removed in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /** Constructor.
         */
        public AudioServiceReceiver() {
            super();
        }

        /** Called when an intent is broadcast matching one of the ones requested.
         *
         * @param context Ignored.
         * @param intent Intent that triggered this call.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every playback broadcast is dropped unless the service is playing this activity's
            // list, so playback of another list does not touch these controls.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant, because
                // Enum.valueOf throws for any other value, including null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While a track prepares, the strip shows its now-playing text and the pause
                    // button, stops blinking, and resets the seek bar and time to zero.
                    case Preparing:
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
                    // On stop the progress resets and the play button returns. The title is
                    // cleared unless it already shows the no_track text, which statusText holds as
                    // the last value passed to setTrackTitle.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayback restarts the once-a-second progress updater for the
                        // newly playing track.
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the time text blinks through blinkTimer until another
                        // state stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so that per-row playing markers follow the
                // player. recyclerView is set in onCreate before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. It is shown as text in both branches and also
                // on the seek bar when one has been found.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string. Non-empty text is replaced by
                // an empty title when the player is already stopped and the title line is not
                // showing no_track. The local statusText hides the field, so the field is reached
                // through Radio52886.this.
                if (statusText == null
                        || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else {
                    // Clear the text once playback has stopped.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio52886.this.statusText != null
                            && !Radio52886.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if (!"com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /** Constructor.
         */
        public AudioCacheServiceReceiver() {
            super();
        }

        /** Called when an intent is broadcast matching one of the ones requested.
         *
         * @param context Ignored.
         * @param intent Intent that triggered this call.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }

    }

    private static boolean enabled = true;

    /**
     * One static helper shared by all instances of this activity. isParentReachable passes it this
     * activity and "material".
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52886_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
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

    /**
     * These trackInfo fields hold the content of the track info dialog. setTrackInfo and
     * onTrackInfo fill them, onPrepareDialog copies them into the views, and onSaveInstanceState
     * and onCreate carry them across recreation, so a reopened dialog shows the same text and
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(APP_PROGRESS_DIALOG_ID),
     * cleared when the fetch ends or is cancelled, and saved as a parcelable so a recreated
     * activity can resume the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, which may be a MetadataTask, AssetInfoTask or StreamInfoTask.
     * Cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last stream whose status page failed with code -1 or -3. isNewBadHtml uses it to
     * skip asking that uri again. Being volatile, each read sees the latest write from any thread.
     */
    volatile String lastBadHtml;

    /**
     * The refresh action found in onCreateOptionsMenu. It stays null when the menu is not built
     * yet or the action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is there. It is saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown. The dialog's OK and cancel handlers clear it, and
     * onCreate restores it.
     */
    boolean showingTrackInfo;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * Together with notificationAllowed and ringtoneAllowed, this gates both the matching context
     * menu entry and its handler in onContextItemSelected. All three start false in this class.
     */
    private boolean alarmAllowed = false;
    /**
     * Set when the first track should play once both the list and the service are ready.
     * onServiceConnected and refreshList consume it.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It takes
     * precedence over autoPlayPending and is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the list goes through the playlist manager (load, expand, save to JSON). False
     * when it is built straight from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Gates the share entry in the track context menu and its handler, while shareMenuEnabled
     * decides whether the options menu keeps a share action.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean notificationAllowed = false;
    private boolean ringtoneAllowed = false;

    /**
     * Visibility the next blink tick applies to the time view. Each tick flips it, so the text
     * alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Reads the service position once a second while playing and posts itself again on whichever
     * view exists. A position of -1 shows as "0:00". Once the player stops playing it does not
     * reschedule, and refreshPlayback starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        /** Called when the time to update the progress indicator arrives.
         */
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    // Come back soon!
                    if (audioService.isPlaying()) {
                        // Rescheduled only while playing, so a pause or stop ends the chain after
                        // one more update.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    // Come back soon!
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private AudioServiceReceiver audioReceiver;
    private TextView timeCurrentView;
    /**
     * Nulled in onStop and playTrack. refreshPlayback rewrites the title only while this is null,
     * so nulling it makes the next refresh show the service's now-playing text.
     */
    private TextView trackTitleView;
    /**
     * Looked up by resetProgress and nulled in onStop. progressUpdater and the position broadcast
     * skip it while it is null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet set. onCreate fills it from ResourceNames.getAppNameResId, and the share
     * text passes it back to ResourceNames.getName.
     */
    int accentColor = -1;
    /**
     * Replaced from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses this one toast, so a quick second message replaces the first instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Default tint until applyToolbarTheme works out one from the theme or the toolbar swatch.
     */
    private int toolbarTint = 0xdfffffff;
    private int iconTint = 0xdfffffff;

    /**
     * The list shown on screen. Loads and expansions replace it, and onServiceConnected may swap
     * in the service's own instance so that both refer to one object.
     */
    private Playlist playlist;
    private PendingTask cacheStatusListener;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask metadataTask;
    /**
     * Set by cacheConnection when the cache service connects.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set from the binder in playbackConnection and dropped in onDestroy. Most UI paths check it
     * for null first.
     */
    private AudioService audioService;
    /**
     * serviceBound and serviceStarting together stop a second bind. onStart binds only when both
     * are false, and onStop unbinds when either is true, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title line survives
     * recreation.
     */
    private String statusText;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Pending ringtone request type (1 ringtone, 2 notification, 3 alarm, matching the switch in
     * setRingtoneWithPermission) and its track, each -1 when nothing is pending. They carry the
     * request across the settings screen and the permission prompt.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * First permission step, for write-settings. Both values are recorded before the dialog
     * appears, because the answer comes back later in onActivityResult, which reads them to
     * continue with setRingtoneWithPermission.
     */
    private void requestSettingsPermission(final int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The package: data uri opens the write-settings page for this
                                // app. The result returns with
                                // REQUEST_ASSET_PERMISSION_FOR_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
                                Radio52886.this.startActivityForResult(intent, REQUEST_ASSET_PERMISSION_FOR_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the dialog forgets the pending request,
                                // so a later settings result does nothing.
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Second permission step, for external storage. Without the permission, the prompt is shown,
     * with an explanation dialog first when Android asks for one. The request code is the ringtone
     * type, so onRequestPermissionsResult can tell which sound to set. With the permission already
     * held, the sound is set at once.
     */
    private void setRingtoneWithPermission(final int requestType, int trackIndex) {
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending type as request code. It equals
                                        // requestType unless something changed the field while the
                                        // dialog was open.
                                        ActivityCompat.requestPermissions(Radio52886.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            // After either request the pending fields stay set, because onRequestPermissionsResult
            // reads the track from them and clears them afterwards.
            return;
        }
        // Permission previously granted.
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
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which`. The cancel
     * listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity.
     */
    private final Handler handler = new Handler();

    private boolean isNewBadHtml(String html) {
        // True for any non-null uri other than the last one that failed. Example: with lastBadHtml
        // equal to "a", passing "a" gives false, so no new MetadataTask is started for it.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Called with a stream's ShoutCast result. The task fields are cleared at once, and the dialog
     * work is posted through the handler so it runs on the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog dismisses the progress dialog and throws it away, so it is
                    // created fresh the next time it is needed.
                    removeDialog(APP_PROGRESS_DIALOG_ID);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional ShoutCast info. Artist, album and year
     * are cleared here, and onTrackInfo fills them afterwards for non-stream items. Example: title
     * "Jazz" with stream title "Song" gives "Jazz", a blank line, then "Song".
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The info counts as present only when it is non-null and not the same object that
        // ShoutcastInfo.empty() returns.
        if (info != null && info != ShoutcastInfo.empty()) {
            String LINE_BREAK = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                trackInfoTitle = item.title + LINE_BREAK + LINE_BREAK + info.getStreamTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // This builds five lines: online or offline status, current and unique listeners,
            // peak listeners, max listeners and bitrate.
            shoutcast = getString(
                    info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + LINE_BREAK
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + LINE_BREAK
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + LINE_BREAK
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + LINE_BREAK
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Needs the cache service and a non-empty name. The name is turned into a path by getFilePath,
     * and the file on disk is then checked. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null
                && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Ids of the two managed dialogs: a progress dialog shown while track info is fetched, and the
     * track info dialog itself.
     */
    private static final int APP_PROGRESS_DIALOG_ID        = 3;
    private static final int TRACK_INFO_DIALOG_ID          = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created here once per id and then reused until removeDialog discards
        // them.
        switch (id) {
            case APP_PROGRESS_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // If cancelled, stop the task
                        if (currentTask != null) {
                            // Cancelling the progress dialog also cancels the running fetch and
                            // forgets its item. When no task exists, the dialog is only dismissed
                            // and is not removed.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(APP_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progress;
            }
            case TRACK_INFO_DIALOG_ID: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Clearing the flag on OK and on cancel stops a recreated
                                    // activity from reopening the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
            }
            default:
                return super.onCreateDialog(id);

        }
    }

    private View trackInfoView;

    /**
     * Showing the progress dialog starts the info fetch for pendingItem. Streams use
     * MetadataTask, assets use AssetInfoTask, and all other items use StreamInfoTask. A stream's
     * result ends in showTrackInfo; the others show the track's tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Each showDialog of the progress id runs this, so showing the dialog is what starts a
            // new fetch for pendingItem.
            case APP_PROGRESS_DIALOG_ID: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams ask the stream's ShoutCast status through MetadataTask, unless
                    // this uri was the last one that failed.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataTask task = new MetadataTask(new MetadataTask.DownloadCallback() {
                                @Override
                                public void onMetadata(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // Only these two codes mean the status page will never come;
                                    // the url is then not asked again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            // Kept so that cancelling the progress dialog or onDestroy can cancel
                            // the download.
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // A uri known to fail opens the dialog at once with empty info, so only
                        // the title and description appear.
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    // Shared by the asset and stream tasks. It replaces the progress dialog with
                    // the track info dialog and adds the tags read from the file when there are
                    // any.
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(APP_PROGRESS_DIALOG_ID);
                            setTrackInfo(item, null);
                            // The track's own tags; a track that could not be read keeps them blank.
                            if (info != null) {
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            }
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };
                    // Assets are opened from the app's assets, prefixed with the playlist folder
                    // when it is not empty. Example: folder "music" and uri "a.mp3" give
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            String playItem = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + playItem : playItem;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(APP_PROGRESS_DIALOG_ID);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(TRACK_INFO_DIALOG_ID);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read from its uri by StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    currentTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed and an error toast is shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(APP_PROGRESS_DIALOG_ID);
                            Toast.makeText(Radio52886.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                // Fills the views only while the dialog is meant to be showing and its view has
                // been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(trackInfoTitle);
                        }
                    }
                    // Each section has a heading, a divider line and a text view. All three become
                    // VISIBLE when the value is non-empty and GONE otherwise. The album, year,
                    // ShoutCast and description sections below follow the same pattern.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView contentView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoArtist);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoAlbum);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoYear);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoShoutcast);
                            contentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    contentView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    // Only a filled description restores the saved scroll offset, on the reasoning
                    // that the view is tall enough to scroll only then.
                    boolean willFill = false;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (contentView != null) {
                            contentView.setText(trackInfoDescription);
                            contentView.setVisibility(View.VISIBLE);
                            willFill = true;
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (contentView != null) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                    if (willFill) {
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the current pass, once the new text
                            // is in place. It restores trackInfoScrollY as saved by
                            // onSaveInstanceState.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        /** Called when the service is connected.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder carries a reference to the service. audioService may still be null after
            // get(), and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Updates the controls at once instead of waiting for the next broadcast, and starts
            // blinking when the service is already paused on this list.
            refreshPlayback();
            if (audioService != null
                    && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null
                        && serviceList.size() != 0) {
                    // When the service holds the same non-empty list, its instance replaces this
                    // one and is given to the adapter, so the current index and state come from
                    // the player. When it holds a different non-empty list, nothing is swapped and
                    // isPlaybackActive stays false.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // No playlist or empty, set to the current list
                    audioService.setPlaylist(playlist);
                    // An empty or missing service list is replaced by this activity's list, with
                    // auto-play turned off.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    // A track from the launch intent wins over autoPlayPending, and both are
                    // cleared so refreshList does not start it again.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    // Start the first track
                    playTrack(0);
                    // Cleared after the first track is started so the next connection does not
                    // replay it.
                    autoPlayPending = false;
                }
            }
        }

        /** Called when the service is disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        /** Called when the service is connected.
         */
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is pointed at its data file by name, and this screen's own cache
            // file is preloaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio52886_cache.dat");
        }

        /** Called when the service is disconnected.
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The disconnect only clears the flag and the listener. audioCacheService keeps its
            // last reference.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Creates the adapter the first time and afterwards swaps the list into it. Then it scrolls to
     * the row saved by savePlaybackState and handles any pending auto-play, which needs both the
     * list and the service.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52886));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from the activity's own preferences, where savePlaybackState writes
            // the first fully visible row. It defaults to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean hasPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play fires only when the player is stopped, or paused on a different list.
                // Example: a player paused on this same list is not restarted, but autoPlayTrack
                // is still reset to -1.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !hasPlayer)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    // Returning here skips the reset below, which is harmless because
                    // autoPlayPending is already false.
                    return;
                }
                boolean hasPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as above for the first track: start only when stopped, or when paused
                // on another list.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !hasPlayer)) {
                    // Start the first track
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private int rotation = -1;

    /** Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio52886_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // -1 equals View.NO_ID, so the inflated controls keep the id given in their own
            // layout, which onToolbarSwatchReady looks up as music_controls.
            controlStub.setLayoutResource(R.layout.radio_controls);
            controlStub.setInflatedId(-1);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // Each transport button is looked up once and sends its clicks to onClick.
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
        // audio_main must provide this view. Later code calls recyclerView.getAdapter() without a
        // null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores the dialog state. A saved pendingItem means a fetch was in progress, which
            // also counts as restoring track info.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
            if (statusText != null) {
                // Restores the last title line before the service connects.
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so a recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle, a fresh request is made. When it is busy, a load or expand
        // from an earlier instance is still running, and its broadcast will deliver the list once
        // onStart registers the receiver.
        if (!Radio52886_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio52886_track_types, R.array.Radio52886_track_files);
            if (playlistExpandable) {
                // When the track info dialog is showing or being restored, a max age of 0 is
                // passed instead of one day's worth of milliseconds.
                needRefreshAction = true;
                // Show the user's playlist from last time, but refresh it if it's older than a day
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo
                    ? 86400000L
                    : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52886/radio_playlist_326599_130378_52886";
                // A non-expandable list is built here from the files, titles, descriptions and
                // types arrays, and is shown at once without using the manager.
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Radio52886_track_files,
                        R.array.Radio52886_track_titles,
                        R.array.Radio52886_track_descriptions,
                        R.array.Radio52886_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = currentPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on first creation, since a saved state already carries both
                // flags.
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio52886_track_types, R.array.Radio52886_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio52886_PlaylistManager.isExpanding(this)) {
                // An expansion still running from an earlier instance shows the refresh spinner,
                // or records it for when the menu is built.
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 means no swatch color yet, so the text tint comes from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Asks the manager to load the saved JSON file, passing the maximum file age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long fileExpiryMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.LOAD", null, this, Radio52886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52886_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", fileExpiryMilliSecs);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards, and
     * shows the refresh spinner. The answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52886_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52886/radio_playlist_326599_130378_52886";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The template list with path and modes is handed over through a static setter before the
        // service starts, so it must be in place when the manager reads it.
        Radio52886_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52886_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52886_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52886_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52886_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52886_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    private static final int REQUEST_ASSET_PERMISSION_FOR_SETTINGS = 50;

    /**
     * Makes trackIndex current and, when the adapter has that item and the service is known, hands
     * the list to the service and sends it a play intent with the index. Without a bound service
     * the same intent is also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null
                ? (AudioItem) adapter.getItem(trackIndex)
                : null);
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        // The action comes from the service instance, so the intent matches whichever AudioService
        // class is bound.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Nulled so refreshPlayback writes the new track's now-playing text.
        trackTitleView = null;
        if (!serviceBound) {
            // Marking the bind as starting stops onStart from binding a second time before the
            // connection arrives.
            serviceStarting = true;
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayback();
        }
    }

    /**
     * Brings the control strip in line with the service, but only while the service plays this
     * list. Time shows "0:00" when there is no current track or no position.
     */
    private void refreshPlayback() {
        if (audioService == null || !isPlaybackActive()) {
            return;
        }
        if (audioService.hasCurrentTrack()) {
            // The title is rewritten only while the view is not cached, which playTrack and onStop
            // arrange by nulling it.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    // Removing pending callbacks before posting keeps a single updater chain
                    // instead of stacking one per refresh.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two buttons is visible. Pause shows only while playing this
        // activity's list, and play shows otherwise.
        boolean showPause = playing && isPlaybackActive();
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

    /**
     * True only when the service's list matches this activity's list according to
     * Playlist.isSamePlaylist.
     */
    private boolean isPlaybackActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Moves playback position information onto a new list before giving it to the service.
     * Example: the service's current track X is at index 4 in its list and at index 6 in the new
     * one, so the new list becomes current at 6.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // This compares the service list with the `playlist` field. In both receiver
                // branches the field already holds newPlaylist when this is called.
                if (!serviceList.isEqualTo(playlist)) {
                    // A service list that is not the same playlist as the new one is left alone,
                    // and the new list is not handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // A valid index that still points at the playing item is kept. Otherwise the
                    // playing item is looked up in the new list, first with indexOf and then by
                    // uri.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its own current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the lists are equal, so savePlaybackState
                // can store it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file that holds the shuffle and repeat modes. This differs from
        // getPreferences, which is private to the activity and holds listIndex, playerState and
        // currentTrack.
        return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu entries carry the track index as item id and the action as group id, set in
        // onCreateTrackContextMenu. An id of -1 goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. When settings can already
            // be written, the storage permission step runs next. Otherwise the settings screen is
            // requested first. A disallowed type is consumed without action.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                        return true;
                    }
                    requestSettingsPermission(1, trackIndex);
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                        return true;
                    }
                    requestSettingsPermission(2, trackIndex);
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                        return true;
                    }
                    requestSettingsPermission(3, trackIndex);
                }
                return true;
            case 4:
                // Shares the track as plain text. When buildListeningText returns nothing, the
                // text names the app through accentColor.
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String statusText = buildListeningText(audioItem);
                            if (statusText.length() == 0) {
                                statusText = getString(R.string.listening_to, ResourceNames.getName(Radio52886.this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, statusText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Showing the progress dialog calls onPrepareDialog, which starts the
                        // fetch for this item.
                        pendingItem = audioItem;
                        showDialog(APP_PROGRESS_DIALOG_ID);
                    }
                }
                return true;
            case 11:
                // Start playing the specified track, and force caching once it's started
                if (playlist != null) {
                    // Only downloadable items that are not live streams qualify. The play intent
                    // is wrapped in a PendingIntent that the cache service fires when the download
                    // finishes.
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so one
                        // built for another track does not match and replace this one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX", Radio52886_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Radio52886_PlaylistManager.createLoadIntent(this, "Radio52886_playlist.json");
                        // A load intent travels with the play request so the player can reload
                        // this playlist from its JSON file.
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent completedIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (completedIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, completedIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", completedIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // Track this option selection
                        getEventName();
                        getActivityTitleForAnalytics();
                        // break leads to the final return true.
                        break;
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Group 12 downloads the item for caching without playing it, for downloadable
                    // items that are not live streams, either directly or through an intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            case 13:
                // Group 13 cancels a running download for the item, and needs the bound cache
                // service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track.
                playTrack(trackIndex);
                // Track this option selection
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Groups 16 and 17 pause or stop the player, but only when the chosen track is the
                // current one of the list the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    // Group 18 rewinds the saved progress of the chosen track to 0. When it is the
                    // track playing from this list, the player position is also reset. v records
                    // that something changed, so the rows are redrawn.
                    boolean v = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        }
                        v = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        v = true;
                    }
                    if (v) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Group 19 deletes the item's cached file, either directly or through an intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle entries leave handled false, so after the change the item is also
                // passed to the base class.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat entries apply only when a list exists, and otherwise fall through to the
                // base class.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // Saves the scroll row and player state before the list is rebuilt by
                // expandPlaylist.
                savePlaybackState();
                expandPlaylist();
                // Track this option selection
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
            {
                // Prefers the service's now-playing text plus a shareable uri. Without a current
                // track in the service, it uses the list's current item. If both give nothing, it
                // falls back to the app name.
                String statusText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // Example: now-playing text "Song" with a shareable uri gives
                    // listening_to("Song") followed by a space and the uri.
                    if (trackName != null
                            && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasShareableUri()) {
                        if (statusText.length() > 0) {
                            statusText += " ";
                        }
                        statusText += nowPlaying.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem nowPlaying = playlist.getCurrentItem();
                        statusText = buildListeningText(nowPlaying);
                    }
                }
                if (statusText.length() == 0) {
                    statusText = getString(R.string.listening_to, ResourceNames.getName(Radio52886.this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, statusText);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)", followed by a space
     * and the uri when hasShareableUri() is true. With no title only the uri is used, and with neither an
     * empty string. A non-empty result is wrapped in listening_to.
     */
    private String buildListeningText(AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null
                                             && artist.length() > 0);
                boolean hasAlbum = (album != null
                                            && album.length() > 0);
                boolean hasYear = (year != null
                                           && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Further examples: album "B" alone gives "Song (B)", and artist "A" with year
                    // "1999" and no album gives "Song (A, 1999)".
                    title += (" (");
                    if (hasArtist) {
                        title += (artist);
                        if (hasAlbum) {
                            title += (", " + album);
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                title += (", " + year);
                            }
                        }
                    } else {
                        if (hasAlbum) {
                            title += (album);
                            if (hasYear) {
                                title += (", " + year);
                            }
                        } else {
                            if (hasYear) {
                                title += (year);
                            }
                        }
                    }
                    title += (")");
                }
                if (audioItem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += (" ");
                    }
                    title += (audioItem.uri);
                }
                statusText = title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }
        return statusText.length() > 0 ? getString(R.string.listening_to, statusText) : statusText;
    }

    private Playlist.ShuffleMode currentPlaylistMode() {
        // Order of precedence: the stored preference, then the list's own mode, then the service's
        // mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
        // throw.
        String stored = getPrefs().getString(PLAYLIST_MODE_PREF, null);
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on this list and on the service's list, which may be the same object. It
     * commits the preference synchronously and shows a toast only for non-empty text.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String displayText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioItems = null;
        if (audioService != null) {
            audioItems = audioService.getPlaylist();
        }
        if (audioItems != null) {
            audioItems.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * The service is told through its setter while this list's field is set directly. The
     * preference is committed synchronously, and a toast appears only for non-empty text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_PREF, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    private void showToast(String displayText) {
        if (displayText != null && displayText.length() > 0) {
            // The single toast is created on first use with empty text and then has its text
            // replaced each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayText);
                toast.show();
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int topColor, final int bottomColor) {
        // -1 means that color is not supplied. The top color paints the control strip, and the
        // bottom color becomes the text tint.
        if (topColor != -1) {
            toolbarColor = topColor;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(bottomColor);
    }

    private void applyToolbarTheme(final int toolbarTextColor) {
        // The tint is the swatch color when one is given, and otherwise the text color of the
        // toolbar theme when that theme attribute resolves. The play, pause and stop icons and the
        // title and time texts all get this same tint.
        if (toolbarTextColor != -1) {
            toolbarTint = toolbarTextColor;
        } else {
            int requestThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (requestThemeId != 0) {
                toolbarTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, requestThemeId));
            }
        }
        iconTint = toolbarTint;
        int textThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (textThemeId != 0) {
            iconTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, textThemeId), toolbarTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the activity pauses.
        savePlaybackState();
        retainedInstance = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is, so refreshList can scroll back
            // to it.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is saved by enum name and the current index as an int,
                        // next to listIndex in the activity's own preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when a fetch is in progress. onCreate treats its presence as a
        // fetch to resume.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's view, so a recreated dialog reopens at
        // the same place.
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
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /** Manages retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // State retained through rotation
        retainedInstance = true;
        // The flag is set before the base class returns its retained object.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Binds to the audio service when the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Choose the player type based on the user's preference
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a bind is already in place or in progress. The
        // connection callback then fills audioService.
        if (!serviceBound
                && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            bindService(intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if none exists, which pairs with onStop
        // nulling them after unregistering.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Updates the controls from a service instance still known from before onStop.
        refreshPlayback();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist if it hasn't been saved yet
        if (playlistExpandable && !Radio52886_PlaylistManager.isSavingOrExpanding(this)) {
            // Saves the list on stop unless the manager is already saving or expanding.
            savePlaylist();
        }
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        if (serviceBound || serviceStarting) {
            // Unbinds whenever a bind was made or requested, so a bind still pending in onStart is
            // released too.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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
        if (timeCurrentView != null) {
            // Stops the progress updater and blinking, and drops the cached title view and seek
            // bar so they are looked up again after restart.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Sets a track as ringtone, notification or alarm sound through SetRingtoneService. It needs
     * mounted external storage, a playlist, a valid index and a track that is not a live stream. A
     * ringtone also needs a phone. Each failed check shows its own toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String typeName = ringtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type checks for a phone. Notification and alarm sounds
                        // can be set on devices without one.
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Don't set ringtones on devices without a phone.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M there is no separate write-settings permission, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Only PHONE_TYPE_NONE counts as no phone. When the telephony service is unavailable,
            // the method answers true.
            int phoneType = telephonyManager.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /** Called when an intent responds.
     *
     * @param requestCode Identifier passed to startActivityForResult.
     * @param resultCode Result code indicating success or otherwise.
     * @param data Intent holding extra information from the callee.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        // Back from the write-settings screen. If writing is now allowed and a request is pending,
        // the storage step continues. Otherwise the pending request is dropped.
        if (requestCode == REQUEST_ASSET_PERMISSION_FOR_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                    && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type given to requestPermissions. Only the first grant
        // result is checked, and the pending request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** This method is called when a context menu is about to be displayed.
     *
     * @param menu Menu to be modified as a context menu.
     * @param id Position of the item in the playlist.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu,
                                          int id) {
        // An invalid index leaves the menu empty. Each entry stores the track index as item id and
        // the action as group id for onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, id, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, matching the check in setRingtone.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, id, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, id, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // The share action is shown in the bar with its own icon, or removed entirely when the
        // share menu is disabled.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action is kept only when needed. A spinner requested before the menu existed
        // is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable list, the manager status picks the step: EXPANDED expands
        // again, and SAVED reloads the file if it is younger than a day. Any other status leaves
        // the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio52886_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when a view has been clicked.
     *
     * @param v Identifies the view.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this list to the service and starts the current track. With no list the index
        // is 0, and the service may get a null list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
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
            // Previous and next go to the service while it plays this list. Otherwise they only
            // move this list's current index and redraw the rows.
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaybackActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator switches between SEQUENTIAL and SHUFFLE and shows the new
            // state in a toast.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing
            // list or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    public final void onItemClick(int clickedPosition) {
        // Negative positions are ignored. Any other click plays that row through playTrack.
        if (clickedPosition < 0) {
            return;
        }
        playTrack(clickedPosition);
        // Track this item click
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /** Constructor.
         */
        public SetRingtoneReceiver() {
            super();
        }

        /** Called when an intent is broadcast matching one of the ones requested.
         *
         * @param context Ignored.
         * @param intent Intent that triggered this call.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    private String ringtoneTypeName(int ringtoneType) {
        int typeNameId;
        // Maps the three RingtoneManager types to their display names for toasts. Any other type
        // throws IllegalArgumentException. setRingtone receives only these three types from the
        // callers in this class.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameId);
    }

    private void setTimeText(String timeString) {
        // Finds the time view on first use and caches it. Without that view the text is silently
        // not shown.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is recorded even when no title view exists, so it is still saved and
        // restored.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void resetProgress() {
        // Finds and caches the seek bar on first use, then zeroes it and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        // The timer toggles the time view's visibility through the Runnable given to it when the
        // field was created.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stops the timer only once the time view has been found, and then makes the view visible
        // again so a blink does not leave it hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference before the base class
        // tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /*
     * PlaylistManager
     */

    private void updateRefreshItem() {
        // With the menu item present, the spinner replaces it right away. Otherwise
        // progressStarted tells onCreateOptionsMenu to show it later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears the spinner and any spinner request still waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStarted = false;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.SAVE", null, this, Radio52886_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52886_playlist.json");
        // The list to save is handed over through the same static setter that expandPlaylist uses,
        // before the SAVE request starts.
        Radio52886_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

}
