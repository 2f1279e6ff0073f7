/*
 * Runs playlist jobs on the IntentService worker thread. Load, Expand and Save intents are handled
 * one at a time in onHandleIntent, while a Cancel intent is caught earlier in onStartCommand on
 * the main thread, so it can flag a job that is already running. Each step writes its
 * PlaylistStatus both to a field and to private shared preferences, so other components read
 * progress through getStatus and the isLoading/isExpanding/isSaving helpers without an instance of
 * the service. The loaded or expanded playlist is kept in a static field, and Expand and Save work
 * on that field, so it must be filled by a Load or by setCurrentPlaylist first. Results go out as
 * local broadcasts carrying the status name, the filename or the playlist id.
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

// This class loads, expands and saves playlists in the background and reports the results by local broadcasts.
public class Radio52898_PlaylistManager extends IntentService {
	// Actions for Intents
	public static String getActionPrefix()					{ return "com.mivorio.dev130378.app326599.Radio52898.PlaylistManager."; }
	/**
	 * Every action and broadcast name is the getActionPrefix string plus a suffix; only the prefix
	 * method is public, and outside code builds the Load intent through createLoadIntent.
	 */
	private static String Action_Load()						{ return getActionPrefix() + "action.LOAD"; }
	private static String Action_Save()						{ return getActionPrefix() + "action.SAVE"; }
	private static String Action_Expand()					{ return getActionPrefix() + "action.EXPAND"; }
	private static String Action_Cancel()					{ return getActionPrefix() + "action.CANCEL"; }
	private static String Broadcast_PlaylistSaved()			{ return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }
	private static String Broadcast_PlaylistNotLoaded()		{ return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
	private static String Broadcast_PlaylistLoaded()		{ return getActionPrefix() +"broadcast.PLAYLIST_LOADED"; }
	private static String Broadcast_PlaylistExpanded()		{ return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }
	private static String Broadcast_Error()					{ return getActionPrefix() + "broadcast.ERROR"; }
	
	// Extras for Intents
	private final static String Extra_Filename() 					{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME"; }
	/**
	 * When an intent lacks this extra, onHandleIntent falls back to 86400000 ms, one day.
	 */
	private final static String Extra_MaxAgeMillisecs() 			{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS"; }
	private final static String Extra_FilesResId() 					{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID"; }
	private final static String Extra_TitlesResId() 				{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID"; }
	private final static String Extra_DescriptionsResId() 			{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }
	private final static String Extra_TrackTypesResId() 			{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID"; }
	private final static String Extra_SaveAfterExpanding() 			{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }
	private final static String Extra_Status() 						{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS"; }
	private final static String Extra_PlaylistID() 					{ return "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID"; }

	// Constants
	private final static String Preferences_FILE 		= "com.mivorio.dev130378.app326599.Radio52898.PlaylistManager";
	/**
	 * Holds the PlaylistStatus enum name as text, so getStatus can turn it back with valueOf.
	 */
	private final static String Pref_STATUS 				= "STATUS";
	
	
	/**
	 * Written by the worker thread and read by onDestroy and onStartCommand on the main thread,
	 * hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a Cancel intent in onStartCommand and not reset for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Used both for loading and, in savePlaylist, for saving; onDestroy checks status to tell the
	 * two uses apart.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so the playlist outlives a single service instance and is reachable through
	 * getCurrentPlaylist without the service.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Action_Load());
		intent.setClass(context, Radio52898_PlaylistManager.class);
		intent.putExtra(Extra_Filename(), filename);
		// A zero age disables the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra (Extra_MaxAgeMillisecs(), 0L);
		return intent;
	}
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio52898_PlaylistManager() {
		super("Radio52898_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, because every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// This is called when the service is finished with its processing and is shutting down, or if the system is short of memory
		// The loader is not cancelled while a playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still running or pending is marked, so a finished load keeps
			// its result.
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
		super.onDestroy();
	}
	
	/**
	 * valueOf needs the stored text to be an enum constant name, which setStatus ensures by
	 * writing status.name(). With no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retvalue = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(Preferences_FILE, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(Pref_STATUS))
				retvalue = PlaylistStatus.valueOf(settings.getString(Pref_STATUS, PlaylistStatus.UNKNOWN.name()));
		return retvalue;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading because expansion completes the loading of a playlist.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; // May be expanding and saving
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Action_Load().equals(action)) {
				String filename = null;
				// LOADING is recorded before the filename is checked, so an empty name moves
				// LOADING then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(Extra_Filename());
				long maxAgeMillisecs = intent.getLongExtra(Extra_MaxAgeMillisecs(), 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
					// ERROR_LOADING) and returns a playlist only in the FRESH case.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Check if cancellation has been requested while loading the playlist
					// If the loader has been cancelled, ignore anything which it returned and broadcast an error instead
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(Broadcast_PlaylistLoaded());
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast is sent, so a
								// receiver that calls getCurrentPlaylist gets the new one.
								currentPlaylist = playlist;
								broadcast_intent.putExtra(Extra_Filename(), filename);
								broadcast_intent.putExtra(Extra_PlaylistID(), playlist.id);
								broadcastManager.sendBroadcast(broadcast_intent);
							}
						} else {
							// The status name lets a receiver tell why nothing was loaded; for
							// example a file older than the max age arrives here as STALE.
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(Broadcast_PlaylistNotLoaded());
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast_intent.putExtra(Extra_Status(), status.name());
							broadcast_intent.putExtra(Extra_Filename(), filename);
							broadcastManager.sendBroadcast(broadcast_intent);
						}
					}
				}
			} else if (Action_Expand().equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken into a local, so a later change to currentPlaylist does not affect this
				// run.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistID = playlist.id;
					// All four resource ids must be supplied; 0 is not a valid resource id, so
					// getStringArray would throw for it.
					int filesResId = intent.getIntExtra(Extra_FilesResId(), 0);
					int titlesResId = intent.getIntExtra(Extra_TitlesResId(), 0);
					int descriptionsResId = intent.getIntExtra(Extra_DescriptionsResId(), 0);
					int trackTypesResId = intent.getIntExtra(Extra_TrackTypesResId(), 0);
					String filename = intent.getStringExtra(Extra_Filename());
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(Extra_SaveAfterExpanding(), false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);						
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Stored in the field so onStartCommand and onDestroy can cancel
								// it while expand is running.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
				
									// The metadata is copied from the loaded playlist so the built
									// playlist keeps it.
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.link = playlist.link;
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					
					// Check if cancellation has been requested while expanding
					// If the expander has been cancelled, ignore anything which it returned and broadcast an error instead
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);						
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast and before currentPlaylist
							// is replaced by the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							if (expandedPlaylist != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(Broadcast_PlaylistExpanded());
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcast_intent.putExtra(Extra_PlaylistID(), expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast_intent);
							}
							// Saving runs after the Expanded broadcast, so the status moves
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else if (!cancelled) {
							// A null result after a Cancel intent sends nothing more here; without
							// a cancel it is an expansion error.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				} else {
					// With no current playlist there is nothing to expand; the error broadcast
					// carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Action_Save().equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist rejects a null playlist with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(Extra_Filename());
				savePlaylist(playlist, filename);
			} else if (Action_Cancel().equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs before the intent is queued, so the cancel flags reach a job
			// that onHandleIntent is already running.
			if (Action_Cancel().equals(intent.getAction())) {
				cancelled = true; // So we do not send a success broadcast
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			} 
		}

		// The super call queues every intent, including Cancel, which then does nothing in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	// Load the playlist from a file unless it is older than maxAgeMillisecs (no limit if maxAgeMillisecs is not positive)
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Check the file and calculate its age
				long now = System.currentTimeMillis();
				// now is read before the load, so the time the load takes is not counted in the
				// age.
				playlistLoader.load(this, filename);
				// The status is left as the caller set it, LOADING, which is what the NotLoaded
				// broadcast then carries for a failed load.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Cancelled or failed
				} else {
					// Example: with maxAge 86400000 and a file stamped 90000000 ms ago, age
					// exceeds the limit and the result is STALE with no playlist; a timestamp in
					// the future gives a negative age and is also STALE.
					long age = now - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						// Don't load if it is too old
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Any missing input reports ERROR_SAVING with an error broadcast and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in the shared loader field, with status SAVING, keeps
			// onDestroy from cancelling the save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			
			try {
				// SAVED is set and broadcast only after save returns; an IOException sends an
				// ERROR_SAVING broadcast instead.
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast_intent = new Intent();
				broadcast_intent.setAction(Broadcast_PlaylistSaved());
				broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast_intent.putExtra(Extra_Filename(), filename);
				broadcastManager.sendBroadcast(broadcast_intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcasts read status.name(); commit writes to
		// preferences at once, so getStatus sees the new value when this returns.
		this.status = status;
		final SharedPreferences settings = getSharedPreferences(Preferences_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if(editor != null){
				editor.putString(Pref_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status so a receiver knows which failure it was; filename
	 * and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction(Broadcast_Error());
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra(Extra_Status(), status.name());
		if (filename != null) broadcast_intent.putExtra(Extra_Filename(), filename);
		if (playlistID != null) broadcast_intent.putExtra(Extra_PlaylistID(), playlistID);
		broadcastManager.sendBroadcast(broadcast_intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets callers supply the playlist that a later Expand or Save will use, without a Load.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
