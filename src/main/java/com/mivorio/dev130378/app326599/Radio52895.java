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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter is constructed with this instance for both listener
 * roles in refreshPlaylistView.
 */
public class Radio52895 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of the activity; in this class it is only
     * consulted by isParentReachable.
     */
    private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

    /**
     * Set up once in onCreate and used throughout to reach the current adapter; playTrack and
     * several context actions read its adapter without a null check on the view itself.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the text last passed to setTrackTitle, so the title survives recreation through the
     * StatusText bundle key even while the title view is missing.
     */
    private String statusText;
    /**
     * The playlist shown in the list; replaced wholesale when the playlist manager broadcasts a
     * loaded or expanded playlist, or by the service's own instance in onServiceConnected when
     * both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so it can be
     * non-null while serviceBound is false after onStop or a disconnect.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart; STREAM is only the value before the
     * first start.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private TextView trackTitleView;
    private TextView timeCurrentView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * toast already on screen instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the view only when it is set, and onCreate uses its restored
     * value to choose a zero maximum age when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * The trackInfo fields are the data behind the info dialog: showTrackInfo or the
     * TrackInfoCallback fill them, onPrepareDialog copies them into the view, and
     * onSaveInstanceState stores each one so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured from the live view when
     * state is saved and reapplied in onPrepareDialog once the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Inflated once in onCreateDialog for the info dialog and kept so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * reports in; onStart binds only when both are false, and onStop unbinds when either is set,
     * so a bind still in progress is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track resource arrays must be expanded by the playlist manager; it decides if
     * the playlist arrives by broadcast or is built in onCreate, and whether onStop saves and
     * onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no explicit autoPlayTrack is waiting, track 0 is played as soon as both the
     * playlist and the service are available; every path that acts on it clears it.
     */
    private boolean autoPlayPending;

    /**
     * The three receivers are created and registered in onStart only when null and unregistered
     * and nulled in onStop, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Both toolbar colours are overwritten by applyToolbarTheme, which onCreate calls with -1 to
     * resolve them from the theme.
     */
    private int toolbarThemeColor = -536870913;
    private int toolbarTint = -536870913;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share choices; with the
     * initial values only sharing is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Controls the options menu only: when false, onCreateOptionsMenu removes the share item
     * instead of pinning it to the action bar.
     */
    private boolean shareVisible = true;

    /**
     * Display rotation recorded at creation; -1 means it could not be read.
     */
    private int lastRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none; whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service plays it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Visibility the blink runnable applies next to the time display; it flips on every tick.
     */
    private boolean controlsBlinkOn = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread and may touch dialogs and views.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The refresh item found in onCreateOptionsMenu, whose action view is swapped for a progress
     * spinner; null before the menu exists or when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request that arrived before refreshItem existed, so onCreateOptionsMenu
     * can start the spinner once the item is there.
     */
    private boolean progressWhenReady;

    /**
     * Starts at -1 and is filled in onCreate from ResourceNames.getAppNameResId; it is later
     * passed to ResourceNames.getName to build the fallback share text.
     */
    int accentColor = -1;

    /**
     * Receives a metadata result for a live stream, either from the metadata task callback or
     * directly from onPrepareDialog when the stream failed before; it drops the task and pending
     * item at once, while the UI work is posted to the main thread, so when called from
     * onPrepareDialog it runs after that method has returned.
     */
    private void showTrackInfo(final AudioItem requestItem, final ShoutcastInfo info)
    {
        currentTask = null;
        pendingItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing the progress dialog discards it, so the next
                    // showDialog for it creates a fresh one and onPrepareDialog starts a new
                    // fetch.
                    removeDialog(3);

                    // The shared "no info" object counts as no info. It is compared by identity,
                    // so it must be the one instance from ShoutcastInfo.empty().
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // The platform line separator is used between the lines of the title and
                        // the listener summary.
                        String newLine = System.getProperty("line.separator");

                        // With item title "Jazz" and stream title "Song A" the dialog title
                        // becomes "Jazz", a blank line, then "Song A"; an empty stream title
                        // leaves just "Jazz".
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = requestItem.title + newLine + newLine + info.getStreamTitle();
                        }
                        else {
                            trackInfoTitle = requestItem.title;
                        }

                        // Any non-zero status counts as online.
                        String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Five lines are built from format resources: online state, current and
                        // unique listeners, peak, maximum and bitrate, joined by the line
                        // separator.
                        trackInfoShoutcast =
                                status + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = requestItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream metadata carries no tags, so artist, album and year are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = requestItem.description;
                    // A new result always opens at the top, not at a scroll offset left over from
                    // an earlier dialog.
                    trackInfoScrollY = 0;

                    // The flag has to be set before showDialog, because onPrepareDialog fills the
                    // view only while it is true.
                    showingTrackInfo = true;
                    showDialog(2); // show track info
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one requestWriteSettingsPermission passes with the write-settings
        // screen; the result code is ignored and canWriteSettings is checked again, since that
        // screen reports its outcome only through the setting itself.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set; any step that ends the flow resets them
                // to -1, in which case there is nothing to resume.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    // Continues to the second step of the flow, the storage permission, with the
                    // action and row saved before the settings screen was opened.
                    checkStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                // cancel pending
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items are added by onCreateTrackContextMenu with the action as group id and the
        // track position as item id. Both sides must keep that mapping.
        int position = item.getItemId();

        // An item id of -1 cannot be a row from onCreateTrackContextMenu, so the selection is left
        // to the superclass.
        if (position != -1) {
            // Group ids 1 to 3 double as the pending permission type and as the request code for
            // the storage permission, and onRequestPermissionsResult maps them back to
            // RingtoneManager types.
            int type = item.getGroupId();
            boolean handled = false;

            switch (type)
            {
                case 1:
                {
                    // 1 = ringtone
                    if (ringtoneAllowed) {
                        // The write-settings check comes first; only once it passes is the storage
                        // permission checked, and both paths remember the action and row in the
                        // pending fields. Cases 2 and 3 follow the same steps for notification and
                        // alarm sounds.
                        if (canWriteSettings()) {
                            checkStoragePermission(type, position);
                        }
                        else {
                            requestWriteSettingsPermission(type, position);
                        }
                        handled = true;
                    }
                    else {
                        // When the sound type is not allowed, the selection is still consumed so
                        // it does not reach the superclass.
                        handled = true;
                    }
                    break;
                }

                case 2:
                {
                    // 2 = notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(type, position);
                        }
                        else {
                            requestWriteSettingsPermission(type, position);
                        }
                        handled = true;
                    }
                    else {
                        handled = true;
                    }
                    break;
                }

                case 3:
                {
                    // 3 = alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermission(type, position);
                        }
                        else {
                            requestWriteSettingsPermission(type, position);
                        }
                        handled = true;
                    }
                    else {
                        handled = true;
                    }
                    break;
                }

                case 4:
                {
                    // 4 = share
                    if (shareAllowed) {
                        // intent stays null when there is no playlist or no item at the row, so
                        // only the error toast appears and no share sheet is started.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);

                            if (audioItem != null) {
                                // formatNowPlaying returns an empty string for an item with
                                // neither title nor URI, which triggers the app-name fallback.
                                String message = formatNowPlaying(audioItem);

                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ResourceNames.getName(this, accentColor));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 6:
                {
                    // 6 = track info
                    if (playlist != null) {
                        // Only the item is recorded here; the progress dialog's onPrepareDialog
                        // reads pendingItem and starts the fetch, so it must be set before
                        // showDialog.
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            final boolean isLive = audioItem.type.isLiveStream();

                            pendingItem = audioItem;
                            showDialog(3); // show progress
                        }
                    }
                    handled = true;
                    break;
                }

                case 11:
                {
                    // 11 = cache then play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Live streams and items that are not downloadable are ignored, since
                            // only a finite file can be cached before playing.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // The play and reload PendingIntents get separate request codes
                                // from IdGenerator, so the system does not match one to the other
                                // or to an existing PendingIntent with the same code.
                                int requestId = IdGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String itemTitle = audioItem.title;

                                // This intent is not sent now; it is wrapped in a PendingIntent
                                // that the cache service fires once the download finishes, so it
                                // carries everything AudioService needs to play without this
                                // activity: row, player type, playlist id and manager prefix.
                                final Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY",null,this,AudioService.class);

                                playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);

                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX", Radio52895_PlaylistManager.getActionPrefix());

                                if (itemTitle != null && !itemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", itemTitle);
                                }

                                PendingIntent playIntentWrapper = null;

                                // A PendingIntent that reloads the saved playlist file is
                                // attached, so the service can obtain the playlist named by the id
                                // even if this activity and its in-memory playlist are gone.
                                Intent loadIntent = Radio52895_PlaylistManager.createLoadIntent(this, "Radio52895_playlist.json");

                                playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                playIntentWrapper = PendingIntent.getService(this, requestId, playIntent, 0);

                                if (playIntentWrapper != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise the service is started with a DOWNLOAD
                                    // intent carrying the same URI, the autoplay flag and the
                                    // wrapped play intent as extras.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playIntentWrapper);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", playIntentWrapper);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    // A null PendingIntent means no play action could be attached,
                                    // so nothing is downloaded.
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 12:
                {
                    // 12 = cache (download)
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            // Same conditions as cache-then-play, but the fallback intent sets
                            // AUTOPLAY to false and carries no play intent.
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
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
                    }
                    handled = true;
                    break;
                }

                case 13:
                {
                    // 13 = cancel cache operation
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }

                case 14: // play
                case 15: // resume
                {
                    // 14 = play from
                    // 15 = play
                    playTrack(position);
                    handled = true;

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                case 16: // pause
                {
                    // 16 = pause
                    if (audioService != null && playlist != null) {
                        // Pause only acts when the service is playing this playlist and the row is
                        // its current track; pausing from another row or another playlist is
                        // ignored.
                        boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean hasTrack = playlist.isCurrentIndex(position);
                        boolean canPause = isPlayingList && hasTrack;

                        if (canPause) {
                            audioService.playerType = 3;
                            // Autoplay is switched off before the pause action, the same
                            // preparation the stop and reset entries make.
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 17: // stop
                {
                    // 17 = stop
                    if (audioService != null && playlist != null) {
                        boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean hasTrack = playlist.isCurrentIndex(position);
                        boolean canStop = isPlayingList && hasTrack;

                        if (canStop) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                }

                case 18: // reset
                {
                    // 18 = reset position/download state
                    if (audioService != null && playlist != null) {
                        boolean isPlayingList = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean hasTrack = playlist.isCurrentIndex(position);

                        // In both branches the saved "play from" position is set to 0. Only when
                        // this playlist is the one playing is the service's position also reset with
                        // resetPosition.
                        if (isPlayingList && hasTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.resetPosition();
                            handled = true;

                            if (audioCacheService != null) {
                                // clear the "play from" position
                                audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                // clear the "play from" position
                                audioCacheService.setProgress2(playlist.getItemUri(position), 0);
                                handled = true;
                            }
                        }

                        if (handled) {
                            // The row shows its saved position, so the adapter is redrawn after
                            // the reset.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                case 19: // remove from cache
                {
                    // 19 = delete from cache
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes directly to the bound cache service, or through a
                                // DELETE intent that starts it.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
            }

            // Every listed group sets handled, so only group ids with no case here fall through to
            // the superclass.
            if (!handled) {
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the layout views looked up below are expected to exist
        // when it returns.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52895_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub is pointed at the radio controls layout before inflation; NO_ID makes the
            // inflated root keep its own id instead of taking one from the stub.
            viewStub.setLayoutResource(R.layout.radio_controls);

            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                // hide controls
                viewStub.setVisibility(View.GONE);
            }
        }

        // ensure controls are set up
        if (playButton == null) {
            // Each button is looked up only if still null and gets this activity as click
            // listener; updatePlayPauseButtons uses the same lazy lookup.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip relayout of
        // itself when the adapter is notified.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ResourceNames.getAppNameResId(this);
        }

        boolean configChange = false;

        // configChange becomes true when an info dialog was open or a fetch was pending; it later
        // selects a zero maximum age instead of a day when the saved playlist is loaded.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            configChange = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring the pending item lets the recreated progress dialog start the fetch again
            // in onPrepareDialog.
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem!=null) configChange =true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is written back to the title view at once, before the service
            // reports anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The autoplay row is read only on a fresh start, so recreating the activity after
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new load is requested; its
        // broadcast will deliver the playlist. On a fresh start the expandable and refresh flags
        // are computed here, otherwise they came from the bundle.
        if (Radio52895_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio52895_track_types, R.array.Radio52895_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio52895_PlaylistManager.isExpanding(this)) {
                // The options menu does not exist yet, so this only sets progressWhenReady and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio52895_track_types,
                            R.array.Radio52895_track_files);

            // For an expandable playlist only a load of the saved file is requested; its outcome
            // arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which in turn triggers an
            // expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                // a day-old saved playlist is fine on a fresh start; otherwise reload it
                loadPlaylistIfStale(!showingTrackInfo && !configChange ? 86400000L : 0L);
            }
            else {
                // A playlist that needs no expansion is built right here from the parallel
                // resource arrays of files, titles, descriptions and types, with the stored
                // shuffle mode and repeat off.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio52895/radio_playlist_326599_130378_52895";

                builder = builder.fromResources(this, R.array.Radio52895_track_files,
                        R.array.Radio52895_track_titles,
                        R.array.Radio52895_track_descriptions,
                        R.array.Radio52895_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Attaches the adapter; on a new instance audioService is still null, so any
                // autoplay waits for onServiceConnected.
                refreshPlaylistView();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // volume keys control the music stream

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Display.getRotation returns one of the Surface rotation constants for the current
            // orientation.
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to resolve the control colour from the toolbar theme
        // attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs used here, 2 for track info and 3 for the indeterminate
     * progress shown while info is fetched; the framework caches each created dialog until
     * removeDialog, and calls onPrepareDialog before every showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        final Context context = this;

        switch (id)
        {
            case 2:
            {
                // create a View for laying out the track info
                trackInfoView = LayoutInflater.from(context).inflate(R.layout.audio_track_info, null);

                // OK and cancel both clear showingTrackInfo so a later save does not record the
                // dialog as open; the dialog itself is kept, so the next showDialog reuses this
                // view.
                dialog = new android.support.v7.app.AlertDialog.Builder(context).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismiss dialog
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: // progress dialog
            {
                ProgressDialog progressDialog = new ProgressDialog(context);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since none of the info tasks report progress.
                progressDialog.setIndeterminate(true);

                // Make the progress dialog cancelable, so that if the task is hung it can be aborted
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cleanup only happens while a task is running; cancel(true) interrupts
                        // its worker thread, and removing the dialog makes the next request create
                        // and prepare a fresh one.
                        if (currentTask != null) {
                            currentTask.cancel(true); // interrupt the task
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the list options menu, pins the share item to the action bar or removes it
     * according to shareVisible, and keeps the refresh item only when needRefreshAction is set,
     * remembering it for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // start progress based on any state hints
            if (progressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass overload that takes the inflater and the menu together
        // with false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        //refill the ad banners
        super.onDelayedAdLoad();
        // After the superclass's delayed ad handling, the ad layout in this screen is filled
        // again.
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The running info task is cancelled with interruption and its references dropped, so no
        // callback is left holding this activity's dialogs; unbinding already happened in onStop.
        if (currentTask != null) {
            currentTask.cancel(true); // interrupt the task
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        // Computed once; the repeat items act only when a playlist exists and otherwise pass the
        // selection to the superclass.
        boolean hasPlaylist = (playlist != null);


        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This activity always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                // handled stays false for both shuffle items, so after the mode is applied the
                // selection is also passed to the superclass.
                handled = false;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                handled = false;
                break;
            }

            case R.id.repeat_mode_off:
                if (hasPlaylist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (hasPlaylist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (hasPlaylist) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position and track are saved before the expansion replaces the
                // playlist, so refreshPlaylistView can scroll back to the same row.
                savePlaybackState();
                handled = true;

                // Expansion runs in the playlist manager; the result arrives as PLAYLIST_EXPANDED,
                // which swaps in the playlist and stops the spinner that expandPlaylist starts.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;

            case R.id.stop:
                handled = true;

                if (audioService != null) {
                    // Stop goes to the service whichever playlist it is playing.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.share:
                handled = true;
                String message = "";

                AudioItem audioItem = null;
                String currentTitle;

                // The service's now-playing text is preferred, followed by the current item's URI
                // when it is shareable; without a service track the local playlist's current item
                // is formatted instead.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    currentTitle = audioService.getNowPlayingText();

                    // The placeholder shown when nothing plays is not worth sharing, so it is
                    // skipped.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, currentTitle);
                    }
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatNowPlaying(playlist.getCurrentItem());
                }

                // Falls back to the app name when neither source produced any text.
                if (message.length() == 0) {
                    // use app name
                    message = getString(R.string.listening_to, ResourceNames.getName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(intent);

                break;
        }

        if (!handled) {

            // Unhandled items return whatever the superclass reports.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving on every pause means the list position and track survive even if the process is
        // later killed without onStop completing.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Empty or null messages are ignored, and the single Toast is reused so rapid calls replace
     * its text.
     */
    private void showToast(String message)
    {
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

    /**
     * Request codes 1 to 3 are the ringtone types passed by checkStoragePermission; on a grant the
     * row saved in pendingTrackIndex is used. For example, choosing notification on row 4 requests
     * with code 2 and a grant calls setRingtone(4, TYPE_NOTIFICATION).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        int type;

        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                type = requestCode;
                // An empty results array means the request was interrupted, which is treated like
                // a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    switch (type) {
                        case 1:
                            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case 2:
                            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case 3:
                            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every result, granted or not, including codes handed
        // to the superclass.
        pendingPermissionType = -1; // clear pending type
        pendingTrackIndex = -1; // clear pending index
    }

    /**
     * Records the action and row, then either saves at once when storage access is already
     * granted, or asks for it, showing a rationale dialog first when the system suggests one. The
     * pending fields are set first because the dialog and permission callbacks read them.
     */
    private void checkStoragePermission(int ringtoneType, int trackIndex)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show the permission request
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is reused as the request code, so
                                        // onRequestPermissionsResult can tell which sound type to
                                        // set.
                                        ActivityCompat.requestPermissions(Radio52895.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button and anything else end the flow by
                                    // clearing both pending values.
                                    default: // dialog cancelled
                                        // cancel pending
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // permission already granted; good to save file

            switch (ringtoneType) {
                // Type 1 is the ringtone, 2 the notification sound and 3 the alarm, the same
                // mapping onRequestPermissionsResult applies.
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1; // clear pending type
            pendingTrackIndex = -1; // clear pending index
        }
    }

    /**
     * -1 in either field means no sound request is in progress; the pair carries the chosen action
     * and row across the settings screen and the permission prompts, which return through separate
     * callbacks.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Explains the need and, on OK, opens the system screen where this app can be allowed to
     * modify system settings, using request code 50 so onActivityResult can resume the flow.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position)
    {
        pendingPermissionType = ringtoneType;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.mivorio.dev130378.app326599"));

                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: // dialog cancelled
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and callers switch on the button value; the
     * cancel listener covers back and outside touches, which fire no button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        dialogBuilder.create().show();
    }

    @Override
    protected void onRestart(){
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
        // expansion, a SAVED status reloads the file if it is more than a day old, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio52895_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // reload the saved playlist if it is more than a day old
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework retains an instance across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every key written here must match the key onCreate reads back; a changed spelling on one
        // side silently restores null or false.
        super.onSaveInstanceState(outState);

        // The pending item is written only when present, so getParcelable returns null on restore
        // when no fetch was running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise no offset is stored and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The stored player type is read again on every start, so a change made elsewhere takes
        // effect when the activity returns.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is started once per start; BIND_AUTO_CREATE creates the service if needed, and
        // the START action with player type 3 is delivered to it through the binding intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback state, now-playing text, position, track changes and errors from
            // AudioService all go to one receiver, which ignores them unless the service is
            // playing this playlist.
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
            // Load, not-loaded, save, expand and error results from the playlist manager go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is already connected from an earlier start, the title, time and buttons
        // are refreshed now; on a first start audioService is null and onServiceConnected does
        // this instead.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // save does not overlap work that ends in its own save.
        if (playlistExpandable && !Radio52895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (expandTask != null) {
            expandTask.cancel(true);
            expandTask = null;
        }

        if (serviceBound || serviceBinding) {
            // Unbind from AudioService
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // The progress loop posted on the time view is stopped and any blink is ended with the
        // time left visible, so the controls look normal on return.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Nulling the title view makes updateNowPlayingUi, which writes the title only when this
        // field is null, pull the now-playing text again on the next start; the seek bar is looked
        // up again when a Stopped state arrives.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Checks if track metadata should be requested for the given URI.
     * @param oldHtml URI of the stream.
     * @return True if the URI is not the last one that failed.
     */
    private boolean shouldRequestMetadata(String oldHtml)
    {
        // A null URI never qualifies; if lastBadHtml holds a stream's URI, that same URI returns
        // false and its metadata is not requested again.
        return (oldHtml != null && !oldHtml.equals(lastBadHtml));
    }

    /**
     * Attaches a PlaylistAdapter on first call or swaps the playlist into the existing one,
     * scrolls to the row saved under listIndex by savePlaybackState, and then handles any pending
     * autoplay once the service is also available.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,this, playlist,R.layout.audio_list_row_radio52895));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Without a saved index the list scrolls to row 0.
            int lastIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }

        // call playTrack if autoplay was pending, and playlist is ready
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts a track only when the service is stopped, or paused on a
                // different playlist, so it does not interrupt something already playing; the
                // request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else
            {
                if (autoPlayPending) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        // Without an explicit row, autoplay starts from the first track under the
                        // same conditions.
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    private void setTimeText(String timeText)
    {
        // The time view is looked up lazily because onCreate does not fetch it and the controls
        // come from an inflated stub.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated before the view, so the bundle keeps the latest title even when
        // the view cannot be found.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private static String getEventName() {

        // Always returns "radio_event".
        String context = "Radio";

        return context.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio52895_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent activities come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onClick(View view) {

        if (view != null) {

            int viewId = view.getId();


            // Play hands this playlist to the service and starts its current row, or row 0 when
            // there is no playlist; pause and stop are sent to the service whatever it is playing.
            if (viewId == R.id.play) {

                if (audioService != null) {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE",
                            3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else

                if (viewId == R.id.pause) {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } else

                    if (viewId == R.id.stop) {
                        if (audioService != null) {
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    } else

                        if (viewId == R.id.prev) {
                            // Previous and next are forwarded to the service only while it plays
                            // this playlist; otherwise they just move the local playlist's cursor
                            // and redraw the rows, without starting playback.
                            if (isPlayingPlaylist()) {
                                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                                startService(intent);
                            } else
                            if (playlist != null) {
                                playlist.previous();

                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        } else

                            if (viewId == R.id.next) {
                                if (isPlayingPlaylist()) {
                                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                                    startService(intent);
                                } else
                                if (playlist != null) {
                                    playlist.next(Playlist.AdvanceMode.MANUAL);

                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            } else
                                if (viewId == R.id.indicator_shuffle)
                                {
                                    // The shuffle indicator toggles between sequential and
                                    // shuffle, starting from the stored mode, and shows a toast
                                    // naming the new state.
                                    Playlist.ShuffleMode mode = getPlaylistMode();

                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                                        mode = Playlist.ShuffleMode.SHUFFLE;
                                        setPlaylistMode(mode,getString(R.string.audio_shuffle_is_on));
                                    }
                                    else {
                                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                                        setPlaylistMode(mode,getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else
                                if (viewId == R.id.indicator_repeat) {
                                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF;
                                    // with no playlist or no mode set the cycle starts from OFF,
                                    // so the first tap selects ONE_TRACK.
                                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                                    switch (mode) {

                                        case OFF:
                                            mode = Playlist.RepeatMode.ONE_TRACK;
                                            setRepeatMode(mode, getString(R.string.repeating_current_song));
                                            break;

                                        case ONE_TRACK:
                                            mode = Playlist.RepeatMode.ALL_TRACKS;
                                            setRepeatMode(mode, getString(R.string.repeating_all_songs));
                                            break;

                                        case ALL_TRACKS:
                                            mode = Playlist.RepeatMode.OFF;
                                            setRepeatMode(mode, getString(R.string.repeat_is_off));
                                            break;
                                    }
                                }
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, then stores its name under
     * REPEAT_MODE; commit writes synchronously before the toast. Playlists built or loaded in this
     * class start with OFF rather than reading this value back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getAudioPreferences();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode is set on both the local playlist and the service's playlist, which may be separate
     * objects, and persisted under PLAYLIST_MODE, where getPlaylistMode reads it first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {

        Playlist playlist2 = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }

        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
        }

        SharedPreferences sp = getAudioPreferences();

        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // A stored value wins; a string that is not a ShuffleMode name makes valueOf throw
        // IllegalArgumentException.
        String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;

        // With nothing stored the order is the local playlist's mode, then the service's, then
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // use default
            }
        }
        return mode;
    }

    private SharedPreferences getAudioPreferences()
    {
        // A named preferences file rather than getPreferences, so the modes are stored under a
        // fixed name instead of this activity's class-specific file.
        SharedPreferences sp = getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);

        return sp;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // -1 comes back when no row is fully visible, for example on an empty list, and is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0; // top of list
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {
                    // listIndex is what refreshPlaylistView reads back; player state and current
                    // track are stored alongside it in the same per-activity preferences.
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasTelephony()
    {
        // A device without a TelephonyManager is assumed to have a phone; otherwise any phone type
        // other than NONE counts.
        boolean hasPhone = true;
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null)
        {
            hasPhone = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service's playlist is the same playlist as the one shown, as judged
        // by Playlist.isSamePlaylist.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // From API 23 the write-settings grant can be revoked and must be checked at run time;
        // below that it is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button is shown only when playback runs and the service is on this playlist;
        // in every other case play is shown, so exactly one of the two is visible.
        boolean playing = (isPlaying && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Entries are added with the action as group id and the row as item id, the mapping
        // onContextItemSelected decodes; track info appears only when the row has an item, and the
        // ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is remembered in progressWhenReady, which
        // onCreateOptionsMenu checks.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            // Clearing the action view restores the normal refresh icon; progressWhenReady is
            // cleared too so a stale request does not restart the spinner.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    private void loadPlaylistIfStale(long maxAge)
    {
        // Asks the manager to load the saved playlist file if it is no older than maxAge
        // milliseconds; the outcome arrives by broadcast.
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.action.LOAD", null, this,
                Radio52895_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52895_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio52895_PlaylistManager.class);

        // The manager's current playlist is replaced by an empty template with this activity's
        // path, modes and owner; the intent then supplies the resource arrays to expand into it
        // and asks for a save afterwards.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio52895/radio_playlist_326599_130378_52895";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio52895_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio52895_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio52895_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio52895_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio52895_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52895_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.action.SAVE", null, this,
                Radio52895_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52895_playlist.json");
        // The save intent carries only the file name, so the playlist must be placed in the
        // manager before the service is started.
        Radio52895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds the share text for an item: title with any artist, album and year, plus the URI if shareable.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";

        // Example: title "Song" with artist "Band" and album "LP" gives "Song (Band, LP)"; with
        // only a year Y it gives "Song (Y)"; a shareable URI is then appended after a space, and
        // the whole is wrapped in the listening_to string.
        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // An untitled item is shared as its bare URI, without the shareability check
                // applied to titled items.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty result is returned unwrapped so callers can detect it and fall back to the app
        // name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Copies the current track and playback state of the service playlist to the given playlist
     * and hands it to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Nothing is copied when the service's playlist already equals the current one,
                // and the method returns without handing anything over when the service is playing
                // a different playlist altogether.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's current index is trusted only if the item there is the one the
                    // service reports as current; otherwise the item is searched in the new
                    // playlist by identity and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index that is not valid, such as -1 from a failed search, leaves the new
                    // playlist's current row unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service has a playlist, then the new
                // playlist is given to the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should follow the new playlist is decided before the field
                // is replaced, using the old playlist: it follows when it has none or holds the
                // same playlist.
                boolean isAudioServicePlaylist = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        isAudioServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist foundPlaylist = Radio52895_PlaylistManager.getCurrentPlaylist();

                if (foundPlaylist != null) {
                    // The loaded playlist replaces the current one with repeat off and the stored
                    // shuffle mode, then takes over the service's position and state before the
                    // rows are redrawn.
                    playlist = foundPlaylist; // loaded playlist
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // copy state of the service playlist to the loaded playlist
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    savePlaylist(); // always save after completed load

                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service on this playlist restarts the blinking time display after
                    // the swap.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else
            if ("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // no saved playlist; restart expansion
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, except that no save is sent here, since the
                // manager was asked to save after expanding, and the spinner is stopped even when
                // no playlist was found.
                boolean isAudioServicePlaylist = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist))
                    {
                        isAudioServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist foundPlaylist = Radio52895_PlaylistManager.getCurrentPlaylist();

                if (foundPlaylist != null) {
                    playlist = foundPlaylist; // use expanded playlist
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // The status name is parsed with valueOf, which throws for a name that is not
                    // a PlaylistStatus; only an expansion error stops the spinner.
                    switch (PlaylistStatus.valueOf(statusText))
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither changes any state in
     * this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else
            if ("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about any other playlist are ignored, so the controls only reflect
            // playback of the list shown here.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf below throws NullPointerException when the STATE extra is missing and
                // IllegalArgumentException for an unknown name.
                String stateString = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops any blinking
                        // and resets the seek bar and time to zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // stop blinking, show time control
                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes title, time and buttons and restarts the one-second
                        // progress loop.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        // stop blinking, show time control
                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // BlinkTimer alters visibility of time control
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;

                    case Stopped:
                        // Stopped resets the seek bar, looking it up if needed, and the time,
                        // shows play, and ends blinking with the time visible.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // stop blinking, show time control
                        if (blinkTimer != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared unless it is empty or already the no-track
                        // placeholder.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // keep status text
                        }
                        else {
                            // clear status text
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's play state stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) {
                    // The position extra is used both for the seek bar, when present, and for the
                    // m:ss time text.
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            }
            else
            if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no-track placeholder; while the service is stopped, a
                // new text replaces the title only if the title is empty or the placeholder,
                // otherwise the title is cleared.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // keep message
                        }
                        else {
                            message = "";
                        }
                    }
                }
                setTrackTitle(message);
            } else
            if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action))
            {

            } else
            if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
                // The error message is shown in the title line; a missing message leaves the title
                // as it was.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");

                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }

    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask expandTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Maps the argument to a path through the cache service and reports whether that file exists;
     * false when the service is not bound or the argument is null or empty.
     */
    private boolean isLocalAvailable(String uri)
    {
        boolean available = false;

        if (audioCacheService != null && uri != null && uri.length() > 0) {
            String path = audioCacheService.getFilePath(uri);

            File file = new File(path);
            if (file.exists()) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with current
     * playback, off the main thread, and reports whether any record changed. The radio field must
     * be set before execute, since doInBackground reads everything through it; cancellation is
     * checked before each item.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio52895 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean updated = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Storage availability gates the file checks and network availability gates queued
                // downloads.
                boolean isCacheEnabled = NetworkState.isStorageAvailable();
                boolean isDownloadEnabled = NetworkState.isOnline();

                if (radio.audioService != null) {
                    boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() rather than with the service's item.
                    AudioItem currentItem = isSamePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                boolean isFoundLocalFile;


                                // A pinned record whose file is gone is unpinned; an unpinned
                                // DOWNLOADED record is pinned when its file exists and reset to
                                // NONE when it does not. Both checks count as missing while
                                // storage is unavailable.
                                if (cacheItem.pinned) {
                                    isFoundLocalFile = isCacheEnabled && radio.isLocalAvailable(cacheItem.filePath);

                                    if (!isFoundLocalFile) {
                                        radio.audioCacheService.setFlag(uri, false); // unpin, so it can be downloaded again
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFoundLocalFile = isCacheEnabled && radio.isLocalAvailable(cacheItem.filePath);

                                    if (isFoundLocalFile) {
                                        radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items are downloaded only while online and only if
                                // downloadable and not live.
                                if (isDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The service's current item of this playlist gets STREAMING or
                            // PLAYING while playing, or PAUSED while paused.
                            if (isSamePlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // update matching items according to local state
                    int count = radio.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem audioItem = radio.playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isFoundLocalFile;

                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);

                                if (cacheItem.pinned) {
                                    isFoundLocalFile = isCacheEnabled && radio.isLocalAvailable(cacheItem.filePath);

                                    if (!isFoundLocalFile) {
                                        // not found
                                        radio.audioCacheService.setFlag(uri, false); // unpin, so it can be downloaded again
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFoundLocalFile = isCacheEnabled && radio.isLocalAvailable(cacheItem.filePath);

                                    if (isFoundLocalFile) {
                                        radio.audioCacheService.setFlag(uri, true);
                                    } else {
                                        // clear download state
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (radio.playlist != null) {
                    AudioCacheService cacheService = radio.audioCacheService;
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updateObj = (Boolean)result;

            // A cancelled task leaves the rows as they are; otherwise the adapter is redrawn only
            // when something changed.
            if (!isCancelled())
            {
                if (updateObj && radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * With -1 the control colour is taken from the toolbar theme's text colour, and is left
     * unchanged when the theme attribute does not resolve; any other argument is used as given.
     * The tint is the theme's accent colour with the control colour as fallback.
     */
    private void applyToolbarTheme(int colorArg)
    {
        if (colorArg == -1) {
            int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (styleId != 0) {
                colorArg = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleId));
                toolbarThemeColor = colorArg;
            }
        }
        else {
            toolbarThemeColor = colorArg;
        }

        toolbarTint = toolbarThemeColor;

        int styleId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (styleId != 0) {
            toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleId), toolbarThemeColor);
        }

        ImageView iv = ((ImageView) findViewById(R.id.play));

        if (iv != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the control colour; the
            // title and time text get the same colour.
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = ((ImageView) findViewById(R.id.pause));

        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarThemeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarThemeColor);
        }

        iv = ((ImageView) findViewById(R.id.stop));

        if (iv != null) {
            iv.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last background colour received in onToolbarSwatchReady.
     */
    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int bgColor, int codeColor)
    {
        // -1 means no background colour, so the controls keep their background; the code colour is
        // always passed on, and -1 there again falls back to the theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(codeColor);
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through serviceRef, whose get may yield null, which the
            // checks below allow for.
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;
            updateNowPlayingUi();

            if (audioService != null) {
                // The blink restarts when the service is paused on this playlist, so the paused
                // look returns after rebinding.
                if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null) {
                    Playlist playlist2 = audioService.getPlaylist();

                    // A service with no playlist or an empty one is given this activity's
                    // playlist; a service already holding the same playlist keeps its own
                    // instance, which the activity and adapter adopt so both work on one object.
                    if (playlist2 == null || playlist2.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    else
                    if (playlist.isSamePlaylist(playlist2)) {
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                    // Autoplay requested at launch runs here when the service connects after the
                    // playlist was ready.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * The bound cache service, set only by cacheConnection; while it is null the context actions
     * fall back to starting the service with intents.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the cache service, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            // Right after connecting, one shared cache file is selected and this screen's own
            // cache file is preloaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preloadFile("Radio52895_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
        }
    };

    // Blinks the time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick applies the pending visibility and flips the flag, so the display
                // alternates; as the flag starts false the first tick hides it, which is why every
                // stop also forces the view visible.
                if (controlsBlinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                controlsBlinkOn = !controlsBlinkOn;
            }
        }
    });

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // Updates position and time from the service and reposts itself one second later only
            // while playing, so the loop ends by itself when playback stops; a position of -1
            // shows 0:00.
            if (audioService != null)
            {
                if (seekBar != null) {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress)); // m:ss format
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    int progress = audioService.getPosition();

                    if (progress != -1) {
                        setTimeText(TimeFormatter.format(progress)); // m:ss format
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Acts only while the service plays this playlist: the title is written only when the title
     * view has not been looked up yet, the time comes from the position, and the progress loop is
     * restarted with any queued copy removed first so only one runs.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position)); // m:ss format
                }
                else {
                    // default display
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist to the row, then reads the item through the adapter, so nothing plays
     * until an adapter is attached or when the row has no item. The service receives the playlist
     * and a play action with the row.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null) {
            trackItem = (AudioItem) adapter.getItem(position);
        }
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio52895.this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);

                startService(playIntent);

                trackTitleView = null; // force it to be refreshed

                // audioService can be non-null while unbound after onStop or a disconnect; binding
                // again with the play intent makes onServiceConnected refresh the UI, otherwise it
                // is refreshed now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private void setRingtone(int index, int type)
    {
        // Sounds are saved to external storage, so nothing is attempted unless it is mounted.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }

            if (audioItem != null) {

                // A live stream has no finite file to save, so it cannot become a sound.
                if (audioItem.type.isLiveStream()) {
                    // Cannot assign ringtone
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone; notification and alarm sounds are allowed
                // on devices without telephony.
                if (!hasTelephony()) {
                    // only the ringtone type needs telephony
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                // The item, the playlist's asset folder and the RingtoneManager type are handed to
                // SetRingtoneService, which reports through the broadcasts SetRingtoneReceiver
                // listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else {
                Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Runs before every showing of a managed dialog: for the info dialog it copies the trackInfo
     * fields into the view, and for the progress dialog it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
            {
                // The view is filled only while the flag is set, including when the framework
                // recreates the dialog after a restore.
                if (showingTrackInfo && trackInfoView != null) {
                    // refresh view contents by updating values
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty title shows the no-title placeholder rather than a blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together, so an empty value leaves no stray heading; album,
                    // year, shoutcast and description follow the same pattern.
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

                            // The scroll offset is restored only when there is a description, and
                            // is posted so it runs after the new text has been laid out; an offset
                            // of 0 leaves the view at the top.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // restore scroll position once the contents are laid out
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    break;
                }
                break;
            }

            case 3: // progress dialog
            {
                final AudioItem audioItem = pendingItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A stream whose URI failed before is shown at once with the shared empty
                        // info, skipping the network request.
                        if (!shouldRequestMetadata(audioItem.uri)) {
                            // metadata already failed for this stream; show the item without it
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                            break;
                        }

                        // pendingItem stays set while the task runs, so a recreation before the
                        // result arrives can restart the fetch from the bundle.
                        pendingItem = audioItem;

                        MetadataTask.DownloadCallback iceReceiver = new MetadataTask.DownloadCallback() {
                            @Override
                            public void onMetadata(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onError(String currentUri, int code) {
                                // Only -1 and -3 mean the status page will never come, so the URI
                                // is kept and not fetched again. Other codes are ignored.
                                if (code == -1 || code == -3) {
                                    lastBadHtml = currentUri;
                                }
                            }
                        };
                        MetadataTask task = new MetadataTask(iceReceiver);

                        // Kept in currentTask so cancelling the progress dialog or destroying the
                        // activity can interrupt it.
                        currentTask = task;

                        String uri = audioItem.uri;

                        task.execute(new String[]{uri});
                    } else {
                        pendingItem = audioItem;

                        // For non-live items the track's own tags are shown. A track that could not
                        // be read shows them blank.
                        TrackInfoCallback infoReceiver = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                removeDialog(3);
                                currentTask = null;

                                trackInfoTitle = audioItem.title;
                                // A null TrackInfo leaves artist, album and year blank, so their
                                // sections are hidden.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;

                                showingTrackInfo = true;
                                pendingItem = null;
                                showDialog(2); // show track info
                            }
                        };

                        // Asset items are opened from the APK, others are read from their URI by a
                        // StreamInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(infoReceiver);
                            currentTask = infoTask;

                            try {
                                String uri = audioItem.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;

                                // A non-empty playlist folder is prefixed, so folder "music" and
                                // item "a.mp3" open "music/a.mp3".
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    uri = assetFolder + "/" + uri;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, which lands in the catch below.
                                AssetFileDescriptor descriptor = getAssets().openFd(uri);

                                infoTask.execute(new AssetFileDescriptor[]{descriptor});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                // On failure no task runs, so the progress dialog is removed
                                // through the handler rather than by a callback.
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            pendingItem = null;
                                            currentTask = null;
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(infoReceiver);
                            currentTask = streamTask;

                            String uri = audioItem.uri;
                            streamTask.execute(new String[] {uri});
                        }
                    }
                }
                else {
                    // Without an item there is nothing to fetch; the removal runs after this
                    // method returns and the toast reports it.
                    if (mainHandler != null) {
                        // Without an item there is nothing to fetch. The removal is posted so it
                        // runs after showDialog has finished, and a toast says so.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio52895.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Item whose info is being fetched; set before showDialog for the progress dialog, cleared
     * when the fetch ends or is cancelled, and saved under GettingTrackInfo.
     */
    AudioItem pendingItem;

    /**
     * The running info task, or null; cancelled with interruption from the progress dialog's
     * cancel handler and from onDestroy.
     */
    TrackInfoTask currentTask;

    /**
     * Last stream URI whose metadata request ended with code -1 or -3; shouldRequestMetadata skips
     * it, and it is saved under the LastBad7Html key. volatile makes a write from any thread
     * visible to later reads.
     */
    volatile String lastBadHtml;
}
