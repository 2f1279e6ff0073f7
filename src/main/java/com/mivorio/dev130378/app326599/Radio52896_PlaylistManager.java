/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the request by an intent action built from getActionPrefix. Each step records a
 * PlaylistStatus in the volatile status field and in private SharedPreferences, so other
 * components can query the static getStatus helpers without binding to the service. Results go out
 * as local broadcasts that carry the filename, the playlist ID or the status name. A successful
 * load or expansion replaces the static currentPlaylist, which later EXPAND and SAVE requests work
 * on. CANCEL is caught in onStartCommand on the main thread, where it flags the running loader or
 * expander.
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

public class Radio52896_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; read into the STATUS extra of failure broadcasts and by
	 * onDestroy. It is volatile because onDestroy runs on the main thread while the worker writes
	 * it.
	 */
	private volatile PlaylistStatus status;
	
	/**
	 * Set by a CANCEL intent on the main thread and checked by the worker after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save, so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives one service instance; EXPAND and SAVE act on whatever playlist it
	 * holds when they run.
	 */
	private static Playlist currentPlaylist;

	public Radio52896_PlaylistManager() {
		super("Radio52896_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.";
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load intent made here
	 * accepts the file however old its timestamp is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio52896_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the loader was cancelled or failed, when the data is stale, or when an
	 * exception was thrown. In the cancelled or failed case the status stays LOADING, as
	 * onHandleIntent set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus loadErrorStatus = PlaylistStatus.ERROR_LOADING;
			
			try {
				// The time is taken before load, so age is measured from when the request started.
				// Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms before now is
				// STALE. A timestamp in the future gives a negative age and is also STALE.
				long now = System.currentTimeMillis();
				
				loader.load(Radio52896_PlaylistManager.this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.getPlaylist(Radio52896_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				loadErrorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			setStatus(loadErrorStatus);
		}
		
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
				
		// The preferences file is named by the action prefix without its trailing dot, the same
		// file setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a string that is not a constant
				// name; setStatus stores only enum names.
				playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return playlistStatus;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = getStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		//logic for cleanly stopping a loader or expander
		if (status != PlaylistStatus.SAVING) {
			// A loader used for saving is left alone while the status is SAVING, so destroying the
			// service does not cancel a save in progress. An active expander is cancelled in every
			// case.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents one after another to a single worker thread, so these
		// actions never overlap within one instance.
		if (intent == null)
			return;
					
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
			// The one-day default (1000*60*60*24 = 86,400,000 ms) applies only when the extra is
			// absent; createLoadIntent always supplies 0.
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", (1000L * 60L * 60L * 24L));
			//load playlist data
			if (filename != null && !"".equals(filename)) {
				// Cancellation is checked after loading returns, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back, and currentPlaylist is not
				// replaced.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				//loading was cancelled
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						//result was a valid playlist
						//broadcast a success message
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
							broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						//loading failed
						//broadcast a failure message
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or
						// still LOADING when the loader failed without throwing.
						broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else {
				// A null or empty filename never reaches the loader.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			//expand loaded playlist
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist != null) {
				Playlist playlist = null;
				String playlistId = basePlaylist.id;
				Resources res = null; 
				boolean saveAfterExpanding = false;
				
				// The caller must supply all four array IDs. The default 0 names no resource, and
				// getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				
				String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
				// A missing filename is null, which makes this true whenever the flag is set;
				// savePlaylist then rejects the null name and reports ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				// A CANCEL seen before expansion starts skips the expander entirely.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null && (res = getResources()) != null) {					
					// The expander takes the base playlist's ID and folder, plus its title,
					// author, description and image URL, before expand receives the four arrays.
					expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.folder);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						
						expander.title = basePlaylist.title;
						expander.author = basePlaylist.author;
						expander.description = basePlaylist.description;
						expander.imageUrl = basePlaylist.imageUrl;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				
				// A cancel during expand is checked before the result is used, so the new playlist
				// is discarded and currentPlaylist keeps the base.
				if (expander != null && expander.isCancelled()) {
					//expanding was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					//successfully expanded
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(basePlaylist);
					
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					
					// Saving runs on the same worker thread right after the EXPANDED broadcast, so
					// the status moves on to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					//expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				//expanding failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			//save playlist data
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
			// savePlaylist.
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			//cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * CANCEL reaches a load or expansion already running on the worker. stopSelf then stops the
	 * service, and onDestroy repeats the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			//save playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Radio52896_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				//broadcast a success message
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				//fall-through
			}
			// Reached only when save threw IOException, because the success path returns above.
			setStatus(PlaylistStatus.ERROR_SAVING);
			//broadcast a failure message
			broadcastError(filename, null);
		} else {
			//saving failed
			setStatus(PlaylistStatus.ERROR_SAVING);
			//broadcast a failure message
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every failure path ends here. Receivers tell the causes apart by the STATUS extra, since the
	 * filename and playlist ID are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		//broadcast a failure message
		Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}		
		broadcaster.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {								
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so any getStatus call made after this point sees
				// the new value.
				editor.commit();
			}
		}
	}

}
