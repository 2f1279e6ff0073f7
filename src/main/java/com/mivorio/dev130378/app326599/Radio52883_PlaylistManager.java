/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through local broadcasts. Every step writes a
 * PlaylistStatus to shared preferences, so the static helpers can tell other components whether
 * work is in progress without binding to the service. A load reads a file through PlaylistLoader,
 * checks its age and keeps the result in the static currentPlaylist. An expand builds a fuller
 * playlist from four string-array resources around currentPlaylist and may save it, and a save
 * writes currentPlaylist. Cancel requests are caught in onStartCommand on the main thread, because
 * queued intents wait behind the one being handled.
 */
package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio52883_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with the string returned by getActionPrefix, so
     * senders and receivers must use these exact values.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a shorter prefix without the Radio52883 segment, so they do not match
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * These broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_LOADED = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_NOT_LOADED = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_EXPANDED = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_SAVED = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS";

    // Shared preferences file and key holding the current playlist status.
    private static final String PREFS_NAME = "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int arithmetic before widening; it
     * applies only when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day.

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Only onStartCommand assigns this, and only to true, so once set it stays set for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to saveStatus; broadcastError and the not-loaded
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Radio52883_PlaylistManager() {
        super("Radio52883_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service. A max age of 0 makes loadPlaylist accept the file
        // whatever its timestamp, so the one-day default never applies to these intents.
        Intent i = new Intent(ACTION_LOAD, null, context,
                Radio52883_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        long maxAgeMillisecs = 0L;
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return i;
    }

    /**
     * Returns the playlist only when it loads and is fresh enough. Otherwise it returns null:
     * stale, missing and unreadable files save STALE, NOT_FOUND or ERROR_LOADING, while a
     * cancelled or failed loader leaves the status the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }
                final long age = now - loader.timestamp;
                // With maxAgeMillisecs = 86,400,000 and a timestamp two days old, age =
                // 172,800,000 exceeds the limit and the result is STALE; a timestamp in the future
                // gives a negative age and is also STALE.
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    saveStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    newStatus = PlaylistStatus.STALE;
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            saveStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Static, so components outside the service can check progress; returns UNKNOWN when no status
     * has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            final String statusName = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app326599.Radio52883.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Wraps the playlist in a new loader to write it. A null playlist, a null or empty filename,
     * or an IOException all end in ERROR_SAVING plus an error broadcast. Storing the loader in the
     * field lets onDestroy see it, and the SAVING status keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            saveStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    ok = true;
                    saveStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent(ACTION_SAVED, null);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!ok) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first so later broadcasts carry the new status. commit writes
     * synchronously, so readStatus elsewhere sees the value once this returns.
     */
    private void saveStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Call this only after saveStatus, because the STATUS extra is taken from the current status
     * field.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent failIntent = new Intent(ACTION_ERROR, null);
        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
        failIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            failIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            failIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(failIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isBusyLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving because an expand request can save its result afterwards.
     */
    static boolean isBusySaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a write in progress on it is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                saveStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive through onStartCommand while loadPlaylist runs, so all
                    // three sources are checked. A loaded playlist is then thrown away and
                    // CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loadedIntent = new Intent(ACTION_LOADED, null);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            final Intent notLoadedIntent = new Intent(ACTION_NOT_LOADED, null);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is whatever loadPlaylist left, for example STALE or
                            // NOT_FOUND.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }


            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // A local copy, so the whole step works on one playlist even if the static field
                // is replaced meanwhile.
                final Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    playlistId = unexpanded.id;
                    // A missing extra yields resource ID 0.
                    int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    boolean saveAfterExpanding = false;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so the save flag is still read and
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // The flag is read once, so the report here and the later branch agree even if
                    // a cancel lands during expansion.
                    final boolean cancelledBeforeExpand = cancelled;
                    if (cancelledBeforeExpand) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                    } else if (unexpanded != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesArrayResId);
                                String[] titles = resources.getStringArray(titlesArrayResId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesArrayResId);
                                expander.author = unexpanded.author;
                                expander.description = unexpanded.description;
                                expander.imageUrl = unexpanded.imageUrl;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelledBeforeExpand) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpanded);
                        if (playlist != null) {
                            final Intent expandedIntent = new Intent(ACTION_EXPANDED, null);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs after the expanded broadcast, so receivers learn of the new
                            // playlist before the save finishes.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and handles a null current playlist or filename
                // as a save error.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set cancelled flag if intent says to cancel. When cancelled, successfully loaded playlists, etc.
        // are discarded.
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so a cancel reaches the
            // work already running. The intent is still passed to super, queued, and ignored in
            // onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
