/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a
 * playlist file and checks its age, EXPAND grows the current playlist from string-array resources
 * and can then save it, and SAVE writes the current playlist to a file. Results go to the static
 * currentPlaylist and to AudioService, and are announced by local broadcasts; failures send an
 * ERROR broadcast carrying the status name. Each status is kept in a volatile field and in private
 * preferences, so other components can poll it through the static helpers. A CANCEL intent, seen
 * in onStartCommand, flags the running loader or expander.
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
 * Loads, expands and saves playlists in the background and reports the results
 * through local broadcasts.
 */
public class Radio52897_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by callers of the static accessors, so a playlist outlives the
     * service; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, either for loading or for saving, so cancellation from the
     * main thread can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set once by a CANCEL intent and never reset, so it also stops any later EXPAND request on
     * this instance.
     */
    private volatile boolean cancelRequested;

    /**
     * Builds a LOAD request for the given file.
     */
    static Intent buildLoadIntent(Context context, String mediaDirUrl) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio52897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", mediaDirUrl);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check runs
        // only when the age limit is above zero.
        intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Radio52897_PlaylistManager() {
        super("Radio52897_PlaylistManager");
    }

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app326599.Radio52897.PlaylistManager.";
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every result and error is sent through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If not saving and is running then cancel it
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The only thing we use this for is cancellation requests
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf makes onDestroy run once the queue is done; the CANCEL intent still reaches
            // onHandleIntent but matches no branch there.
            stopSelf();
        }
        // The super call is what hands the intent to the worker queue; skipping it would stop
        // LOAD, EXPAND and SAVE from running at all.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Load playlist with supplied filename
            String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
            // Falls back to one day (86,400,000 ms) when the extra is missing; buildLoadIntent
            // always sets 0 instead.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename,maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that loaded before the
                // cancel arrived is dropped and not published.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS", status.name());
                    responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(responseIntent);
                } else if (playlist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so receivers can fetch it with
                    // getCurrentPlaylist.
                    currentPlaylist = playlist;
                    responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
                    responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand currently loaded (base) playlist with supplied resource data
            final Playlist originalPlaylist = currentPlaylist;
            if (originalPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept before expansion so error broadcasts can still name the base playlist.
            String expandedPlaylistId = originalPlaylist.id;
            final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
            // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (cancelRequested) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylist.id);
                return;
            } else if (originalPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander starts with the base playlist's id and folder; link,
                    // description and image URL are copied over below before expand runs.
                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Carry the base playlist's settings over to the expander
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.link = originalPlaylist.link;
                        playlistExpander.description = originalPlaylist.description;
                        playlistExpander.imageUrl = originalPlaylist.imageUrl;
                        expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that arrives during expand wins over any playlist it built.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is handed the base playlist, while currentPlaylist below becomes
                // the expanded one.
                AudioService.onPlaylistExpanded(originalPlaylist);

                if (expandedPlaylist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(responseIntent);
                }
                
                // Saving happens after the EXPANDED broadcast, so listeners first see the
                // expansion and then a SAVED or ERROR broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Save currently loaded playlist to the given file
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME"));
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set first because broadcastError reads status from it, not from
        // preferences.
        this.status = status;
        // Save to preferences in case the current status is needed later
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so getStatus in another component sees the new
                // value as soon as this returns; the worker thread absorbs the wait.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app326599.Radio52897.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Returns null when the playlist is stale, not found, unreadable, or the loader failed or
     * was cancelled. The status set here tells which case happened.
     */
    private Playlist loadPlaylist(String baseMediaUrl, long maxAgeMillis) {
        Playlist playlist = null;
        // Replaces any earlier loader, so a cancel reaches only the newest one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the playlist's age is measured against the
                // moment the request started.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, baseMediaUrl);
                if (loader.hasFailed() || loader.isCancelled()) {
                    // If manager has already been stopped we can't use the playlist
                    playlist = null;
                } else {
                    // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // which is fresh under a one-day limit; a timestamp later than now gives a
                    // negative age and counts as stale.
                    long ageMillis = nowMillis - loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        // Playlist has grown stale
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Build the playlist from the loaded data
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Load the playlist into the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports every outcome itself, so callers only pick the playlist and the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy can see it; with status at SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent responseIntent = new Intent();
                responseIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(responseIntent);
                // Returns early so the failure steps below run only after an IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Any null argument is left out of the broadcast, so receivers must check whether FILENAME or
     * PLAYLIST_ID is present.
     */
    private void broadcastError(String filename, String baseId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
        if (baseId != null) responseIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", baseId);
        broadcastManager.sendBroadcast(responseIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio52897_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These checks read the stored status, so they work from any context even when the service is
     * not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
