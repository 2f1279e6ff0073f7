/*
 * Runs playlist loading, expanding and saving as a background service, and reports each outcome
 * through local broadcasts. Every step records a status both in a field and in shared preferences,
 * so other components can poll it through readStatus and the isLoading, isExpanding and isSaving
 * checks. A successful load or expand stores its result in the static currentPlaylist, which a
 * later expand or save intent then reads, so expand and save depend on a prior load. A cancel
 * intent is handled in onStartCommand, on the main thread, and can interrupt work that
 * onHandleIntent is doing on the worker thread.
 */
package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues incoming intents and hands them to onHandleIntent one at a time on a single
 * worker thread, so a load, an expand and a save never run at the same time within one instance.
 */
public class Radio52893_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance for as long as the process lives; a
     * successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_CANCEL = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.action.SAVE";

    /**
     * The four resource-ID extras must each name a string-array resource; the expand action reads
     * them in parallel as files, titles, descriptions and track types.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off; onHandleIntent uses one day
     * (86400000 ms) when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-private so receivers in this package can register for these actions with
     * LocalBroadcastManager.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME = "com.mivorio.dev130378.app326599.Radio52893.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile for the same reason: the worker thread assigns it, and onStartCommand and onDestroy
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel intent; once set, it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Radio52893_PlaylistManager() {
        super("Radio52893_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so a load started this way skips the staleness check and accepts a
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null, context, Radio52893_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }

    /**
     * Reads the status that setStatus wrote and returns UNKNOWN when none is stored. setStatus
     * stores only enum names, so valueOf finds a match for values this class wrote.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name ends in ERROR_SAVING with no attempt to write.
     * Otherwise the playlist is wrapped in a loader that does the writing. Status goes SAVING,
     * then SAVED, and BROADCAST_PLAYLIST_SAVED is sent only after save returns without an
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String saveFileName) {
        if (playlist == null || saveFileName == null || "".equals(saveFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFileName, null);
        } else {
            try {
                setStatus(PlaylistStatus.SAVING);
                // Keeping the loader in the field while status is SAVING is what makes onDestroy
                // leave this save running.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, saveFileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Only broadcast if save was successful
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, saveFileName);
                    broadcaster.sendBroadcast(localIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(saveFileName, null);
            }
        }
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so an expand that may end
     * in a save reports true from all three checks.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns a playlist only when the loader was neither cancelled nor failed and the file is
     * young enough; in every other case it returns null and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;


        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so load time does not add to the age.
                // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms earlier, the
                // age is 90000000, which exceeds the limit, so the status becomes STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancel or failure the status stays LOADING; onHandleIntent checks the loader
                // itself for cancellation.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing to return; callers check the loader state themselves.
                } else {
                    long playlistAge = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale as
                    // well.
                    if (maxAgeMillisecs > 0l && (playlistAge < 0l || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent reaches onHandleIntent, so every broadcast path can use it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not interrupted
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is cancelled by setting its state directly, and the expander through
            // cancel().
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /*!
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only to intents that do not carry the extra.
                final long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMilisecs);
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING through an error broadcast even if a playlist came back.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // If we actually loaded a playlist

                        if (playlist != null) {
                            // Only if the loaded playlist is not null
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is assigned before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Reached when no playlist came back and nothing was cancelled.
                        // EXTRA_STATUS then carries STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // after a failed loader.
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand needs a playlist from an earlier load or expand; without one it ends
                // in ERROR_EXPANDING.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = original.id;
                    int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An expand saves only when the flag is true and the name is not empty. A null
                    // name still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    Resources resources;
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null && (resources = getResources()) != null) {
                        // The expander keeps the original id and folder, and the copied metadata
                        // carries author, description, image and link over to the expanded
                        // playlist.
                        expander = new Playlist.PlaylistExpander(original.id, original.folder);
                        if (expander != null) {
                            String[] files = resources.getStringArray(resId);

                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = original.author;
                            expander.description = original.description;
                            expander.imageUrl = original.imageUrl;
                            expander.link = original.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A cancel during expand or build takes priority over any playlist that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(original);
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(localIntent);
                            }
                            // The save runs on the same worker thread right after the expanded
                            // broadcast, so the status moves from EXPANDED to SAVING to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at the time this intent is handled, which
                // may be null if nothing was loaded.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
                ;
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
     * a load or expand still running in onHandleIntent. stopSelf leads to onDestroy, and the
     * cancel intent is still passed on to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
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

    /**
     * The field and the stored preference are updated together. commit writes synchronously, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers set the status before calling this.
     * The file name and id extras are added only when they are non-null.
     */
    private void broadcastError(String fileName, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(localIntent);
    }

} // End of class Radio52893_PlaylistManager
