/*
 * Shows a radio station's playlist in a list, hands a tapped position to a bound AudioService for
 * playback, and fetches a track's details on request from a row's context menu. The playlist comes
 * from a separate manager service. onCreate asks it to load a saved copy, and its local broadcasts
 * either deliver the playlist or ask this activity to build one by expanding resource arrays.
 * Track info runs through two managed dialogs: id 3 shows progress while onPrepareDialog starts a
 * background task, and that task's callback fills the trackInfo fields and swaps in dialog 2. The
 * trackInfo fields are saved and restored with the instance state, so recreation keeps what was
 * shown or pending.
 */
package com.mivorio.dev130378.app326599;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists the station's playlist, plays a tapped track through AudioService, and shows a track's
 * info from its context menu. The track-info callbacks are the nested
 * classes MetadataCallback, InfoCallback, AssetFailureRunnable and NoTrackRunnable.
 */
public class Radio52889 extends MivorioActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of the activity; it answers isParentReachable for the "material"
     * name.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Carries both the manager's and the audio service's broadcasts; receivers are registered on
     * it in onStart and removed in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private RecyclerView recyclerView;
    /**
     * Null until the manager delivers a playlist; taps, context menus and menu choices are ignored
     * while it is null.
     */
    private Playlist playlist;
    /**
     * Set when the bind made in onStart connects, and cleared on disconnect and in onStop, so
     * onItemClick does nothing while unbound.
     */
    private AudioService audioService;
    /**
     * Records whether bindService succeeded, so onStop only unbinds a binding that was made.
     */
    private boolean audioBound = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread, where dialogs
     * are shown and removed.
     */
    private final Handler handler = new Handler();

    // track info state
    boolean showingTrackInfo;
    /**
     * Text that dialog 2 renders; a null or empty field hides its section, and every field is
     * written out in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's scroll view, reset to 0 for each new track and
     * reapplied after recreation.
     */
    int trackInfoScrollY;
    /**
     * The track whose info is requested; set on the menu choice and cleared when info is shown,
     * when the fetch is cancelled or when an asset cannot be opened.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by MetadataCallback.onError and compared with a stream's uri before a fetch;
     * volatile, so a write made on any thread is seen when onPrepareDialog reads it.
     */
    volatile String lastBadHtml;
    /**
     * Inflated each time dialog 2 is created; onPrepareDialog and onSaveInstanceState look up
     * their views in it.
     */
    private View trackInfoView;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service, and reading it gives the instance that
            // onItemClick drives directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioService = null;
        }
    };

    /**
     * LOADED and EXPANDED hand over the manager's current playlist. NOT_LOADED (no saved file, or
     * one older than a day) builds it from the station's arrays through EXPAND, which saves it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Both broadcasts are only a signal; the playlist itself is read from the
                // manager's static holder, and a null there leaves the list unchanged.
                Playlist loaded = Radio52889_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    refreshList();
                }
            } else if ("com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
        }
    }

    /**
     * The service moved to another track: the list is redrawn, so the playing row is the activated one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Before the first playlist arrives there is no adapter, so the broadcast is ignored.
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio52889_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Restores the fetch and info state written by onSaveInstanceState; the keys here must
        // match the keys used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because the offset is saved only while the info dialog is showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // A running manager answers with its broadcasts once onStart registers the receiver.
        if (!Radio52889_PlaylistManager.isLoading(this)) {
            // 86400000 ms is 24 × 60 × 60 × 1000, so a saved playlist counts as fresh for at most
            // one day.
            loadPlaylist(86400000L);
        }
    }

    /**
     * Asks the manager service to read the saved JSON file; its answer comes back as one of the
     * broadcasts that PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.action.LOAD", null,
                this, Radio52889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52889_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The unexpanded playlist goes to the manager through its static setter before the service
     * starts; the manager expands it from the resource arrays and saves the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio52889_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio52889/radio_playlist_326599_130378_52889";
        expander.ownerClassName = getClass().getName();
        Radio52889_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four array resource ids tell the manager where the per-track files, titles,
        // descriptions and types come from.
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52889_track_files);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52889_track_titles);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52889_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52889_track_types);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52889_playlist.json");
        // The expanded playlist is saved under the same file name that loadPlaylist asks for.
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * The first call creates the adapter with this activity passed in for its listeners; later
     * calls only swap the playlist into the existing adapter.
     */
    private void refreshList() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52889));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * The service is given this playlist and told to play the tapped position.
     */
    @Override
    public void onItemClick(int position) {
        // A negative position, a missing playlist or an unbound service makes the tap do nothing;
        // position -1, for example, returns at once.
        if (position < 0 || playlist == null || audioService == null) {
            return;
        }
        // The service receives this playlist before the play intent, so the index refers to the
        // list the user sees; tapping row 3 sends TRACK_INDEX 3.
        audioService.setPlaylist(playlist);
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
        startService(playIntent);
    }

    /**
     * Group 6 is track info; the item id carries the list position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An out-of-range position adds no item, so nothing is offered for that row.
        if (playlist != null && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 6 && playlist != null) {
            // The item id is the position set in onCreateTrackContextMenu; a long press on row 4
            // gives id 4 and so the fifth track.
            AudioItem audioItem = playlist.getItem(item.getItemId());
            if (audioItem != null) {
                // onPrepareDialog(3) reads the item to start the fetch.
                trackInfoItem = audioItem;
                showDialog(3);
            }
            // Group 6 is consumed even when no item is found, so the superclass never sees it.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Shows track information in the dialog.
     *
     * @param item          The item of which to show the metadata.
     * @param shoutcastInfo The stream information, if the item is a streaming item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // Clearing the task and item first marks the fetch as over before the dialogs are swapped.
        trackInfoTask = null;
        trackInfoItem = null;

        // Posting to the handler runs the dialog swap on the main thread, whatever thread called
        // this method.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog discards dialog 3 rather than keeping it, so a later showDialog(3)
                // builds it again.
                removeDialog(3);
                setTrackInfo(item, shoutcastInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * With stream info the title is the item's title, a blank line and the stream title, and the
     * Shoutcast text lists the server's figures. Artist, album and year stay empty for a stream.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        // The empty sentinel is compared by identity.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With the title "Jazz FM" and the stream title "Song A", this gives "Jazz FM", two
            // line separators, then "Song A"; an empty stream title leaves just "Jazz FM".
            trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle() : item.title;
            // A status of 0 reads as offline and any other value as online; the lines that follow
            // give current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream info carries no tags, so dialog 2 hides these three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The track-info task has ended. */
    void resetTrackInfoTask() {
        trackInfoTask = null;
    }

    /** New track info shows from the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** No track is waiting for its info any more. */
    void resetTrackInfoItem() {
        trackInfoItem = null;
    }

    /**
     * A null url counts as the last bad one.
     */
    private boolean isDifferentFromLastBad(String url) {
        // True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null url passes.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Id 2 is the track info dialog and id 3 the progress dialog. Cancelling the progress dialog
     * cancels a running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills this view each time dialog 2 is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // reading the scroll offset and a restore does not mark the dialog
                                // as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running fetch is cancelled; with no task the dialog simply closes
                        // and trackInfoItem keeps its value.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // The cancelled dialog is discarded, so the next request builds a
                            // fresh progress dialog.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows each section only when its text is non-empty. Dialog 3 starts the fetch: the
     * stream server's status page for a live stream whose url has not failed before, else the
     * tags of the asset or url.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fields are drawn only while the flag is set and the inflated view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(title);
                    setTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    setTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    setTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    setTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                    setTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Posted so it runs after the new text has been laid out.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
                break;
            case 3:
                // Read once, so the branches below all work on the same item.
                AudioItem item = trackInfoItem;
                if (item == null) {
                    // With no item, the progress dialog is removed and a toast is shown; posting
                    // defers this until after this preparation returns.
                    handler.post(new NoTrackRunnable(this));
                } else if (item.type.isLiveStream()) {
                    // A live stream whose url failed before shows empty stream info.
                    if (isDifferentFromLastBad(item.uri)) {
                        // The callback captures the item, so the result is shown for the track
                        // that was asked for even after trackInfoItem changes.
                        MetadataTask metadataTask = new MetadataTask(new MetadataCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    } else {
                        // The empty sentinel makes setTrackInfo fill only the title and
                        // description.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    TrackInfoCallback callback = new InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            // Falls back to the manager's playlist when this activity has not
                            // received one yet.
                            Playlist current = playlist != null ? playlist : Radio52889_PlaylistManager.getCurrentPlaylist();
                            if (current != null && current.folder != null && current.folder.length() > 0) {
                                // With folder "radio" and uri "a.mp3", the asset opened is
                                // "radio/a.mp3"; a null or empty folder opens "a.mp3" as it is.
                                fileName = current.folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing asset clears the fetch state and posts a fallback that
                            // shows the title and description only.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            handler.post(new AssetFailureRunnable(this, item));
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their uri.
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void setTrackInfoSection(int headingId, int lineId, int textId, String text) {
        // A null or empty text gives GONE for the heading, the line view and the text together, so
        // no empty heading is left behind.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * The scroll offset is read only while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a fetch is pending; after recreation onCreate restores it, so dialog 3
        // has an item to fetch for.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // Read from the live view at save time, because the offset is not tracked while the
            // user scrolls.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent startIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; audioService stays null until
        // onServiceConnected runs.
        audioBound = bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);

        // register for broadcasts from the Playlist Manager service
        IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistManagerReceiver();
        // New receiver instances are made on every start and dropped in onStop.
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        audioReceiver = new AudioServiceReceiver();
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
        }
        // Cleared even when no bind succeeded, so onItemClick ignores taps while the activity is
        // stopped.
        audioService = null;

        // Each receiver registered in onStart is unregistered here, keeping registration and
        // removal paired.
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled and dropped before the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the recycler view that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Swatch colours are not applied on this screen.
     */
    @Override
    protected void onToolbarSwatchReady(int bodySwatchColor, int toolbarSwatchColor) {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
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
    protected String getActivityTypeForAnalytics() {
        // A fixed type label is reported; the title comes from the same string resource that the
        // toolbar shows.
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio52889_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Receives the station-info download result for one live-stream item and passes it back to the
     * activity.
     */
    static final class MetadataCallback implements MetadataTask.DownloadCallback {
        final AudioItem item;
        final Radio52889 radio;

        MetadataCallback(Radio52889 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onError(String html, int code)
        {
            // Only codes -1 and -3 record the returned HTML. Every other error code is dropped.
            if (code != -3 && code != -1) {
                return;
            }
            // Because the stored value is compared with stream uris, a later request whose uri
            // equals it skips the download and shows empty stream info.
            radio.lastBadHtml = html;
        }

        @Override
        public final void onMetadata(ShoutcastInfo info)
        {
            // Received station info is passed on together with the item it was requested for.
            radio.showTrackInfo(item, info);
        }
    }

    /**
     * Receives tag info for an asset or uri item and fills the activity's fields directly rather
     * than going through showTrackInfo.
     */
    static final class InfoCallback implements TrackInfoCallback {
        final AudioItem item;
        final Radio52889 radio;

        InfoCallback(Radio52889 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // This replaces dialog 3 with dialog 2.
            radio.removeDialog(3);
            radio.resetTrackInfoTask();
            radio.trackInfoTitle = item.title;
            // A null result still shows the dialog, with artist, album and year empty and
            // therefore hidden.
            if (trackInfo != null)
            {
                radio.trackInfoArtist = trackInfo.artist;
                radio.trackInfoAlbum = trackInfo.album;
                radio.trackInfoYear = trackInfo.year;
            }
            else
            {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            // The Shoutcast field is always cleared on this path.
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            // The flag is set before showDialog so that dialog setup sees it.
            radio.showingTrackInfo = true;
            // Clearing the item means a later save records no pending fetch.
            radio.resetTrackInfoItem();
            radio.showDialog(2);
        }
    }

    /**
     * Posted when the asset cannot be opened, so the user still gets an info dialog.
     */
    static final class AssetFailureRunnable implements Runnable {
        final AudioItem item;
        final Radio52889 radio;

        AssetFailureRunnable(Radio52889 radio, AudioItem item)
        {
            this.radio = radio;
            this.item = item;
        }

        /**
         * This is a fallback that shows only the item's title and description. Every other track info
         * field is blanked, then dialog 2 replaces dialog 3.
         */
        @Override
        public final void run()
        {
            radio.removeDialog(3);
            radio.resetTrackInfoTask();
            radio.resetTrackInfoItem();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.resetTrackInfoScroll();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Closes a progress dialog that has no track to fetch and tells the user.
     */
    static final class NoTrackRunnable implements Runnable {
        final Radio52889 radio;

        NoTrackRunnable(Radio52889 radio)
        {
            this.radio = radio;
        }

        @Override
        public final void run()
        {
            radio.removeDialog(3);
            // Dialog 3 is dismissed before the message is shown.
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
