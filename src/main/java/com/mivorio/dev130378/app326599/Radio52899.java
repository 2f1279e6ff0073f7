/*
 * Shows a radio playlist in a RecyclerView and drives a bound AudioService that plays it, keeping
 * the control bar (play, pause and stop buttons, title, elapsed time and seek bar) in step with
 * the service through local broadcasts. The playlist is either built at once from resource arrays
 * or loaded, expanded and saved by the Radio52899_PlaylistManager service; its results come back
 * as broadcasts, and the list itself is read from that manager's static current playlist. onStart
 * binds the AudioService and registers the receivers, and onStop saves, unbinds and unregisters
 * them. onServiceConnected reconciles the activity's playlist with the service's and then runs any
 * autoplay request from the launch intent. Per-track context menu actions lead to ringtone,
 * notification and alarm setting through a write-settings then storage-permission chain, sharing,
 * cache downloads, and a track info dialog filled by background tasks.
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

public class Radio52899 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * One ThemeHelper shared by every instance of this activity; isParentReachable passes it the
     * activity and the "material" key.
     */
    private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

    /**
     * Produces the fixed string "radio_event" by lowercasing "Radio" and appending "_event"; call
     * sites below ignore the result.
     */
    private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        String title = getString(R.string.Radio52899_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Parent class names come from the activity_000_classes string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Mirrors AudioService broadcasts in the control bar. It is created and registered in onStart
     * for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR, and
     * it is unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When the service plays a different playlist, or is not bound yet
            // (isPlayingThisPlaylist is false for a null audioService), its broadcasts must not
            // overwrite this screen's title, time or buttons, so every action is dropped here.
            if ( ! isPlayingThisPlaylist())
                return;

            // The state arrives as an enum constant name. Enum.valueOf throws
            // IllegalArgumentException for a name that is not a PlaybackState constant and
            // NullPointerException when the extra is missing.
            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);

                switch (Enum.valueOf(AudioService.PlaybackState.class, state))
                {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before it is reset
                        // to 0.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared only if it is not already the no_track text, so a
                        // "no track" message survives a stop.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    case Preparing:
                        // While preparing, the title already shows the service's now-playing text,
                        // and the pause button replaces play even before any audio is heard.
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // syncPlayerState refreshes the time text and restarts the once-per-second
                        // progressUpdater chain, which only runs while the service reports it is
                        // playing.
                        syncPlayerState();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused is the only state that starts blinking. Every other handled state
                    // stops it and makes the time view visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;

                    default:
                        break;
                }

                // All rows are rebound after every handled STATE_CHANGED broadcast. trackList is
                // set in onCreate without a null check, so it is non-null here.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 when missing. It is fed both to the seek bar
                // and to TimeFormatter.format, so both share the same unit. With no seek bar (for
                // example after onStop) only the time text changes.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
                // A null or empty text becomes the no_track string. A non-empty text is blanked
                // while the service is stopped, unless the title already shows no_track. Example:
                // stopped service, title "Song A", broadcast "Song A" gives "".
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";

                setTrackTitleText(nowPlaying);
            }

            else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title; without an ERROR_MESSAGE extra the title is
                // left as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts; receiving
     * them changes nothing in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Last step before setAsSound for ringtone, notification and alarm requests. The pending type
     * and index are stored first because the rationale dialog and onRequestPermissionsResult read
     * them later. requestType (1, 2 or 3) doubles as the permission request code that
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void runWithStoragePermission(int requestType, int index)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;

        // WRITE_EXTERNAL_STORAGE is checked at runtime; when it is already granted the sound is
        // set at once in the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system asks for a rationale, a confirm dialog explains the request first.
            // Only OK leads on to the permission prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which holds requestType
                                // unless another request overwrote it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio52899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel, and any button other than OK, clears the pending
                                // request, so a later onActivityResult with WRITE_SETTINGS_REQUEST
                                // has nothing to replay.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back or touching outside the dialog clears the pending request the same
                        // way Cancel does.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(Radio52899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
        }
        else
        {
            // Group ids map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION,
            // 3 to TYPE_ALARM. Any other code sets nothing but still clears the pending request.
            switch (requestType)
            {
                case RINGTONE_GROUP_ID:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_GROUP_ID:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_GROUP_ID:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default: break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Handles Radio52899_PlaylistManager broadcasts. The playlist is not carried in the intent; it
     * is read from the manager's static current playlist, which expandPlaylist and savePlaylist
     * also write.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Stays false when no service is bound, which also keeps the setPlaylist calls below
            // from running on a null audioService.
            boolean updatePlayer = false;

            if ("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or already plays the list about to be replaced.
                if (audioService != null)
                    updatePlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                // Loaded lists always start with repeat OFF; shuffle comes from getPlaylistMode,
                // which at this point can still fall back to the old playlist's mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // A null current playlist leaves the screen and the service unchanged.
                Playlist loaded = Radio52899_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the view refresh so the new list already carries the service's
                    // current index and player state when the adapter binds its rows.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // Hands the loaded list back to the manager, which saves it under
                    // PLAYLIST_FILENAME.
                    savePlaylist();

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the list swap, the title, time and buttons are brought in line with
                    // the service.
                    syncPlayerState();

                    // syncPlayerState never touches the blink timer, so a service paused on this
                    // list needs blinking started explicitly.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            }

            else if ("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load (for example no saved file or one older than the requested maximum
                // age) leads to a fresh expansion from the resource arrays; its result returns as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            }

            else if ("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for PLAYLIST_LOADED: decided against the playlist that is about to
                // be replaced.
                if (audioService != null)
                    updatePlayer = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expanded = Radio52899_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (updatePlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Called even when the manager has no expanded playlist, so the refresh spinner
                // never outlives an EXPANDED broadcast.
                stopRefreshProgress();
            }

            else if ("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is an enum name parsed with Enum.valueOf, which throws for unknown
                // names. Only ERROR_EXPANDING has an effect, stopping the refresh spinner; loading
                // and saving errors keep the current list.
                String status = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    switch (Enum.valueOf(PlaylistStatus.class, status))
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default: break;
                    }
                }
            }
        }
    }

    /**
     * Installs newPlaylist in the service while keeping its place. When the service's list has the
     * same identity but different contents, the service's current track is looked up in the new
     * list so playback position survives a reload. When the service plays another playlist
     * entirely, nothing is changed. With either argument missing (null service or null list) the
     * method does nothing.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.prepare();

                // Callers assign playlist = newPlaylist before calling, so this compares the
                // service's list with the new one; equal lists need no index carry-over.
                if ( ! current.isEqualTo(playlist))
                {
                    // The service is playing a different playlist, so it keeps its own list; no
                    // playerState is copied and setPlaylist is skipped.
                    if ( ! current.isSamePlaylist(newPlaylist))
                        return;

                    // Preserve the index that is playing, looked up by item and then by uri
                    int checkIndex = current.getCurrentIndex();

                    // The stored index is trusted only while it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first as an item and then by uri. Example: service on index 4 with
                    // item X, X now at 6 in the new list, gives index 6.
                    if (checkIndex == -1 ||
                            ! AudioItem.areSame(current.getItem(checkIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            checkIndex = newPlaylist.indexOf(currentItem);

                            if (checkIndex == -1)
                                checkIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            checkIndex = -1;
                    }

                    // isValidIndex rejects -1 and out-of-range values, so a track not found keeps
                    // the new list's own current index.
                    if (newPlaylist.isValidIndex(checkIndex))
                        newPlaylist.setCurrentIndex(checkIndex);
                }

                // Copying the service state lets savePlaybackState write the real state name for
                // this list.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached when the service had no playlist, or after the carry-over above; playerType
            // 3 is the same value used at every other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Bound in onStart and, when not yet bound, in playTrack; both use BIND_AUTO_CREATE. The
     * connection callback is where the activity and service playlists are reconciled and where a
     * queued autoplay finally runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // serviceRef.get() can yield null; later steps check audioService before use, but
            // serviceBound is set regardless.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Controls are synced first so the title, time and buttons match the service before
            // any playlist swap.
            syncPlayerState();

            // syncPlayerState never starts the blink timer, so a service already paused on this
            // list needs it started here.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkHelper != null)
                    blinkHelper.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service receives this list without autoplay. A service on the same
                // playlist is kept and its instance adopted, so activity, adapter and service
                // share one Playlist object afterwards. A service on another playlist is left
                // alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)(trackList.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The launch intent's autoplay index is consumed once here; the return skips the
                // autoPlayPending branch so track 0 is not started as well. With no playlist yet,
                // refreshPlaylistView performs the same check once the list arrives.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1; autoPlayPending = false;
                    return;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through serviceRef. After connecting,
            // "audio_cache.dat" is selected before this activity's own "Radio52899_cache.dat" is
            // preloaded.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.preloadFile("Radio52899_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping cacheRequest on disconnect means no pending cache task outlives the
            // connection.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    protected LinearLayoutManager layoutManager;
    /**
     * Replaced wholesale on load and expand, passed to the adapter, and after onServiceConnected
     * may be the very instance the AudioService holds, so mode changes made on it affect both.
     */
    private Playlist playlist;
    private PendingTask cacheRequest;
    protected RecyclerView trackList;
    /**
     * Looked up lazily by setCurrentTimeText. It also hosts progressUpdater callbacks and is the
     * view the blink timer hides and shows.
     */
    private TextView timeCurrentView;
    /**
     * Found lazily in the Stopped branch and cleared in onStop; while null, position updates
     * change only the time text.
     */
    private SeekBar seekBar;
    /**
     * Cached track_title view. playTrack and onStop set it to null, and syncPlayerState sets the
     * title only while it is null, so those two paths cause one title refresh.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One Toast is reused by showToast so rapid messages replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Managed dialog ids: TRACK_INFO shows the collected info, CONFIRM is the indeterminate
     * progress dialog shown while info is fetched.
     */
    protected static final int TRACK_INFO_DIALOG_ID = 2;
    protected static final int CONFIRM_DIALOG_ID = 3;
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String PLAYLIST_FILENAME = "Radio52899_playlist.json";

    /**
     * The running info task; cancelled in onDestroy and when the progress dialog is cancelled, and
     * set to null once its result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity knows a
     * fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * String resource id of the app name, found once in onCreate; share messages fall back to
     * "listening to" this name.
     */
    int defaultArtIndex = -1;
    /**
     * Last stream url whose status query failed with code -1 or -3; isNewBadHtml compares with it
     * so that url is not queried again. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * trackInfoView and the trackInfo* fields feed the track info dialog in onPrepareDialog and
     * are saved and restored across recreation.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Mirror of the title text, kept even when no title view exists, so onCreate can restore it
     * after recreation.
     */
    private String statusText;
    /**
     * True when the resource arrays need the manager to expand them; drives loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * True only while a spinner is wanted but no refresh menu item exists yet; onCreateOptionsMenu
     * starts the spinner then.
     */
    private boolean refreshInProgress;
    private boolean refreshAvailable;
    private CacheSyncTask cacheTask;
    /**
     * Keys in the activity's own getPreferences file, separate from the shared file returned by
     * getPrefs.
     */
    private static final String CURRENT_LIST_INDEX = "listIndex";
    private static final String CURRENT_PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK_POSITION = "currentTrack";

    /**
     * -1 means no pending request. The pair survives the write-settings screen and permission
     * dialogs and is cleared at each end of that chain.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * themeColor and resolvedThemeColor start at a fixed value and are replaced by the first
     * applyTextColor call in onCreate.
     */
    private int themeColor = -536870913;
    private int resolvedThemeColor = -536870913;
    /**
     * serviceBound is set on connection; serviceBinding marks a bind already requested, so onStart
     * does not bind twice. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * With the ringtone, notification and alarm flags false those entries are not added to the
     * context menu, and onContextItemSelected ignores their group ids.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkOn = false;
    /**
     * Created during construction, so it posts to the activity's main thread; dialog work from
     * task callbacks goes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means nothing to autoplay.
     */
    private int autoPlayTrackIndex = -1;

    // Toggles the elapsed time view on and off while the player is not running
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Visibility follows the old blinkOn value before flipping it, so the first run
                // after construction hides the time view.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = ! blinkOn;
            }
        }
    });

    /**
     * Shuffle and repeat modes are stored in this shared file under the "AudioActivity" name,
     * apart from the per-activity scroll and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: stored PLAYLIST_MODE, then the current playlist's mode, then the service's
     * mode, then SEQUENTIAL. Example: nothing stored, no playlist, bound service in SHUFFLE gives
     * SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the activity's list and the service's list (possibly the same object),
     * then stores it so getPlaylistMode returns it from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();

        if (serviceList != null)
            serviceList.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call reads the new
                // name.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service is told through setRepeatMode rather than by setting its playlist field; the
     * local playlist field is set directly, then the mode name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is made once with empty text and reused; later calls only change its text
            // and show it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * False when either side is missing; otherwise the identity check is delegated to
     * Playlist.isSamePlaylist with the service's list, which may be null.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor)
    {
        // A vibrantColor of -1 leaves the control bar background unchanged; the text color is
        // applied either way.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        applyTextColor(textColor);
    }

    /**
     * Resolves the control bar's foreground color and tints the play, pause and stop icons and the
     * title and time texts with it.
     */
    private void applyTextColor(int newTextColor)
    {
        // -1 means the color is taken from the toolbar theme
        if (newTextColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                newTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = newTextColor;
            }
        }
        else
            themeColor = newTextColor;

        // resolvedThemeColor is the theme's accent derived from themeColor, or themeColor itself
        // when no toolbar theme is set; with -1 and no theme, themeColor keeps its previous value.
        resolvedThemeColor = themeColor;

        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
            resolvedThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(themeColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(themeColor);

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The result arrives
     * as PLAYLIST_EXPANDED and, because SAVE_AFTER_EXPANDING is true, is also saved under
     * PLAYLIST_FILENAME.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio52899_PlaylistManager.class);

        // Expansion always starts from repeat OFF and the stored shuffle mode, the same settings
        // onCreate uses for a list built directly.
        Playlist.PlaylistExpander playlistMaker = new Playlist.PlaylistExpander(this);

        playlistMaker.path = "Radio52899/radio_playlist_326599_130378_52899";

        playlistMaker.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistMaker.shuffleMode = getPlaylistMode();
        playlistMaker.repeatMode = Playlist.RepeatMode.OFF;

        playlistMaker.ownerClassName = getClass().getName();

        // The manager's static current playlist is replaced before the EXPAND request starts; the
        // EXPANDED handler reads the result back from the same slot.
        Radio52899_PlaylistManager.setCurrentPlaylist(playlistMaker.build());

        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52899_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52899_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52899_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52899_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts after the request is sent; stopRefreshProgress runs on EXPANDED or on
        // ERROR_EXPANDING.
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist, restores the saved scroll position and performs a queued
     * autoplay when the service is bound. Called after direct construction in onCreate and after
     * each load or expansion.
     */
    private void refreshPlaylistView()
    {
        if (trackList == null)
            return;

        // The first call creates the adapter with this activity as both item-click and
        // context-menu listener; later calls only swap its playlist.
        if (trackList.getAdapter() == null)
            trackList.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio52899));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)(trackList.getAdapter());
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The position written by savePlaybackState is restored here; 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int firstVisiblePosition = prefs.getInt(CURRENT_LIST_INDEX, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstVisiblePosition);
        }

        if (playlist != null && audioService != null)
        {
            // Example: index 3 queued, service paused on another list, so track 3 plays; service
            // playing this list, so nothing plays and the index is dropped.
            if (autoPlayTrackIndex >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);

                // Autoplay starts only when the service is stopped, or is paused on another list,
                // so a running session is never restarted. The requested index is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                    playTrack(autoPlayTrackIndex);

                autoPlayTrackIndex = -1;
            }

            else
            {
                // With nothing queued the method ends here; autoPlayPending is already false.
                if ( ! autoPlayPending)
                    return;

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && ! sameList))
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * With a menu item the spinner replaces its action view at once; without one, the wish is
     * remembered in refreshInProgress for onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        }
        else
            refreshInProgress = true;
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        // Cleared in both cases so a later onCreateOptionsMenu does not restart the spinner.
        refreshInProgress = false;
    }

    /**
     * Saves only when a layout manager exists. NO_POSITION (-1), as with an empty list, is stored
     * as 0. The player state is written by name, so playerState must not be null.
     */
    private void savePlaybackState()
    {
        int listIndex = 0;

        if (layoutManager != null)
        {
            // A partly visible top row is skipped, so the saved position is the first row shown
            // whole.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            // Uses the activity's private preferences, read back by refreshPlaylistView.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(CURRENT_LIST_INDEX, listIndex);
                    if (playlist != null)
                    {
                        editor.putString(CURRENT_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_POSITION, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Brings the controls in line with the service, only when it is on this playlist. Called from
     * onStart, on connection, on the Playing state and after list swaps.
     */
    private void syncPlayerState()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is only set while titleView is null, which happens after playTrack or
                // onStop cleared it.
                if (titleView == null)
                    setTrackTitleText(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                // A position of -1 means none is known and shows "0:00".
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    // Removing first keeps one progressUpdater chain running even when this is
                    // called repeatedly; the updater reschedules itself every 1000 ms while
                    // playing.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setCurrentTimeText("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of play and pause is visible; pause only when the service is playing this
        // activity's playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null url different from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null && ! html.equals(lastBadHtml));
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                           DialogInterface.OnCancelListener cancelListener)
    {
        // One click listener serves both buttons and tells them apart by which; the cancel
        // listener covers back presses and outside touches.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Clears the task references at once, then posts the dialog work to the handler so it runs on
     * the main thread even when called from a task callback.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed before the info dialog opens;
                    // trackInfoScrollY resets so a new item starts at the top.
                    removeDialog(CONFIRM_DIALOG_ID);
                    setTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * empty() is compared by reference, so only that shared instance means "no info". With stream
     * info the title becomes the item title, a blank line, then the stream title, for example
     * "Station", "", "Song". Artist, album and year are always cleared here.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;

        if (info != null && info != ShoutcastInfo.empty())
        {
            // Lines are joined with the platform line separator.
            String line = System.getProperty("line.separator");

            if (info.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + line + line + info.getStreamTitle();
            else
                trackInfoTitle = item.title;

            // A non-zero status picks the online text, zero the offline text. Then the current and
            // unique listener counts, peak and maximum listeners and bitrate follow, one formatted
            // resource string per line.
            shoutcastText = getString(
                    info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)
                    + line + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + line + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + line + getString(R.string.metadata_max_listeners,
                    info.maxListeners)
                    + line + getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Needs a bound cache service and a non-empty path; the service turns the path into a file
     * location that is then checked on disk.
     */
    private boolean isCachedFileAvailable(String filePath)
    {
        return cacheService != null && filePath != null && filePath.length() > 0 &&
                new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Sets up the controls and the list, restores the track info and refresh state from the
     * bundle, then either asks the manager to load the playlist or builds it directly. The service
     * is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52899_activity_title);

        // Create player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The stub becomes the radio control bar.
            stub.setLayoutResource(R.layout.radio_controls);

            // -1 is View.NO_ID, so the inflated layout keeps the ids from its own layout file
            // instead of taking the stub's.
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null)
                stub.setVisibility(View.GONE);
        }

        // play, pause and stop are cached and routed to onClick; the cached play and pause views
        // are reused by updatePlayPauseButtons.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Used without a null check here and in the receivers, so audio_main must contain
        // R.id.recycler.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (defaultArtIndex == -1)
            defaultArtIndex = ResourceNames.getAppNameResId(this);

        boolean restored = false;

        // Bundle keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // Restored counts as true when a track info fetch was running or its dialog was open.
            restored = (pendingTrackItem != null || showingTrackInfo);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitleText(statusText);

            // A spinner wanted before recreation is started again once the menu exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Only cleared here; it is read by onServiceConnected and refreshPlaylistView.
        autoPlayPending = false;

        // If the manager is not busy loading, the playlist source is decided now; otherwise its
        // pending broadcast will deliver the list.
        if ( ! Radio52899_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52899_track_types,
                    R.array.Radio52899_track_files);

            if (playlistExpandable)
            {
                refreshAvailable = true;
                // Max age 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 is passed after
                // restoring track info state.
                loadPlaylist(restored ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Lists that need no expansion are built at once from the four resource arrays and
                // shown without involving the manager.
                Playlist.PlaylistExpander playlistMaker = new Playlist.PlaylistExpander(this);

                // This is the name used for the json playlist file if one gets generated
                playlistMaker.path = "Radio52899/radio_playlist_326599_130378_52899";

                playlistMaker = playlistMaker.fromResources(this, R.array.Radio52899_track_files,
                        R.array.Radio52899_track_titles, R.array.Radio52899_track_descriptions,
                        R.array.Radio52899_track_types);
                playlistMaker.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistMaker.shuffleMode = getPlaylistMode();
                playlistMaker.repeatMode = Playlist.RepeatMode.OFF;

                playlistMaker.ownerClassName = getClass().getName();
                // Built with the stored shuffle mode and repeat OFF, matching the manager paths.
                playlist = playlistMaker.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the flags are computed; after recreation the bundle values are
            // kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio52899_track_types, R.array.Radio52899_track_files);
                refreshAvailable = playlistExpandable;
            }

            if (Radio52899_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes applyTextColor take the toolbar theme's text color before any swatch arrives.
        applyTextColor(-1);
    }

    /**
     * maxAge is in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED,
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.action.LOAD", null, this,
                Radio52899_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.action.SAVE", null, this,
                Radio52899_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager saves its static current playlist, so it is set before the SAVE request
        // starts.
        Radio52899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Context menu groups; the first three also serve as permission request codes
    private static final int RINGTONE_GROUP_ID = 1;
    private static final int NOTIFICATION_GROUP_ID = 2;
    private static final int ALARM_GROUP_ID = 3;
    private static final int SHARE_GROUP_ID = 4;
    private static final int TRACK_INFO_GROUP_ID = 6;
    private static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private static final int DOWNLOAD_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private static final int PLAY_GROUP_ID = 14;
    private static final int PLAY_ALT_GROUP_ID = 15;
    private static final int PAUSE_GROUP_ID = 16;
    private static final int STOP_GROUP_ID = 17;
    private static final int RESET_GROUP_ID = 18;
    private static final int DELETE_GROUP_ID = 19;
    /**
     * Request code for the system write-settings screen; distinct from the permission codes 1 to 3
     * so onActivityResult can tell it apart.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Each entry uses the action as group id and the track index as item id, which is how
     * onContextItemSelected recovers both. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        AudioItem item;

        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, since setAsSound refuses ringtones on
            // devices without it.
            if (ringtoneAllowed && hasTelephony())
                menu.add(RINGTONE_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(NOTIFICATION_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(ALARM_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(SHARE_GROUP_ID, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateTrackContextMenu; -1 marks items not built
        // there.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        AudioItem audioItem = null;
        Intent intent = null;

        int menuIndex = item.getGroupId();

        switch (menuIndex)
        {
            // Ringtone, notification and alarm each go write-settings first
            // (askWriteSettingsPermission), then storage permission (runWithStoragePermission),
            // then setAsSound.
            case RINGTONE_GROUP_ID:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        runWithStoragePermission(RINGTONE_GROUP_ID, trackIndex);
                    else
                        askWriteSettingsPermission(RINGTONE_GROUP_ID, trackIndex);
                }
                return true;
            }

            case NOTIFICATION_GROUP_ID:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        runWithStoragePermission(NOTIFICATION_GROUP_ID, trackIndex);
                    else
                        askWriteSettingsPermission(NOTIFICATION_GROUP_ID, trackIndex);
                }
                return true;
            }

            case ALARM_GROUP_ID:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        runWithStoragePermission(ALARM_GROUP_ID, trackIndex);
                    else
                        askWriteSettingsPermission(ALARM_GROUP_ID, trackIndex);
                }
                return true;
            }

            case TRACK_INFO_GROUP_ID:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Showing CONFIRM lets onPrepareDialog start the fetch for
                        // pendingTrackItem.
                        pendingTrackItem = audioItem;
                        showDialog(CONFIRM_DIALOG_ID);
                    }
                }
                return true;
            }

            case SHARE_GROUP_ID:
            {
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // An empty text, as with an item lacking both title and uri, falls
                            // back to "listening to" the app name.
                            String message = buildListeningText(audioItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ResourceNames.getName(this, defaultArtIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            }

            // Queues a cache download whose completion fires a PLAY PendingIntent for this track
            // and playlist; live streams and items that are not downloadable are skipped.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                    {
                        // Every PendingIntent gets a fresh request code from IdGenerator.next();
                        // PendingIntents that differ only in extras would otherwise match one
                        // another.
                        int playIntentId = IdGenerator.next();

                        Playlist clist = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                        if (clist != null)
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", clist.id);
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio52899_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty())
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);

                        // A nested PendingIntent for the manager's load request travels with the
                        // play intent, so the playlist can be reloaded from PLAYLIST_FILENAME when
                        // the play request runs.
                        Intent playlistReadyIntent = Radio52899_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistReadyIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, playIntentId, intent, 0);

                        if (playIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the download is
                            // started as a service command carrying the same play intent.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            // break, unlike the returns in the other cases, leads to the analytics
                            // calls after the switch.
                            break;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }

            // Download without autoplay; the same live-stream and downloadable checks apply.
            case DOWNLOAD_GROUP_ID:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case CANCEL_DOWNLOAD_GROUP_ID:
            {
                // Cancelling requires a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                return true;
            }

            // Deleting a cached file works with or without a bound cache service.
            case DELETE_GROUP_ID:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            case RESET_GROUP_ID:
            {
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;

                    // For the track the service is on, the player position is reset along with the
                    // cached progress; other tracks only get their cached progress set to 0, which
                    // needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();

                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        handled = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                        handled = true;
                    }

                    // Rows are rebound only when something was reset.
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            // Both play entries start the track through playTrack, then fall to the analytics
            // calls.
            case PLAY_GROUP_ID:
            case PLAY_ALT_GROUP_ID:
            {
                playTrack(trackIndex);
                break;
            }

            case PAUSE_GROUP_ID:
            {
                // Pause and stop only act on the track the service is currently on in this
                // playlist; both use the service's own action strings.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case STOP_GROUP_ID:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only through the break in the download-and-play and play cases.
        getEventName();
        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes, such as a click on no row, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The share item is shown as an always-visible action with its icon, or removed. The refresh
     * item is kept only when refreshAvailable, and any spinner waiting for it starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // refreshMenuItem is set just above, so startRefreshProgress now replaces its action
            // view and clears the flag.
            if (refreshInProgress)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        // This entry only ever shows a "no current track" toast.
        if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // The scroll position is saved before expanding, so refreshPlaylistView restores it
            // when the expanded list arrives.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.repeat_mode_all)
        {
            // Repeat entries need a playlist; without one they fall to super.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share)
        {
            String message = "";

            // The service's now-playing text and current item uri are preferred; the playlist's
            // current item comes next; the app name is the last fallback.
            if (audioService != null && audioService.hasCurrentTrack())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, trackTitle);

                // Example: text "Song", shareable uri "u" gives the listening_to text for "Song"
                // followed by " u".
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
                message = buildListeningText(playlist.getCurrentItem());

            if (message.length() == 0)
                message = getString(R.string.listening_to, ResourceNames.getName(this, defaultArtIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            // The shuffle entries set the mode but leave handled false, so the item is also passed
            // to super.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop)
        {
            // Stop is handled even without a bound service, in which case nothing is sent.
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
        }

        if ( ! handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads into the same content ad layout as onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys written here are read back in onCreate; pendingTrackItem is written only when a
        // fetch is running.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is shown; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Refresh state and the expandable flag are restored so onCreate and onCreateOptionsMenu
        // need not recompute them.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onDestroy()
    {
        // A running info task is cancelled so its callback does not post to a destroyed activity's
        // handler.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        // The service binding and receivers are released in onStop; here only the reference is
        // dropped.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Routes control bar clicks. Play, pause and stop go to the service as intent actions.
     * Previous and next go to the service when it is on this list and move the local playlist
     * cursor otherwise. Shuffle toggles the stored mode, and repeat cycles through its three
     * modes.
     */
    @Override
    public void onClick(View view)
    {
        Intent intent;

        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service gets this playlist before PLAY, so play always targets this list's
                // current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // Only the local cursor moves; nothing plays until play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    // MANUAL marks a user-driven move; the adapter then shows the new current row.
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads getPlaylistMode, so it follows the stored mode rather than the
            // playlist's field.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycle: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF; with no
            // playlist the current mode counts as OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default: break;
            }
        }
    }

    /**
     * Request codes 1 to 3 come from runWithStoragePermission and map to the same sound types; the
     * index is the one stored there. A denied or empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_GROUP_ID:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every code, including those passed to super.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning from the system write-settings screen: the result code carries no decision, so
     * canWriteSettings is checked again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if ( ! canWriteSettings())
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            else
            {
                // With access granted and a request still pending, the chain continues at the
                // storage-permission step.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    runWithStoragePermission(pendingRingtoneType, pendingTrackIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setTrackTitleText(String text)
    {
        // statusText is updated even when no title view exists, so onSaveInstanceState keeps the
        // latest text.
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String textOrTime)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(textOrTime);
    }

    /**
     * Marks the track current on the local list, then, with a bound service, hands it the list and
     * sends PLAY for that index. The item is looked up through the adapter, so no adapter or an
     * index it does not know stops the method after the local index change.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter)(trackList.getAdapter());
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item == null)
            return;

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);

            startService(intent);
            // Clearing titleView lets the next syncPlayerState set the title again.
            titleView = null;

            // When the service reference exists but the connection is marked unbound, the same
            // PLAY intent is used to bind again; otherwise the controls sync at once.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
                syncPlayerState();
        }
    }

    /**
     * Updates the position once per second. It reschedules itself on the seek bar when one exists,
     * otherwise on the time view, and stops as soon as the service no longer reports playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" and is passed to the seek bar as it is.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * From API 23 writing system settings needs the user's explicit grant, which
     * Settings.System.canWrite reports; earlier versions need no such grant.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        boolean hasTelephony = telephony == null || (telephony.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE);

        return hasTelephony;
    }

    /**
     * First step of the sound-setting chain. The pending request is stored, then OK opens the
     * system write-settings screen for this package and the answer returns to onActivityResult
     * under WRITE_SETTINGS_REQUEST.
     */
    private void askWriteSettingsPermission(int requestType, int index)
    {
        pendingRingtoneType = requestType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                return;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button clear the pending request.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. External
     * storage must be mounted, the index valid, the item not a live stream, and ringtones need
     * telephony; each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int type)
    {
        String sdState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ( ! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the
                        // RingtoneManager type; its reply broadcasts go to SetRingtoneReceiver.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. In this class it is only called from setAsSound, whose callers
     * pass one of those three types.
     */
    private String getSoundTypeName(int soundType)
    {
        int nameId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    /**
     * Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". A URL item
     * appends a space and its uri. Without a title the uri alone is used. A non-empty result is
     * wrapped in listening_to.
     */
    private String buildListeningText(AudioItem item)
    {
        String message = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String trackTitle = item.title;
                String albumString = item.album;
                String artistString = item.artist;
                String yearString = item.year;

                boolean hasAlbum = albumString != null && albumString.length() > 0;
                boolean hasArtist = artistString != null && artistString.length() > 0;
                boolean hasYear = yearString != null && yearString.length() > 0;

                // Example: artist "B" with no album or year gives "Song (B)"; album "A" and artist
                // "B" gives "Song (A, B)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";

                    if (hasAlbum)
                    {
                        trackTitle += albumString;
                        if (hasArtist)
                            trackTitle += ", " + artistString;
                        if (hasYear)
                            trackTitle += ", " + yearString;
                    }
                    else if (hasArtist)
                    {
                        trackTitle += artistString;
                        if (hasYear)
                            trackTitle += ", " + yearString;
                    }
                    else if (hasYear)
                        trackTitle += yearString;

                    trackTitle += ")";
                }

                message = trackTitle;

                // Only uris the item reports as shareable are appended.
                if (item.hasShareableUri())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) // Using this as url if no title
                message = item.uri;
        }

        // An empty result stays empty so callers can detect it and use their own fallback.
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean parentChanged = super.onPrepareOptionsMenu(menu);

        return parentChanged;
    }

    /**
     * Binds the AudioService if no bind is under way and registers the three receivers, then syncs
     * the controls. onStop undoes each step, so every start registers fresh receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reread on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3, the same value set on the service elsewhere;
        // serviceBinding stops a second bind before the connection arrives.
        if ( ! serviceBound && ! serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter; the null checks keep a receiver from being
            // registered twice.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Syncs against whatever service is known now; the connection callback syncs again once
        // binding completes.
        syncPlayerState();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and player state are written on every pause so refreshPlaylistView
        // can restore them.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable lists the manager's stored status decides: EXPANDED triggers a new
        // expansion, SAVED a load with one day (86,400,000 ms) as maximum age; any other status
        // does nothing.
        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio52899_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving.
        if (playlistExpandable && ! Radio52899_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in progress, since serviceBinding is set before the
        // connection arrives.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Position updates stop while the activity is not visible; syncPlayerState restarts them.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // Blinking stops and the time view is left visible for the next start.
        if (blinkHelper != null && timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Both views are found again lazily after restart.
        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Managed dialogs: each id is created once and reused until removeDialog, and onPrepareDialog
     * fills or starts it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater infater = LayoutInflater.from(this);
                // The track info view is inflated once and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = infater.inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so the dialog is not reopened after
                // recreation.
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case CONFIRM_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch, drops the pending item
                // and removes the dialog so the next showDialog builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(CONFIRM_DIALOG_ID);
                        }
                    }
                });

                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // Not building every time now
                if (showingTrackInfo && trackInfoView != null)
                {
                    // A missing or empty title shows the track_has_no_title text.
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // This section and the four below follow one pattern: a non-empty value shows
                    // its heading, divider and text; an empty or null value hides all three.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied after layout through post, and
                            // only when the description section is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;

            case CONFIRM_DIALOG_ID:
            {
                // Starts the info fetch for pendingTrackItem. Live streams query station metadata,
                // assets are read through a file descriptor, other tracks are read from their uri;
                // with no pending item an error dialog is shown instead.
                if (pendingTrackItem != null)
                {
                    final AudioItem trackItem = pendingTrackItem;

                    if (trackItem.type.isLiveStream())
                    {
                        // A url that failed before with -1 or -3 is not queried again and gets
                        // empty info instead.
                        if (isNewBadHtml(trackItem.uri))
                        {
                            pendingTrackItem = trackItem;
                            MetadataTask.DownloadCallback callback =
                                    new MetadataTask.DownloadCallback()
                                    {
                                        @Override
                                        public void onMetadata(ShoutcastInfo shoutcastInfo)
                                        {
                                            showTrackInfo(trackItem, shoutcastInfo);
                                        }

                                        @Override
                                        public void onError(String url, int code)
                                        {
                                            // A url whose server has no status page (-1) or sends
                                            // no status line (-3) is stored in lastBadHtml and the
                                            // task reference dropped before the info is shown.
                                            if (code == -1 || code == -3)
                                            {
                                                lastBadHtml = url;
                                                currentTask = null;
                                            }
                                        }
                                    };

                            // The task is kept in currentTask so cancelling the progress dialog or
                            // destroying the activity can cancel it.
                            MetadataTask task = new MetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                        else
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            // Runs when the task delivers its result; null info still opens the
                            // dialog through showTrackInfo with empty stream info.
                            public void onTrackInfo(final TrackInfo info) {
                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null && info != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(CONFIRM_DIALOG_ID);

                                            // An untagged title falls back to the item's own.
                                            trackInfoTitle = info.title != null && info.title.length() > 0 ?
                                                    info.title : trackItem.title;
                                            trackInfoArtist = info.artist;
                                            trackInfoAlbum = info.album;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                                else if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(CONFIRM_DIALOG_ID);
                                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        };

                        if (trackItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            currentTask = task;
                            try
                            {
                                String filename = trackItem.uri;
                                // The playlist folder is prefixed to the asset name; example:
                                // folder "radio" and uri "a.mp3" give "radio/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;

                                if (folder != null && ! "".equals(folder))
                                    filename = folder + "/" + filename;

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor; the catch below handles that.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            }
                            catch (IOException e)
                            {
                                // On failure the fetch state is cleared and an error dialog naming
                                // the uri replaces the progress dialog.
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(CONFIRM_DIALOG_ID);

                                            DialogInterface.OnClickListener clickListener =
                                                    new DialogInterface.OnClickListener()
                                                    {
                                                        public void onClick(DialogInterface dlg, int which)
                                                        {
                                                            dlg.cancel();
                                                        }
                                                    };

                                            android.support.v7.app.AlertDialog.Builder builder =
                                                    new android.support.v7.app.AlertDialog.Builder(Radio52899.this)
                                                            .setMessage(getString(R.string.could_not_read_audio_file,
                                                                    trackItem.uri))
                                                            .setPositiveButton(android.R.string.ok, clickListener)
                                                            .setNegativeButton(android.R.string.cancel, clickListener);
                                            builder.create().show();
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Non-asset tracks are read from their uri by StreamInfoTask, which
                            // reports through the same callback.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            currentTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, for example after recreation lost it, the progress
                    // dialog is replaced by an error dialog.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(CONFIRM_DIALOG_ID);

                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dlg, int which)
                                    {
                                        dlg.cancel();
                                    }
                                };

                                android.support.v7.app.AlertDialog.Builder builder =
                                        new android.support.v7.app.AlertDialog.Builder(Radio52899.this)
                                                .setMessage(getString(R.string.error_could_not_get_selected_item))
                                                .setPositiveButton(android.R.string.ok, clickListener)
                                                .setNegativeButton(android.R.string.cancel, clickListener);
                                builder.create().show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Background pass that reconciles the cache service's per-track state with the playlist and
     * the player. It reads the owning activity's fields through activity and stops its loops early
     * once cancelled; the result tells whether any state changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio52899 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] args) {
            String url;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            boolean updated = false;
            boolean isWifi;
            boolean isCellular;

            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                // isWifi holds NetworkState.isStorageAvailable() and isCellular holds
                // NetworkState.isOnline().
                isWifi = NetworkState.isStorageAvailable();
                isCellular = NetworkState.isOnline();

                if (activity.audioService != null)
                {
                    // Only when the service plays this playlist is its current item matched;
                    // otherwise AudioItem.empty() is used.
                    boolean matches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem = matches ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    for (int i = 0, size = activity.playlist.size();
                         i < size && ! isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        url = item.uri;
                        boolean isPlaying = item.isSameAs(audioItem);

                        if (activity.cacheService.isDownloaded(url))
                        {
                            cacheItem = activity.cacheService.getItem(url);

                            // Pinned items stay pinned only when isWifi holds and the cached file
                            // exists; otherwise the flag is cleared.
                            if (cacheItem.pinned)
                            {
                                if ( ! (isWifi && activity.isCachedFileAvailable(cacheItem.filePath)))
                                {
                                    activity.cacheService.setFlag(url, false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // An unpinned DOWNLOADED item is pinned when isWifi holds and its
                                // file exists, otherwise reset to NONE.
                                if (isWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                    activity.cacheService.setFlag(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                updated = true;
                            }

                            // The state is read from the cacheItem fetched above, before the calls
                            // just made.
                            state = cacheItem.state;
                            // Queued items are downloaded when isCellular holds, unless they are
                            // live streams or not downloadable.
                            if (isCellular && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && ! item.type.isLiveStream())
                                    activity.cacheService.downloadFile(item.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && ( ! matches || ! isPlaying))
                            {
                                // Items marked playing or streaming that the service is not on are
                                // set to STOPPED.
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        if (matches && isPlaying)
                        {
                            // The current item gets STREAMING or PLAYING from the service; a
                            // paused service gives PAUSED.
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);

                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service only the pinning and DOWNLOADED checks run.
                    for (int i = 0, size = activity.playlist.size();
                         i < size && ! isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        url = item.uri;

                        if (activity.cacheService.isDownloaded(url))
                        {
                            cacheItem = activity.cacheService.getItem(url);

                            if (cacheItem.pinned)
                            {
                                if (isWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                    continue;

                                activity.cacheService.setFlag(url, false);
                                updated = true;
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isWifi && activity.isCachedFileAvailable(cacheItem.filePath))
                                    activity.cacheService.setFlag(url, true);
                                else
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                updated = true;
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task works with plain Objects.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object updated)
        {
            // Runs on the main thread; rows are rebound only when the pass was not cancelled and
            // changed something.
            if ( ! isCancelled())
            {
                if (((Boolean)updated).booleanValue() && activity.trackList != null)
                {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
