/*
 * Activity that shows one radio playlist in a RecyclerView and drives playback of it through a
 * bound AudioService. onCreate either builds the playlist at once from resource arrays or asks
 * Radio52897_PlaylistManager to load or expand it, and PlaylistManagerReceiver takes the result.
 * The playlist then goes to the audio service, and AudioServiceReceiver mirrors the service's
 * state, position and now-playing text into the play, pause and stop controls, the time text and
 * the seek bar. Context menu groups start per-track actions: track info dialogs, sharing, setting
 * a ringtone after a permission flow, and cache downloads. The fields playlist and audioService
 * are shared by nearly every method, and many of them skip their work while either is null.
 * onStart binds the service and registers the receivers, and onStop undoes both.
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

public class Radio52897 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static flag that nothing in this activity reads or writes.
     */
    private static boolean defaultFlag = true;
    /**
     * One helper shared by every instance of this activity, used only by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    /**
     * Created in onCreate. setupPlaylistAdapter and savePlaybackState use it to restore and record
     * the scroll position.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True while the track info dialog (id 2) should be on screen. The dialog's OK and cancel
     * handlers clear it, and onCreate restores it from the "ShowingTrackInfo" key.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and it is saved as "GettingTrackInfo" so a fetch can restart after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Info task that is running, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * -1 until onCreate stores the app name resource id. The share actions use it as fallback text
     * when no track text can be built.
     */
    int nameIndex = -1;
    private int toolbarSwatchColor;
    private String statusText;
    private Playlist playlist;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Context menu group (1, 2 or 3) and track position of a ringtone request that is waiting on a
     * permission dialog or the system settings screen. -1 in either field means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private Toast toast = null;
    /**
     * Base and accent colours for the control strip. applyToolbarColors replaces both before the
     * controls are tinted.
     */
    private int baseToolbarColor = -536870913;
    private int toolbarColor = -536870913;
    /**
     * audioServiceBound becomes true only in onServiceConnected. serviceBindRequested becomes true
     * as soon as bindService is called. onStart checks both so it does not bind twice, and onStop
     * unbinds when either is set.
     */
    private boolean audioServiceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. Of these, only shareAllowed starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private TextView timeCurrentView;
    /**
     * Visibility phase of the time text. The blink timer's runnable flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the thread that
     * created it, which is where the views are touched.
     */
    private final Handler uiHandler = new Handler();
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Uri whose stream status request last failed with error code -1 or -3. isNewBadHtml compares
     * against it, and it is saved under "LastBad7Html". It is volatile because a task callback can
     * write it while the UI thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. This
     * decides the load path in onCreate and onRestart, and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again on the next onPause.
     */
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before the options menu existed.
     * onCreateOptionsMenu then shows it, and the value is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshProgressShown;
    /**
     * Whether the refresh menu entry is kept; onCreateOptionsMenu removes it when false.
     */
    private boolean needRefreshAction;
    /**
     * autoPlayTrack holds the "AutoPlayTrack" extra of a fresh launch, and autoPlayPending asks
     * for track 0. Whichever code first has both a playlist and a service acts on them and resets
     * both, so a track starts at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private PendingTask pendingTaskRef;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Connection for AudioCacheService. On connect it keeps the service and points it at two named
     * data files. On disconnect it marks the service unbound.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder carries a reference to the service, and get() returns the service
            // instance.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio52897_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            // audioCacheService itself is kept, so the context menu keeps calling the old instance
            // directly instead of falling back to intents.
            cacheServiceBound = false;
            pendingTaskRef = null;
        }

    };

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Radio52897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {

        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {

        // Reachability of the parent screen is decided by the shared theme helper for the
        // "material" key.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Connection for AudioService. Once connected it reconciles the activity's playlist with the
     * one the service holds and then starts any auto play that was asked for.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Brings the title, time and play/pause buttons up to date now that the service can be
            // asked.
            updatePlaybackUi();

            // A paused track of this playlist makes the time text blink, as it does when a Paused
            // state broadcast arrives.
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {

                Playlist managerPlaylist = audioService.getPlaylist();

                // When the service already holds a non-empty playlist that is the same as ours,
                // the activity adopts the service's instance so both share one current index and
                // state. When the service holds none or an empty one, ours is handed over. A
                // different non-empty playlist in the service is left alone.
                if ((managerPlaylist != null) && (managerPlaylist.size() != 0)) {

                    if (playlist.isSamePlaylist(managerPlaylist)) {
                        playlist = managerPlaylist;
                        // Player type 3 and auto play off are set before any play request, as
                        // every play path in this activity does.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(managerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track from the launch intent wins over the plain auto play flag.
                // Both are reset so a later reconnect does not start the track again.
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

            audioServiceBound = false;
        }

    };

    /**
     * Builds the share text for one track. Example: title "Song", album "A", year "1999" gives
     * "Song (A, 1999)". A remote item then has " " plus its uri appended. With no title the uri
     * alone is used. The result is wrapped in the listening_to string unless both title
     * and uri are empty.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {

            String browsedText = item.title;

            if ((browsedText != null) && (browsedText.length() > 0)) {

                String albumTitle = item.album;
                String albumArtistTitle = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = (albumTitle != null) && (albumTitle.length() > 0);
                boolean hasArtist = (albumArtistTitle != null) && (albumArtistTitle.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                // The parentheses appear only when at least one of album, artist and year is
                // present. Example: title "Song", no album, artist "B", year "1999" gives "Song
                // (B, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    browsedText += " (";

                    if (hasAlbum) {
                        browsedText += albumTitle;

                        if (hasArtist) {
                            browsedText += ", " + albumArtistTitle;
                        }

                        if (hasYear) {
                            browsedText += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        browsedText += albumArtistTitle;

                        if (hasYear) {
                            browsedText += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        browsedText += trackYear;
                    }

                    browsedText += ")";
                }

                // hasShareableUri decides whether the link goes into the text; local items are
                // shared as text alone.
                if (item.hasShareableUri()) {

                    if (browsedText.length() > 0) {
                        browsedText += " ";
                    }

                    browsedText += item.uri;
                }

                nowPlayingText = browsedText;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                nowPlayingText = item.uri;
            }
        }

        // "" is returned unwrapped so callers can test for length 0 and use the app name instead.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Maps a RingtoneManager type to its label for error messages. Any other value throws, so
     * callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        switch (ringtoneType) {

        case RingtoneManager.TYPE_NOTIFICATION:

            return getString(R.string.notification_sound);

        case RingtoneManager.TYPE_RINGTONE:

            return getString(R.string.ringtone);

        case RingtoneManager.TYPE_ALARM:

            return getString(R.string.alarm_sound);

        default:

            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * ringtoneType here is the context menu group (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager constant. It also serves as the permission request code, so
     * onRequestPermissionsResult can map it back. The request is stored in the pending fields
     * first because the permission answer arrives later in a separate callback.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system asks for a rationale, a confirm dialog explains the request first.
            // Its OK button then asks for the permission, and Cancel or dismissal drops the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The callback reads pendingRingtoneType rather than the
                                    // parameter. The field still holds the same group value unless
                                    // another request replaced it in the meantime.
                                    ActivityCompat.requestPermissions(Radio52897.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {

                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No rationale is needed, so the permission is asked for directly with the group
                // as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {

            // The permission is already held, so the group is turned into its RingtoneManager type
            // at once. Example: group 2 runs setAsRingtone(trackIndex, TYPE_NOTIFICATION).
            switch (ringtoneType) {

            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            // The request ends here, so the pending values go back to -1.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, and a valid index with an
     * item. Each failure shows its own toast. Live streams are refused, and so is the ringtone
     * type on a device without telephony. Otherwise item, folder and type go to SetRingtoneService
     * as intent extras.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {

        String sdCardStatus = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            String message = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist from the resource arrays. The
     * intent carries only resource ids and a file name, so the playlist settings (path, order,
     * repeat off, owner class) are handed over through the static setCurrentPlaylist before
     * startService. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_EXPANDED or
     * ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio52897_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52897/radio_playlist_326599_130378_52897";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The saved shuffle order is used so an expanded playlist keeps the user's choice.
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio52897_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52897_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52897_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52897_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52897_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52897_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status.
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, so the adapter is
     * never rebuilt. It then scrolls to the saved "listIndex" and performs any requested auto play
     * that was waiting for both a playlist and a service.
     */
    private void setupPlaylistAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The activity is passed three times, as click listener, context menu listener and
        // context.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio52897));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The position comes from savePlaybackState and defaults to the top when none was
            // saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {

            // Auto play is skipped when the service is busy, meaning not stopped and either
            // playing or paused on this same playlist. Example: service paused on another
            // playlist, so the requested track is played. Service paused on this playlist, so the
            // request is dropped and the user's paused track stays.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!audioService.isStopped() && (!audioService.isPaused() || samePlaylist)) {
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    // Same rule as for an explicit track, written in another form, but it starts
                    // track 0.
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (!audioService.isStopped() && !(audioService.isPaused() && !samePlaylist)) {
                        autoPlayPending = false;
                        return;
                    }

                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Shared preference file that holds the shuffle and repeat modes under a fixed name. The list
     * position and player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {

        return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of precedence: the stored mode, then the current playlist's mode, then the service's,
     * then SEQUENTIAL. The stored string is parsed with valueOf, so it must be a constant name as
     * setPlaylistMode writes it.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {

        String stored = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode playMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (playMode == null) {

            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playMode;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It stores the mode with a synchronous commit and shows the message only when it
     * is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist managerPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (managerPlaylist != null) {
            managerPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * Sends the current playlist to the manager through the static setCurrentPlaylist, as
     * expandPlaylist does, and asks it to write the JSON file named in the intent.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.action.SAVE", null, this,
                Radio52897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52897_playlist.json");
        Radio52897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, and
     * onContextItemSelected reads both back. Only the share entry is on by default; the ringtone,
     * notification and alarm entries depend on their flags.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the item exists; a null item gets a
                // generic header instead.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag, matching the check in
            // setAsRingtone.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The item id is the track position. An id of -1 cannot come from the track menu, so it goes
     * to the superclass. Cases are matched by group id; the default branch, though written first,
     * runs only when no group matches.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        boolean handled = true;
        int groupId = item.getGroupId();

        switch (groupId) {
        default:

            handled = super.onContextItemSelected(item);
            break;

        // Group 6: the item is stored and the progress dialog opened. onPrepareDialog for id 3
        // then starts the fetch that fills the info dialog.
        case 6:

            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {

                    audioItem.type.isLiveStream();

                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        // Groups 14 and 15 both play the track, like a tap on its row.
        case 15:
        case 14:

            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        // Group 4 shares one track as plain text. When buildNowPlayingText gives "", the text
        // becomes listening_to with the app name. Example: a track with no title and no uri is
        // shared as the app name.
        case 4:

            if (shareAllowed) {

                Intent intent = null;
                Playlist playlist = this.playlist;

                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {

                        String nowPlayingText = buildNowPlayingText(audioItem);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, ResourceNames.getName(
                                    this, nameIndex));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Groups 1 to 3 set a system sound. Write Settings access is needed first (API 23 and up);
        // without it the user is sent to the system page, and onActivityResult resumes the request
        // afterwards. With it, the storage permission step follows.
        case 1:

            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
            }
            break;

        case 2:

            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
            }
            break;

        case 3:

            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
            }
            break;

        // Group 11 downloads the track and then plays it. A PLAY intent for AudioService is built
        // with track index, player type, playlist id, manager prefix, title, and a nested pending
        // intent that reloads the saved playlist JSON. This is wrapped in a PendingIntent for the
        // cache service to fire after the download. Live streams and non-downloadable items are
        // skipped.
        case 11:

            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(trackIndex);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    // Each PendingIntent gets a fresh request code from IdGenerator, so it does
                    // not match and reuse an earlier pending intent with an equal intent.
                    int requestId = IdGenerator.next();

                    Playlist autoPlaylist = playlist;
                    String autoTitle = audioItem.title;

                    Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this,
                            AudioService.class);
                    autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
                    autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);

                    if (autoPlaylist != null) {
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", autoPlaylist.id);
                    }

                    autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio52897_PlaylistManager.getActionPrefix());

                    if ((autoTitle != null) && !autoTitle.isEmpty()) {
                        autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", autoTitle);
                    }

                    Intent loadIntent = Radio52897_PlaylistManager.buildLoadIntent(this, "Radio52897_playlist.json");
                    autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(
                            this, requestId, autoPlayIntent, 0);
                    if (pendingIntent != null) {

                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // with the same uri, autoplay flag and pending intent starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true,
                                    pendingIntent);
                        } else {
                            Intent cacheService = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheService.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                            cacheService.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                            cacheService.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(cacheService);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Group 12 downloads without autoplay, by direct call or by DOWNLOAD intent with AUTOPLAY
        // false.
        case 12:

            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(trackIndex);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.uri);
                    } else {
                        Intent cacheService = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheService.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                        cacheService.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);

                        startService(cacheService);
                    }

                }
            }
            break;

        // Group 13 cancels a download only through a bound cache service; there is no intent path
        // for cancelling.
        case 13:

            if ((playlist != null) && (audioCacheService != null)) {

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {

                    audioCacheService.cancelDownload(audioItem.uri);
                }

            }
            break;

        // Group 19 deletes the cached copy, directly or through a DELETE intent.
        case 19:

            if (playlist != null) {

                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {

                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else {
                        Intent cacheService = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheService.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);

                        startService(cacheService);
                    }

                }
            }
            break;

        // Group 18 resets the track's progress to 0. When the track is current in the service's
        // copy of this playlist, the player position is reset too. The list is redrawn only when
        // something changed.
        case 18:
            if ((audioService != null) && (playlist != null)) {

                boolean changed = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.resetPosition();
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);

                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getItemUri(trackIndex), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Groups 16 (pause) and 17 (stop) act only on the track the service is playing from this
        // playlist; other tracks are ignored.
        case 16:
            if ((audioService != null) && (playlist != null)) {

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        case 17:
            if ((audioService != null) && (playlist != null)) {

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

        }

        return handled;
    }

    /**
     * Order matters: the control strip is inflated before its buttons are looked up, and the
     * RecyclerView and layout manager exist before any playlist path can call
     * setupPlaylistAdapter. Saved state is read before the playlist path is chosen, because the
     * restored dialog state changes the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio52897_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from radio_controls.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the following call assumes a non-null view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (nameIndex == -1) {
            nameIndex = ResourceNames.getAppNameResId(this);
        }

        // rotated is true when the restored state shows the info dialog or a fetch in progress. It
        // forces a load with max age 0 below.
        boolean rotated = false;
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            rotated = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                rotated = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the last title text before the service reconnects.
                setTrackTitle(statusText);
            }

            refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The auto play track is read only on a fresh start, so recreation does not replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist. Otherwise the path depends on whether the resource playlist
        // needs expanding.
        if (!Radio52897_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio52897_track_types, R.array.Radio52897_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Max age is 0 when a dialog is being restored and 86400000 ms (24 hours)
                // otherwise. It is passed to the manager as MAX_AGE_MILLISECS.
                long minRefreshAge = (showingTrackInfo || rotated ? 0L : 86400000L);
                loadPlaylist(minRefreshAge);
            } else {

                // A playlist that needs no expansion is built at once from the four resource
                // arrays and shown without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio52897/radio_playlist_326599_130378_52897";
                Playlist.PlaylistExpander loaded = expander
                        .fromResources(this,
                                R.array.Radio52897_track_files,
                                R.array.Radio52897_track_titles,
                                R.array.Radio52897_track_descriptions,
                                R.array.Radio52897_track_types);

                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                setupPlaylistAdapter();
            }
        } else {

            // On recreation the restored expandable and refresh values are kept; only a fresh
            // start computes them again.
            if (savedInstanceState == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio52897_track_types, R.array.Radio52897_track_files);
                needRefreshAction = playlistExpandable;

            }

            if (Radio52897_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the base colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Below API 23 write access to system settings is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system Write Settings page for
     * this package with request code 50. Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which value.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * For request code 50 the access is checked again instead of trusting resultCode. When
     * granted, the stored request continues to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog and id 3 the progress dialog shown while info
     * is fetched. Each is created once, and onPrepareDialog fills it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

        case 2:

            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            showingTrackInfo = false;
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    }).create();
            break;

        case 3:

            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch and removes dialog 3, so the next
            // request gets a new dialog and starts a new fetch. It does nothing when no task is
            // running.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }

            });
            dialog = progress;
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    /**
     * The running fetch is cancelled so its callback does not try to show dialogs on a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Result handler for stream metadata, and the fallback after a failed asset open. It may be
     * called off the UI thread, so the dialog work is posted to uiHandler. Artist, album and year
     * are always cleared here, so a stream shows only title, stream lines and description.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {

            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    removeDialog(3);

                    String shoutcast = "";

                    // Compared by reference with empty(). Only real stream metadata adds the
                    // stream title and the listener/bitrate lines.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {

                        String newLine = System.getProperty("line.separator");

                        if (info.getStreamTitle().length() > 0) {
                            // Example: item title "Radio One" with stream title "Song" shows
                            // "Radio One", an empty line, then "Song".
                            trackTitle = item.title + newLine + newLine + info.getStreamTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // A non-zero status counts as online. The listener and bitrate lines are
                        // appended, each on a new line.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {

                        trackTitle = item.title;
                    }

                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * For dialog 2, each of the artist, album, year, stream and description sections is shown only
     * when its value is non-empty. Otherwise the heading, divider and text of that section are all
     * hidden, so no empty heading remains. The title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {

        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {

            if (showingTrackInfo && (trackInfoView != null)) {

                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText(((trackTitle != null) && (trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title)));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0)) {

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling earlier would be clamped to the old content
                            // height.
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == 3) {

            // Chooses the fetch by source. Live streams use MetadataTask, assets use
            // AssetInfoTask, and everything else uses StreamInfoTask. Stream metadata reports back
            // through showTrackInfo; the tag tasks fill the dialog with the track's tags.
            final AudioItem item = pendingItem;

            if (item != null) {

                if (item.type.isLiveStream()) {

                    // isNewBadHtml is false when this uri is the last one that failed for good.
                    // Such a stream skips the network request and shows its title and description
                    // at once.
                    if (isNewBadHtml(item.uri)) {

                        // pendingItem stays set while the task runs, so onSaveInstanceState can
                        // save it and a recreated activity can fetch again.
                        pendingItem = item;

                        MetadataTask.DownloadCallback listener = new MetadataTask.DownloadCallback() {

                            @Override
                            public void onMetadata(ShoutcastInfo info) {

                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String url, int code) {

                                // Only -1 and -3 mean the status page will never come, so the
                                // uri is not asked again; other codes allow a retry.
                                if ((code == -1) || (code == -3)) {
                                    lastBadHtml = url;
                                }
                            }

                        };

                        // The task is kept in pendingTask before it starts, so the progress
                        // dialog's cancel can stop it.
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                TrackInfoCallback listener = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {

                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);

                        trackTitle = item.title;
                        // The track's own tags. A track whose tags could not be read shows them
                        // blank, so values from an earlier track are not shown.
                        trackArtist = (info != null ? info.artist : "");
                        trackAlbum = (info != null ? info.album : "");
                        trackYear = (info != null ? info.year : "");
                        trackShoutcast = "";
                        trackDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };

                // Asset paths are prefixed with the playlist folder when it is non-empty. Example:
                // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    pendingTask = assetTask;

                    try {

                        String path = item.uri;
                        String audioFolder;

                        audioFolder = playlist != null ? playlist.folder : null;
                        if ((audioFolder != null) && !"".equals(audioFolder)) {
                            path = audioFolder + "/" + path;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException asset) {
                        asset.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {

                                    removeDialog(3);
                                    showTrackInfo(item, null);
                                }

                            });
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(listener);
                pendingTask = streamTask;

                streamTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // and a toast explains it.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        removeDialog(3);
                        Toast.makeText(Radio52897.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
    }

    /**
     * Items that set handled return true directly. Shuffle items and repeat items with no playlist
     * leave handled false, so the superclass is called too and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = false;
        Playlist.RepeatMode repeatMode;

        switch (menuItem.getItemId()) {

        case R.id.share:
            {
                String nowPlayingText = "";
                // With a track loaded in the service, the share text is built from the service's
                // now-playing text, except when that text is the no_track placeholder, plus the
                // item's link when it can be shared. Otherwise the current playlist item is used,
                // and with nothing at all the app name.
                if ((audioService != null) && audioService.hasCurrentTrack()) {

                    String busyText = audioService.getNowPlayingText();

                    if ((busyText != null) && (busyText.length() > 0)
                            && !busyText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, busyText);
                    }

                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ResourceNames.getName(
                            this, nameIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            }

        // This screen only toasts no_current_track and does not scroll the list.
        case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
        case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

        // The list position is saved before expansion, so setupPlaylistAdapter can scroll back to
        // it when the new playlist arrives.
        case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

        case R.id.shuffle_mode_on:

            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:

            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_all:

            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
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

        case R.id.repeat_mode_off:

            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        }

        if (!handled) {

            return (super.onOptionsItemSelected(menuItem) ? true : false);
        }

        return true;
    }

    /**
     * Share is forced into the action bar. The refresh entry is kept only when needRefreshAction
     * is set, and a spinner requested before the menu existed is shown now that refreshItem is
     * known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressShown) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass receives the inflater and menu together with the value false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the context menu groups passed by requestRingtonePermission. When
     * the permission is granted, the stored track is set as the matching sound; a denial only ends
     * the request. The pending values are cleared for every request code, including ones passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, the activity re-syncs with the manager on return. An EXPANDED
     * status starts a new expansion, SAVED loads the file with a max age of 86400000 ms, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio52897_PlaylistManager.getStatus(this);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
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
     * Records the first fully visible row; -1, when no row is fully visible, is stored as 0. It
     * also stores the playlist's player state name and current index. The commit is synchronous,
     * so the values are written before the activity may be killed after onPause.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    @Override
    public void onBackPressed () {

        super.onBackPressed();
    }

    /**
     * True when the service holds this same playlist, whether the player is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {

        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the service and the playlist, stores its name under "REPEAT_MODE", and
     * toasts a non-empty message.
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

        if ((message != null) && (message.length() > 0)) {

            showToast(message);
        }
    }

    /**
     * A null telephony manager counts as a phone, so only PHONE_TYPE_NONE disables the ringtone
     * option.
     */
    private boolean isPhoneAvailable() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylist(Playlist playlist) {

        if ((audioService != null) && (playlist != null)) {

            Playlist managerPlaylist = audioService.getPlaylist();
            if (managerPlaylist != null) {

                Playlist.prepare();

                // When the service's playlist differs by isEqualTo but is the same playlist, the
                // current track is carried over to the new instance. The service's index is kept
                // if its item matches the service's current item. Otherwise the current item is
                // searched in the new list, first as an item and then by uri. Example: current
                // track moved from index 4 to 2, so indexOf finds 2.
                if (!managerPlaylist.isEqualTo(this.playlist)) {

                    // A different playlist in the service is left untouched and ours is not handed
                    // over.
                    if (!managerPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int tempIndex = managerPlaylist.getCurrentIndex();

                    if ((tempIndex == -1)
                            || !AudioItem.areSame(managerPlaylist.getItem(tempIndex),
                            audioService.getCurrentItem())) {

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            tempIndex = playlist.indexOf(audioItem);

                            if (tempIndex == -1) {
                                tempIndex = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            tempIndex = -1;
                        }
                    }

                    // An index of -1 (no match) leaves the new playlist's own current index in
                    // place.
                    if (playlist.isValidIndex(tempIndex)) {
                        playlist.setCurrentIndex(tempIndex);
                    }
                }

                // Copies the service's playback state so the list draws the current row correctly.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED replace the playlist, reset repeat to
     * OFF, apply the stored shuffle order, hand the playlist to the service and rebind the
     * adapter. NOT_LOADED starts an expansion. An ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // isAttached is computed before the field is replaced, so it compares the
                // service's playlist with the old one.
                boolean isAttached = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistOrder();

                // The local variable hides the field, so the field is reached through
                // Radio52897.this.
                Playlist playlist = Radio52897_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    Radio52897.this.playlist = playlist;
                    Radio52897.this.playlist.repeatMode = repeatMode;
                    Radio52897.this.playlist.shuffleMode = playMode;

                    attachPlaylist(Radio52897.this.playlist);

                    setupPlaylistAdapter();

                    // The loaded playlist is saved at once, so the JSON file matches what is
                    // shown.
                    savePlaylist();

                    if (isAttached) {
                        audioService.setPlaylist(Radio52897.this.playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blinking when the service is paused on the new playlist, as
                    // onServiceConnected does.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
            } else if ("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isAttached = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playMode = getPlaylistOrder();

                // Unlike LOADED, this branch does not call savePlaylist, because expandPlaylist
                // already asked for a save after expanding.
                Playlist playlist = Radio52897_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {

                    Radio52897.this.playlist = playlist;
                    Radio52897.this.playlist.repeatMode = repeatMode;
                    Radio52897.this.playlist.shuffleMode = playMode;

                    attachPlaylist(Radio52897.this.playlist);

                    setupPlaylistAdapter();

                    if (isAttached) {
                        audioService.setPlaylist(Radio52897.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The status string must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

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
     * Asks the manager to read the JSON playlist. maxAgeMillis is passed as MAX_AGE_MILLISECS, and
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.action.LOAD", null, this,
                Radio52897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52897_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The current index is set even without a service. Playing needs an item from the adapter and
     * a service reference. The play request is sent with startService. When the connection is not
     * yet made, the same intent is also used to bind, and onServiceConnected updates the controls.
     */
    private void playTrack(int pos) {

        if (playlist != null) {

            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(pos) : null);
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", pos);
            startService(intent);

            // Dropping the cached title view makes updatePlaybackUi look it up again and set the
            // new title, because it writes the title only while the view reference is null.
            trackTitleView = null;
            if (!audioServiceBound) {

                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Pause is shown only when asked and the service holds this playlist; in every other case play
     * is shown. Example: the service plays another playlist, so this screen still offers play.
     */
    private void setPlayPauseVisible(boolean playPause) {

        boolean visible = (playPause && isPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String trackTitle) {

        // The text is kept in statusText so it survives recreation and the state checks in
        // AudioServiceReceiver.
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTimeText(String time) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Clears the seek bar and shows "0:00".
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

    private void startBlinking() {

        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Blinking ends with the time text visible, whatever phase it stopped in.
     */
    private void stopBlinking() {

        if ((blinkTimer != null) && (timeCurrentView != null)) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without the menu item, only the flag is set, and onCreateOptionsMenu shows the spinner
     * later. The flag stays true only in that case.
     */
    private void showRefreshProgress() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }

        refreshProgressShown = (refreshItem == null);
    }

    private void hideRefreshProgress() {

        if (refreshItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        refreshProgressShown = false;
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Stores every value onCreate reads back. The info dialog's scroll position is read from the
     * live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service only once per start, with the START action and player type 3. The three
     * receivers are registered with LocalBroadcastManager, so they receive only broadcasts sent
     * inside this app. The controls are then refreshed from any service that is still connected.
     */
    @Override
    protected void onStart() {

        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !serviceBindRequested) {

            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio52897_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding happens even when only the bind was requested, because bindService registered
        // the connection at once. Both flags are cleared so onStart binds again.
        if (audioServiceBound || serviceBindRequested) {

            unbindService(audioServiceConnection);
            audioServiceBound = false;
            serviceBindRequested = false;
        }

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

        // Stops the once-a-second updates and the blinking while the activity is hidden. The
        // cached views are dropped so the next start looks them up again.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Works only while the service holds this playlist. A position of -1 shows "0:00". While
     * playing, progressUpdater is scheduled 1000 ms ahead, with any earlier copy removed first so
     * updates never double up.
     */
    private void updatePlaybackUi() {

        if ((audioService != null) && isPlaylistPlaying()) {

            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPos = audioService.getPosition();
                String timeText;

                if (seekPos != -1) {
                    timeText = TimeFormatter.format(seekPos);
                } else {
                    timeText = "0:00";
                }

                setTimeText(timeText);

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * A toolbarBaseColor of -1 takes the text colour of the toolbar theme; any other value is used
     * as given. The accent colour is derived from that base. Play, pause and stop icons are tinted
     * SRC_IN, and the title and time text are coloured with the base colour.
     */
    private void applyToolbarColors(int toolbarBaseColor) {

        if (toolbarBaseColor == -1) {

            int temp = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (temp != 0) {
                baseToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, temp));
            }
        } else {
            baseToolbarColor = toolbarBaseColor;
        }

        toolbarColor = baseToolbarColor;
        int temp = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (temp != 0) {
            toolbarColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, temp), baseToolbarColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(baseToolbarColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(baseToolbarColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(baseToolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarBaseColor) {

        // A swatch of -1 keeps the current background of the control strip; only the text and icon
        // colours are applied.
        if (toolbarSwatchColor != -1) {

            this.toolbarSwatchColor = toolbarSwatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }

        applyToolbarColors(toolbarBaseColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Previous and next go
     * through the service while it holds this playlist; otherwise they only move the local index
     * and redraw the list. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();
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
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);

                switch (mode) {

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
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {

        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saving on every pause keeps the list position and current track even when the activity
        // never reaches onStop.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist, so another playlist's
     * playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);

                // valueOf needs a state name; a missing STATE extra would throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                case Preparing:

                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    setPlayPauseVisible(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                case Stopped:

                    resetProgress();
                    setPlayPauseVisible(false);
                    stopBlinking();

                    // On stop the title is cleared unless it is already the no_track placeholder.
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:

                    updatePlaybackUi();
                    setPlayPauseVisible(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and makes the time text blink until playing,
                // preparing or stopping ends it.
                case Paused:

                    setPlayPauseVisible(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so the current row shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {

                // The seek position updates the bar when it has been looked up, and the time text
                // in either case.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }

            } else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Text that arrives while the service
                // is stopped is blanked, unless the title already shows the placeholder.
                if ((text == null) || (text.length() == 0)) {

                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);

            } else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file at the
     * service's resolved path exists.
     */
    private boolean cacheFileExists(String path) {

        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The activity this task works on. It must be set before execute, because doInBackground
         * reads its playlist and services.
         */
        Radio52897 radio;

        @Override
        protected Boolean doInBackground(Void... paramsIgnored) {

            Playlist playlist = radio.playlist;
            CacheItem cache;
            String uri;
            boolean storageAvailable;
            boolean downloadAllowed;
            boolean modifiedCache = false;

            if ((playlist != null) && (radio.audioCacheService != null)) {

                storageAvailable = NetworkState.isStorageAvailable();
                downloadAllowed = NetworkState.isOnline();

                if (radio.audioService != null) {

                    // Play states are trusted only for the track the service is playing from this
                    // same playlist; for another playlist an empty item stands in as current.
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

                    AudioItem currentItem =
                            (samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());

                    int numTracks = radio.playlist.size();

                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {

                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (radio.audioCacheService.isDownloaded(uri)) {

                                cache = radio.audioCacheService.getItem(uri);

                                // A flagged entry whose file is gone, or whose storage is
                                // unavailable, loses its flag.
                                if (cache.pinned) {
                                    if (!(storageAvailable && radio.cacheFileExists(cache.filePath))) {
                                        radio.audioCacheService.setFlag(uri, false);
                                        modifiedCache = true;
                                    }
                                } else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && radio.cacheFileExists(cache.filePath)) {
                                        radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modifiedCache = true;
                                }

                                CacheItem.CacheState state = cache.state;

                                // Queued downloads restart only when online, and never for live
                                // streams or items that cannot be downloaded.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modifiedCache = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other player state the
                            // track is left as it is and not counted as a change.
                            if (samePlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                modifiedCache = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file flags are reconciled; play states are
                    // left alone.
                    int numTracks = radio.playlist.size();
                    for (int i = 0; (i < numTracks) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            uri = item.uri;

                            if (radio.audioCacheService.isDownloaded(uri)) {
                                cache = radio.audioCacheService.getItem(uri);

                                if (cache.pinned) {
                                    if (storageAvailable && radio.cacheFileExists(cache.filePath)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && radio.cacheFileExists(cache.filePath)) {
                                        radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modifiedCache = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return modifiedCache;
        }

        @Override
        protected void onPostExecute(Boolean needListUpdate) {

            // The list is redrawn only when an entry changed and the task was not cancelled.
            if (!isCancelled() && needListUpdate && (radio.recyclerView != null)) {

                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each tick swaps the time text between visible and invisible, which makes it blink;
     * stopBlinking makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkOn ? View.VISIBLE : View.INVISIBLE));
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Writes the service position to the seek bar and time text, showing "0:00" when the position
     * is -1. It posts itself again 1000 ms later only while the service is playing, on the seek
     * bar when one exists and on the time text otherwise.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                int seekPos;

                if (seekBar != null) {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri gives false, and so does the
     * uri that last failed for good.
     */
    private boolean isNewBadHtml(String audioSource) {

        boolean affected = ((audioSource != null)
                && !audioSource.equals(lastBadHtml));
        return affected;
    }

}
