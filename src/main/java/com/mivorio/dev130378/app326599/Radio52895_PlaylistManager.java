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
 * Service that loads, expands and saves playlists and reports the results through local broadcasts.
 * The status of the last command is kept in shared preferences, see getStatus(ContextWrapper).
 */
public class Radio52895_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS";
	public static final String STATUS = "STATUS";
	private static final String PLAYLIST_MANAGER_GROUP = "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager";
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread, so
	 * it must be volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static so it outlives the service, which stops once its queue is empty. Save and expand work
	 * on whatever an earlier load or expand left here.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 * @param context
	 * @param filename the playlist file to load
	 * @return the new intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio52895_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. Without this extra the default is one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the status of the last save or load attempt
	 * @param context
	 * @return the playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;		
		// Returns UNKNOWN when no status has been stored yet.
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_GROUP, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Gets the common string prepended to all actions and broadcast messages.
	 * Use this for creating dynamic broadcast message receivers.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ strings,
		// which lack the "Radio52895." part.
		return "com.mivorio.dev130378.app326599.Radio52895.PlaylistManager.";
	}
	
	/**
	 * @return the most recently loaded or expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	/* package */ static void setCurrentPlaylist(Playlist playlist) {
		Radio52895_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Determines if the current playlist is being expanded
	 * @param context
	 * @return true when expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the current playlist is being loaded or expanded
	 * @param context
	 * @return true when loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if the current playlist is being saved or expanded
	 * @param context
	 * @return true when saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio52895_PlaylistManager() {
		super("Radio52895_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts can only be sent after onCreate has set this.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, playlistLoader holds the writer rather than a load, so it is
		// not cancelled here.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status) {
		// Store current status
		this.status = status;
		// Store in playlist manager shared preferences so the status can be checked anywhere by calling getStatus(ContextWrapper)
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_GROUP, MODE_PRIVATE);
		// commit() writes synchronously, so getStatus sees the new value as soon as this returns.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {			
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that something went wrong 
	 * @param filename optional, the file being loaded or saved. Can be null when unknown or irrelevent, i.e. when expanding
	 * @param playlistId id of the playlist that was (not) saved or expanded, can be null when unknown, i.e. when loading
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent playlistLoadedIntent = new Intent();
		playlistLoadedIntent.setAction(BROADCAST_ERROR);
		playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read when the broadcast is sent, so callers set the failure status first,
		// as every caller here does.
		playlistLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistLoadedIntent);		
	}

	/**
	 * Handles the load, expand and save commands and broadcasts the results.
	 *
	 * @see IntentService
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 24 * 3600 * 1000 = 86,400,000 ms, one day. This fits in an int and is
			// widened to long.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancelled load also returns null, so this check must come before the null
				// test. Otherwise a cancel would be reported as NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(playlistLoadedIntent);
					}
				} else {
					// Tell receivers that the playlist could not be loaded
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
					// When the loader fails without throwing, the status is still LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);					}
			} else {
				// Reached when the filename extra is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist has been loaded or expanded, savePlaylist reports ERROR_SAVING.
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);			
			savePlaylist(playlist, filename);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist != null) {
				String playlistId = playlist.id;
				// All four ids must be passed. The 0 default is not a valid resource id, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename still gives true here. savePlaylist then rejects the null
				// name and reports ERROR_SAVING.
				boolean needsSaving = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if (resources != null) {
						// Stored in the field before expand() runs, so onStartCommand or onDestroy
						// can cancel it from another thread.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							// Runs on the worker thread and blocks until the expansion ends or is
							// cancelled.
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Stop when the expansion was cancelled.
				if ((playlistExpander != null &&
					 playlistExpander.isCancelled())) {
					// Checked before the null test, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expansion.
					// currentPlaylist is replaced with the expanded one below.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpandedIntent);
					}
					// Saving happens after the EXPANDED broadcast, so receivers get EXPANDED first
					// and then SAVED or ERROR.
					if (needsSaving) {
						savePlaylist(expandedPlaylist, filename);
					}
				}  else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}  else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int,
	 * int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued. A cancel therefore
		// acts at once instead of waiting behind the command it cancels.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) 
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			// stopSelf() without a start id stops the service even while intents are still queued.
			stopSelf();
		}
		// The CANCEL intent is still queued, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filenameOrUrl the playlist file to load
	 * @param maxAgeMillisecs maximum age of the saved playlist; 0 or less accepts any age
	 * @return the loaded playlist, or null when it is stale, cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filenameOrUrl, long maxAgeMillisecs) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filenameOrUrl);
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
					return null;
				// Treat the playlist as stale when it is older than the maximum age
				long milliSecondsSinceLastSave = now - playlistLoader.timestamp;
				// Example: with a maximum age of 86,400,000 ms, a file saved 90,000,000 ms ago is
				// stale. A negative age, meaning a save time ahead of the clock, also counts as
				// stale.
				if (maxAgeMillisecs > 0 && (milliSecondsSinceLastSave < 0 || milliSecondsSinceLastSave > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below, as an
		// IOException does.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces any loader, so cancel requests now reach the writer.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedPlaylistIntent = new Intent();
				savedPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedPlaylistIntent);					
				// Skips the error reporting below, which every failure path reaches.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
