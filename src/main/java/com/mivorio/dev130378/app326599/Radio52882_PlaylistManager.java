/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent picks a branch
 * by action. LOAD reads a file through a PlaylistLoader and checks the file's age. EXPAND builds a
 * new playlist from four string-array resources through a PlaylistExpander, and SAVE writes the
 * current playlist. The static currentPlaylist carries a load or expand result to later EXPAND and
 * SAVE requests and to the static accessors. Every status change is kept both in the status field
 * and in private SharedPreferences, where readStatus and the is* helpers read it, while CANCEL is
 * acted on in onStartCommand by flagging the running loader or expander.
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

public class Radio52882_PlaylistManager extends IntentService {

    /**
     * Action strings that select the branch in onHandleIntent; CANCEL is acted on earlier, in
     * onStartCommand.
     */
    static final String ACTION_LOAD = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.action.CANCEL";

    /**
     * Results go out through LocalBroadcastManager, so only receivers registered with it in this
     * process get them; each carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus stores the PlaylistStatus name.
     */
    static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and change these
     * objects while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so the last loaded or expanded playlist outlives a single service instance for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL, and nothing in this class sets it back to false, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;

    public Radio52882_PlaylistManager() {
        // The name passed to the superclass labels the worker thread.
        super("Radio52882_PlaylistManager");
    }

    /**
     * Sets the max age to 0, which turns off the staleness check, so a saved playlist is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio52882_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null on cancellation, failure, staleness, a missing file or an I/O error, and sets
     * the matching status in every case except the first two, where the status stays LOADING. With
     * maxAgeMillis 86,400,000 and a loader timestamp 90,000,000 ms before now, the age exceeds the
     * limit and STALE is set. A timestamp in the future gives a negative age, which also counts as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is read before loading, so the time spent reading the file does not add
                // to the measured age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return loadedPlaylist;
                }

                long age = now - loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                loadedPlaylist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before the LOADED broadcast goes out and before
                // onHandleIntent updates currentPlaylist.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it has to be set before the first intent
        // is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread. Each branch sets a status first, then finishes with exactly one
     * result broadcast, or with a SAVED or error broadcast after an expand that also saves.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Radio52882_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS); // Default = 1 day
                // A null filename is left out of the error broadcast, while an empty one is
                // included as an empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled request reports
                    // CANCELLED_LOADING even if a playlist came back. A cancelled expander left
                    // over from an earlier EXPAND also counts.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio52882_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on a successful load.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Radio52882_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why loading failed: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot of currentPlaylist, so the whole expand works from the same
                // source playlist.
                Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;

                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // Missing resource-id extras default to 0.
                    int animeFilesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int animeTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int animeDescsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so saveToFile depends only on the flag;
                    // savePlaylist then sets ERROR_SAVING for the null name.
                    boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Snapshot of the flag, so the reporting step below can skip its own report
                    // once this cancellation has been broadcast.
                    boolean cancelledBeforeExpand = cancelled;
                    if (cancelledBeforeExpand) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                    } else if (originalPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // Load anime playlist items
                            expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                            if (expander != null) {
                                String[] animeFiles = r.getStringArray(animeFilesArrayResId);
                                String[] animeTitles = r.getStringArray(animeTitlesArrayResId);
                                String[] animeDescs = r.getStringArray(animeDescsArrayResId);
                                String[] trackTypes = r.getStringArray(trackTypesArrayResId);

                                // The source playlist's description, author and image are copied
                                // onto the expander before it builds the new playlist.
                                expander.description = originalPlaylist.description;
                                expander.author = originalPlaylist.author;
                                expander.imageUrl = originalPlaylist.imageUrl;

                                expandedPlaylist = expander.expand(animeFiles, animeTitles, animeDescs, trackTypes).build();
                            }
                        }
                    }

                    // Reports in priority order: an earlier cancel, a cancel during the expand,
                    // success, and otherwise ERROR_EXPANDING.
                    if (cancelledBeforeExpand) {
                        // The cancellation has already been reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the source playlist, and this happens before
                        // currentPlaylist is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(originalPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Radio52882_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveToFile) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or the expander produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If there is no current playlist, savePlaylist sets ERROR_SAVING and broadcasts
                // an error.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* CANCEL is handled in onStartCommand(). */
            }
        }

    }

    /**
     * Runs on the main thread when the intent arrives, so a CANCEL takes effect while another
     * intent is being handled. The CANCEL intent is still passed to the superclass and later
     * reaches onHandleIntent, where it does nothing. stopSelf then leads to onDestroy, which
     * cancels any loader or expander that is still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while the status is SAVING, so destroying the service does not
        // cancel a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so another component calling readStatus sees the new value as
     * soon as this method returns; blocking is acceptable here because callers run on the worker
     * thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored value must be a PlaylistStatus name
     * for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Radio52882_PlaylistManager.PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(Radio52882_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Matches the prefix of the action and broadcast strings, but not of the extra keys, which
     * lack the Radio52882 segment.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev130378.app326599.Radio52882.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        // EXPANDING also counts as saving, since an EXPAND request may save its result afterwards.
        return currentStatus == PlaylistStatus.SAVING  || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared loader with one that wraps the playlist, so a cancel or onDestroy during
     * the save acts on this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                 try {
                  loader.save(this, filename);
                  setStatus(PlaylistStatus.SAVED);

                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(Radio52882_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
                 } catch (IOException e) {
                  e.printStackTrace();
                  setStatus(PlaylistStatus.ERROR_SAVING);
                  broadcastError(filename, null);
                 }

            }
        }
    }

    /**
     * Always includes the current status; the filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
