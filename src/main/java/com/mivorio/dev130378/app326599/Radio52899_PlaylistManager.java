/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Callers build intents from the ACTION_* strings
 * and extras, and onHandleIntent dispatches on the action. Loading goes through loadPlaylist, and
 * an expansion can go on into savePlaylist. The static currentPlaylist carries the result of a
 * load or expansion into later expand and save requests. Each step writes a PlaylistStatus both to
 * a field and to private SharedPreferences, so the static isLoading-style queries can read
 * progress from other components, while a cancel intent, handled on the main thread, flags the
 * running loader and expander through volatile fields.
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
 * Operation methods for <code>Playlist</code>s.
 * 
 * Handles requests to expand, load, and save playlists; and other related
 * tasks.
 * 
 * Actual loading will not happen on the calling thread.
 */
public class Radio52899_PlaylistManager extends IntentService {
	/**
	 * Shared by every action and broadcast name below and handed out by getPrefix.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app326599.Radio52899.PlaylistManager.";
	/**
	 * Name of the private preferences file; in this class only the STATUS key is written to it, by
	 * setStatus, and read back by readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app326599.Radio52899.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app326599.PlaylistManager.extra.";

	private static final String STATUS = "STATUS";

	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * The global local playlist, the one actively being being edited.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Obtained in onCreate; every broadcast from this service goes through it, so they stay inside
	 * the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Loader for the load or save in progress. onStartCommand and onDestroy mark it CANCELLED on
	 * the main thread while onHandleIntent uses it on the worker thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a cancel intent arrives; the load and expand branches check it after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, used for broadcast extras and by onDestroy to tell
	 * whether a save is under way.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Determine if the <code>Radio52899_PlaylistManager</code> is currently
	 * expanding a playlist.
	 * 
	 * @param context
	 *            calling context
	 * @return true if expanding should be in process
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the <code>Radio52899_PlaylistManager</code> is currently
	 * loading or expanding a playlist.
	 * 
	 * @param context
	 *            calling context
	 * @return true if loading should be in process
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING counts here and in isSaving, since the expand branch may go on to save.
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine if the <code>Radio52899_PlaylistManager</code> is currently
	 * saving or expanding a playlist.
	 * 
	 * @param context
	 *            calling context
	 * @return true if a save should be in process
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the preferences or the key are absent; otherwise parses the stored text
	 * with valueOf, which throws IllegalArgumentException for text that names no PlaylistStatus
	 * constant. setStatus, the only writer here, stores name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(STATUS)) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
	 * check in loadPlaylist, whereas an intent without that extra gets onHandleIntent's one-day
	 * default.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio52899_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the global local playlist, the one actively being being edited.
	 * 
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers seed the static playlist that later EXPAND and SAVE requests read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	public Radio52899_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio52899_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loads filename through a fresh loader kept in playlistFile, so cancel requests can reach it,
	 * and returns the playlist or null. Null comes back when the loader was cancelled or failed,
	 * on a missing file (NOT_FOUND), on other I/O errors (ERROR_LOADING) or on a stale file
	 * (STALE); only a successful load sets FRESH and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		this.playlistFile = new Playlist.PlaylistLoader();
		if (this.playlistFile != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
					// Example: with maxAge 86400000 (one day), a timestamp 90000000 ms before now
					// is STALE; a timestamp later than now gives a negative age, also STALE. A
					// maxAge of 0 or less skips the check.
					long playlistFileAgeMillisecs = now - this.playlistFile.timestamp;
					if (maxAgeMillisecs > 0) {
						if ((playlistFileAgeMillisecs < 0) || (playlistFileAgeMillisecs > maxAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					result = this.playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel can reach work already
		// running: it sets cancelled, marks the loader CANCELLED and cancels the expander. The
		// intent still goes to super, which queues it, and onHandleIntent later matches no branch
		// for CANCEL.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistFile holds the saving loader, so its state is left alone;
		// otherwise a pending or running load is marked CANCELLED. A pending or running expander
		// is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (this.playlistFile != null) {
				if (this.playlistFile.isPending() || this.playlistFile.isRunning()) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before any check, so isLoading reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra defaults to one day: 1000 * 60 * 60 * 24 = 86400000 ms.
				final long maxAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((playlistFileName == null) || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// A cancel that arrives during the load overrides whatever loadPlaylist
					// returned.
					if (cancelled || ((this.playlistFile != null) && this.playlistFile.isCancelled())
							|| ((this.expander != null) && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFileName);
						broadcastManager.sendBroadcast(i);
					} else {
						Intent i = new Intent();
						i.setAction(BROADCAST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so receivers calling getCurrentPlaylist see
						// the new playlist.
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, playlistFileName);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever a previous load, expansion or setCurrentPlaylist
				// left in the static field.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// An absent extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, but savePlaylist then reports
					// ERROR_SAVING; an empty name turns the save off.
					final boolean saveAfterExpanding = !"".equals(playlistFileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel received before this request skips building the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field before expanding, so onStartCommand or
								// onDestroy can cancel it mid-run.
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (this.expander != null) {
									String[] trackFiles, trackTitles, trackDescriptions, trackTypes;
									trackFiles = resources.getStringArray(filesResId);
									trackTitles = resources.getStringArray(titlesResId);
									trackDescriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);
									final Playlist.PlaylistExpander expander = this.expander;
									// These copies keep the original's description and
									// author on the expanded playlist. Id and folder go through the
									// constructor.
									expander.description = playlist.description;
									expander.author = playlist.author;
									expandedPlaylist = expander.expand(
											trackFiles, trackTitles,
											trackDescriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during expand takes priority, even when expand built a playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							{
								if (expandedPlaylist != null) {
									Intent i = new Intent();
									i.setAction(BROADCAST_EXPANDED);
									i.addCategory(Intent.CATEGORY_DEFAULT);
									// The expanded playlist replaces the source before the
									// broadcast, so receivers and later SAVE requests get the
									// expanded one.
									currentPlaylist = expandedPlaylist;
									i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
									broadcastManager.sendBroadcast(i);
								}
							}
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds at this moment; a null playlist or file
				// name ends in ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFileName);
			}
		}
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast.
	 * Otherwise it replaces playlistFile with a loader wrapping the playlist, so onDestroy sees a
	 * saver there, and reports SAVED with the file name, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, final String playlistFileName) {
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (this.playlistFile != null) {
				try {
					this.playlistFile.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(BROADCAST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(i);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFileName, null);
				}
			}
		}
	}

	/**
	 * Keeps the field and the preferences in step; commit writes synchronously, so a readStatus
	 * from another component right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as the kind of error; the file name and playlist id are attached
	 * only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			i.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
