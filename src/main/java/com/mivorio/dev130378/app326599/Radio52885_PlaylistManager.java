/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus through setStatus, which keeps it in a field and also commits it to private
 * SharedPreferences, so readStatus and the isX helpers can check progress from other components. A
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE work on whatever that
 * field holds, so a LOAD or setCurrentPlaylist has to come first. CANCEL intents are acted on in
 * onStartCommand on the main thread: it sets a flag and marks the running loader or expander
 * cancelled, so onHandleIntent reports a CANCELLED status instead of a result.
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

public class Radio52885_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance. A successful LOAD or EXPAND sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     * broadcastError also sends it as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onDestroy and onStartCommand can cancel the running job from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set when a CANCEL intent arrives. onHandleIntent checks it after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	
	public Radio52885_PlaylistManager() {
		super("Radio52885_PlaylistManager");
	}
	
	// Creates an Intent that asks this service to load the given playlist file.
	static Intent createLoadIntent(Context context, String playlistFileName) {
		// A max age of 0 makes loadPlaylist skip the age check, so the file is used however old it
		// is. A load intent built without this extra falls back to 24 hours in onHandleIntent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio52885_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the load was cancelled or failed, when the file is too old, or when it was
     * not found or could not be read. The cancelled and failed cases set no status, so the status
     * stays LOADING from onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// If maxAgeMillis > 0, only load the file if it's not older than that in the file system.
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is taken before the load starts, so the file's age is measured from
        		// when the request began.
        		long now = System.currentTimeMillis();
        		loader.load(this, filename);
        		if (!(loader.isCancelled() || loader.hasFailed())) {
        			long fileAge = now - loader.timestamp;
                    // Example: with the 24-hour default of 86,400,000 ms, a file stamped
                    // 90,000,000 ms before now is STALE. A timestamp later than now gives a
                    // negative age, which also counts as stale.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                    	playlist = loader.getPlaylist(this);
                    	setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent makes it
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else { // The playlist on disk is too stale to use.
                    	setStatus(PlaylistStatus.STALE);
                    	playlist = null;
                    }
        		}
        	} catch (FileNotFoundException fnfe) {
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch (IOException ioe) {
        		ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
		return playlist;
	}

	// Reads the last status persisted by the service, so that other components can check it.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences managerPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (managerPrefs != null && managerPrefs.contains(PREFS_STATUS)) {
			String statusName = managerPrefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * Shared by the ACTION_* constants. The broadcast actions below write the same prefix out in
	 * full.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app326599.Radio52885.PlaylistManager." ;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * A null playlist, a null or empty filename, or an IOException all lead to ERROR_SAVING and an
     * error broadcast. Only a successful write sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if (loader == null) {
	        	return;
	        }
        	try {
				loader.save(this, filename);
				// Indicate that saving was successful.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the error status and broadcast that follow the if block.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes to storage before it returns, so a readStatus call made after this step
	 * already sees the new value. The field is updated as well because broadcasts read it from
	 * there.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences managerPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (managerPrefs != null) {
			SharedPreferences.Editor editor = managerPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports whatever status is current, so callers must set the error status before calling
	 * this. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
	    Intent intent = new Intent();
	    intent.setAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
	    broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// Returns true iff the service is currently expanding a playlist.
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	// Returns true iff the service is currently loading or expanding a playlist.
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns true iff the service is currently saving or expanding a playlist.
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Created before any intent is handled, because every result path sends its broadcast
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If loading or expanding a playlist, interrupt it if possible.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, handling one intent at a time in the order they
	 * arrived.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
    		if (ACTION_LOAD.equals(action)) {
    			// Loading is requested.
    			setStatus(PlaylistStatus.LOADING);
    			final String filename = intent.getStringExtra(EXTRA_FILENAME);
    			// Without the extra the limit is 24 hours. createLoadIntent always puts 0, which
    			// turns the age check off.
    			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, HOURS_24_IN_MILLISECS);
    			// A missing or empty filename fails here, before any file access.
    			if (filename == null || "".equals(filename)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    				return;
    			}
    			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
    			// Cancellation is checked before the null test. A load that returned a playlist
    			// after a cancel is therefore reported as CANCELLED_LOADING and is not made
    			// current.
    			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
    				// Loading was interrupted, but may have completed but ignored.
    				setStatus(PlaylistStatus.CANCELLED_LOADING);
    				broadcastError(filename, null);
    			} else if (playlist == null) {
    				// No playlist was loaded.
    			    Intent notLoadedIntent = new Intent();
    			    notLoadedIntent.setAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    			    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			    // This is the status loadPlaylist left behind: STALE, NOT_FOUND,
    			    // ERROR_LOADING, or still LOADING if the loader failed.
    			    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
    			    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
    			    broadcastManager.sendBroadcast(notLoadedIntent);
    			} else if (playlist != null) {
    				// The playlist has been loaded.
    			    Intent loadedIntent = new Intent();
    			    loadedIntent.setAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_LOADED");
    			    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    			    // The playlist is made current before the broadcast, so receivers that call
    			    // getCurrentPlaylist get the new playlist.
    			    Radio52885_PlaylistManager.setCurrentPlaylist(playlist);
    			    loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
    			}
    		} else if (ACTION_EXPAND.equals(action)) {
    			// Expanding is requested.
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expansion starts from the current playlist. If there is none, the error
    			// broadcast carries neither a filename nor an id.
    			Playlist playlist = null, playlistToExpand = Radio52885_PlaylistManager.getCurrentPlaylist();
    			if (playlistToExpand == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			String playlistId = playlistToExpand.id;
    			boolean save = false;
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistToExpand.id);
    				return;
    			} else {
    				Resources resources = getResources();
    				if (resources != null) {
    	    			// All four ids must name string-array resources, because getStringArray
    	    			// throws Resources.NotFoundException for any other id. A missing extra
    	    			// defaults to 0.
    	    			int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    	    			int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    	    			int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    	    			int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    	    			String filename = intent.getStringExtra(EXTRA_FILENAME);
    	    			// A missing filename is null, which passes the empty-string test. If the
    	    			// flag is set, savePlaylist then reports ERROR_SAVING.
    	    			save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    				expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
	    				if (expander != null) {
    						String[] files = resources.getStringArray(filesArrayId), titles = resources.getStringArray(titlesArrayId),
    								descriptions = resources.getStringArray(descriptionsArrayId),
    								trackTypes = resources.getStringArray(trackTypesArrayId);
    						// The expander is built only from the id and folder, so the remaining
    						// metadata is copied over from the source playlist.
    						expander.description = playlistToExpand.description;
    						expander.imageUrl = playlistToExpand.imageUrl;
    						expander.author = playlistToExpand.author;
    						expander.link = playlistToExpand.link;
	    					playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
    				}
				}
    			// A cancelled expander takes precedence even if expand returned a playlist.
    			if ((expander != null && expander.isCancelled())) {
    				// The expansion may have completed, but was indicated to be ignored by the expander.
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
    			} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, while the expanded one becomes
					// current below.
					AudioService.onPlaylistExpanded(playlistToExpand);
    				if (playlist != null) {
        			    Intent intentExpanded = new Intent();
        			    intentExpanded.setAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        			    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
        			    Radio52885_PlaylistManager.setCurrentPlaylist(playlist);
        			    intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			    broadcastManager.sendBroadcast(intentExpanded);
					}
    				// The save runs only after PLAYLIST_EXPANDED has gone out, and savePlaylist
    				// sets its own SAVED or ERROR_SAVING status.
    				if (save) {
        				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
					}
    			} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
    		} else if (ACTION_SAVE.equals(action)) {
    			// Save is requested by the client.
    			setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, savePlaylist ends in ERROR_SAVING.
				Playlist playlist = Radio52885_PlaylistManager.getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
    		} else if (ACTION_CANCEL.equals(action)) {
    			; // handled in onStartCommand()
    		}
        }
	}

	// Handles cancel requests as soon as they arrive, before queued intents are processed.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, possibly while the worker is in the middle of a
				// job. The loader is cancelled through its state field and the expander through
				// cancel().
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Requests a stop, which leads to onDestroy and its own cancellation of any
				// running job.
				stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is also queued and reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	private static final long HOURS_24_IN_MILLISECS = 24 * 60 * 60 * 1000L;
	private static final String PREFS_NAME = "com.mivorio.dev130378.app326599.Radio52885.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
}
