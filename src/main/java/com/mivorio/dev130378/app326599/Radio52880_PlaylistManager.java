/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one intent at a
 * time. Each stage is recorded as a PlaylistStatus in the volatile field and in private
 * SharedPreferences under "STATUS", and its outcome is reported by local broadcast. Other
 * components read that status through the static getStatus helpers without binding to the service.
 * The loaded or expanded playlist is kept in the static currentPlaylist, which the expand and save
 * actions work on, so a load or setCurrentPlaylist must come first. Cancellation arrives through
 * onStartCommand on the main thread, which flags the active loader or expander before the worker
 * checks it.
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

public class Radio52880_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by the cancel action in onStartCommand; the load and expand paths check it.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving, which is why onDestroy checks for SAVING before
	 * cancelling it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	private static final String PACKAGE_NAME = "com.mivorio.dev130378.app326599";
	private static final String actionPrefix = PACKAGE_NAME + ".Radio52880.PlaylistManager.";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String PREFS_FILENAME = PACKAGE_NAME + ".Radio52880.PlaylistManager";
	
	private static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public Radio52880_PlaylistManager() {
		super("Radio52880_PlaylistManager");
	}

	// Builds the intent that starts loading a playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
				new Intent(ACTION_LOAD, null, context, Radio52880_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the one-day default in
		// onHandleIntent applies only to intents built without this extra.
		long maxAgeMilliSecs = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);
        return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. NOT_FOUND,
	 * ERROR_LOADING or STALE are set for the first three; a failed or cancelled loader leaves the
	 * status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long loadStartTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// playlist loaded ok
					long lastModified = playlistLoader.timestamp;
					// Example: a max age of 86400000, a load start of 100000000 and a timestamp of
					// 10000000 give an age of 90000000, which is over the limit, so the result is
					// STALE. A timestamp later than the start gives a negative age, which also
					// counts as stale.
					long age = loadStartTime - lastModified;
					if ((maxAgeMilliSecs > 0) && ((age < 0) || (age > maxAgeMilliSecs))) {
						// playlist is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
		return playlist;
	}
	
	/**
	 * Falls back to UNKNOWN if no status has been stored yet. A stored name that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusSetting = "STATUS";
			if (prefs.contains(statusSetting)) {
				String statusName = prefs.getString(statusSetting, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	public static String getActionPrefix() {
		return actionPrefix;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private static final String ACTION_SAVE =
			actionPrefix + "action.SAVE";
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true and is cleared only after save returns. A null playlist, a null or empty
		// filename, or an IOException therefore all end in ERROR_SAVING and an error broadcast.
		boolean errorSavingPlaylist = true;
		if ((playlist != null && filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					errorSavingPlaylist = false;
					setStatus(PlaylistStatus.SAVED);
				    // Publish playlist saved status
				    Intent localIntent = new Intent();
				    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
				    broadcastManager.sendBroadcast(localIntent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (errorSavingPlaylist) {
			// return error saving playlist
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private static final String ACTION_EXPAND =
			actionPrefix + "action.EXPAND";
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist the status so other components can query it
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_ERROR_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sends the current status field, so callers must set the failing status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Publish an error message to the UI
	    Intent localIntent = new Intent();
	    localIntent.setAction(BROADCAST_ERROR);
	    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(BROADCAST_ERROR_STATUS, status.name());
	    if (filename != null) {
	    	localIntent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistId != null) {
	    	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }
	    broadcastManager.sendBroadcast(localIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Reads the persisted status rather than the field, so it works from any component holding a
	 * context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, because the loader field also drives saving.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				// cancel loading the playlist
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86400000 ms) applies only when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancellation takes precedence over whatever loadPlaylist returned.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				} else {
					// return error loading playlist
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Publish playlist loaded status
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					// return error loading playlist 
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers whether the load was stale, missing or
					// unreadable.
					localIntent.putExtra(BROADCAST_ERROR_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works only on a playlist that is already loaded or set; otherwise the
				// error broadcast carries no id.
				if (currentPlaylist != null) {
					String originalPlaylistId = currentPlaylist.id;
					// A missing extra defaults to 0, which is not a valid resource id, so
					// getStringArray below would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean savePlatlistAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander takes the current playlist's id and folder, so the
							// expanded playlist keeps that identity.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
							if (playlistExpander != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								playlist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during expand is reported even if a playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// currentPlaylist is not replaced until below, so AudioService receives
						// the playlist as it was before this expansion.
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							// Publish playlist expanded status
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (savePlatlistAfterExpanding) {
							// savePlaylist moves the status on from EXPANDED to SAVING, then to
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						// return error expanding playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}					
				} else {
					// return error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// this should be received via the onStartCommand handler
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because the worker thread may still be
			// busy with a load or expand that needs to see the flag.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					// cancel loading the playlist
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The super call also queues the cancel intent, which later reaches the empty
		// ACTION_CANCEL branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
