/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through local broadcasts. Each request sets a status that is kept both in a
 * field and in shared preferences, so static helpers such as getStatus and isLoadingOrExpanding
 * can read it from other components. A static playlist reference is shared between requests: LOAD
 * fills it, EXPAND reads and replaces it, and SAVE writes it to a file. CANCEL is handled on the
 * main thread in onStartCommand, which flags the active loader or expander as cancelled; the
 * worker checks those flags after each step.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous tasks in a service on a
 * separate handler thread.
 */
public class Radio52886_PlaylistManager extends IntentService {

	// Current status of the Playlist Manager
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The currently loaded Playlist
	private static Playlist loadedPlaylist;
	
	// Used to load Playlists from files
    private volatile Playlist.PlaylistLoader store;
    
    // Was a request to cancel loading or expanding received?
    private volatile boolean cancelled;
    
    // Used to expand Playlists
    private volatile Playlist.PlaylistExpander expander;
    
    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * The name is given to the worker thread the base service creates.
     */
    public Radio52886_PlaylistManager() {
        super("Radio52886_PlaylistManager");
    }
    
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.LOAD", null, context, Radio52886_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// is accepted; without this extra, onHandleIntent would use a one-day limit.
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}
	
    /**
     * Returns the loaded playlist, or null when the load was cancelled, the loader failed, the
     * file was missing or unreadable, or the file is too old. Only success, staleness, a missing
     * file and a read error record a status here, and only success notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	store = new Playlist.PlaylistLoader();
    	if (store != null) {
	    	try {
	    		// The clock is read before loading, so time spent reading the file does not count
	    		// toward the file's age.
	    		long now = System.currentTimeMillis();
	    		store.load(this, filename);
	    		if (store.isCancelled() || store.hasFailed()) {
	    			return playlist;
	    		}
	    		
				long age = now - store.timestamp;
				if (maxAgeMillis > 0) {
					// A negative age means the stored timestamp lies in the future. Example: with
					// the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before now
					// has an age above the limit and is reported STALE.
					if (age < 0 || age > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = store.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
	    	} catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
    	}
    	return playlist;
    }

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the status that setStatus persisted, so callers need only a context, not a running
		// service. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is
		// not a constant name.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

    /**
     * Returns the prefix of PlaylistManager intent actions.
     * 
     * @return The prefix of PlaylistManager intent actions
     */
    public static String getActionPrefix() {
    	return "com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.";
    }

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio52886_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename is reported as a save error, with the
		// filename, which may be null, in the broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
        
        // The loader is kept in store so that a CANCEL or onDestroy can reach it while it writes.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) return;
        try {
			store.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            
            // Tell anyone who's listening that we just saved the Playlist
	        Intent intent = new Intent();
	        intent.setAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	      	intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
	      	broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The status is written with commit, which finishes before returning, so it is on disk before
	 * any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
      	// The current status is sent as the error reason, so callers must set the failing status
      	// before calling this.
      	intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the persisted status, so they report the last status this service
	 * recorded, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
    	// The broadcast manager must exist before any intent is handled, since every result is
    	// sent through it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left to finish writing the Playlist
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still pending or running is marked cancelled. The expander
			// below is cancelled whatever the status.
			if (store != null) {
				if (store.isPending() || store.isRunning()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
        // A null intent carries no action, so it is ignored.
        if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.LOAD".equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	final String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
        	
        	// When the extra is absent, the limit is one day: 24*60*60*1000 = 86,400,000 ms.
        	// createLoadIntent always sends 0 instead.
        	final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) (24 * 60 * 60 * 1000));
        	if (filename == null || "".equals(filename)) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        	} else {
	            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            // Cancellation is checked before the result, so a cancelled load sends a
	            // CANCELLED_LOADING error rather than PLAYLIST_NOT_LOADED.
	            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
	            }
				if (playlist != null) {
		            // Broadcast the Playlist we just loaded
	                if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static reference is set before the broadcast goes out, so receivers
						// can fetch it with getLoadedPlaylist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
	                }
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					// It stays LOADING when the loader reported failure without throwing.
					broadcastIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
        	}
        } else if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.EXPAND".equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Expansion works on whatever an earlier LOAD or setLoadedPlaylist left in the shared
        	// reference.
        	Playlist refPlaylist = loadedPlaylist;
        	if (refPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	final String playlistId = refPlaylist.id;
        	// Each of the four IDs must name a string-array resource. The arrays are read below
        	// and passed together to the expander.
        	final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", 0);
        	final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", 0);
        	final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        	final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        	String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
        	// An empty filename turns off saving. A null filename does not, and then savePlaylist
        	// reports ERROR_SAVING.
        	boolean saveAfterExpanding = !"".equals(filename)
        			&& intent.getBooleanExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        	Playlist playlist = null;
            // A CANCEL received before this point stops expansion before any resources are read.
            if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, refPlaylist.id);
				return;
        	} else if (refPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                	// The expander is kept in a field so onStartCommand and onDestroy can cancel
                	// it while expand runs.
                	expander = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.folder);
                	if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
            			expander.description = refPlaylist.description;
            			expander.author = refPlaylist.author;
            			expander.link = refPlaylist.link;
            			expander.imageUrl = refPlaylist.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                	}
                }
            }
            // Cancellation is checked before the null result, so a cancelled expansion is reported
            // as CANCELLED_EXPANDING, not ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
            }
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(refPlaylist);
                // Broadcast the Playlist we just expanded
                if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced before the broadcast, so receivers and a
					// later SAVE get the expanded version.
					loadedPlaylist = playlist;
					intent2.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(intent2);
                }
                
                // Saving runs on this same worker thread, after the PLAYLIST_EXPANDED broadcast
                // has been sent.
                if (saveAfterExpanding) {
                	savePlaylist(playlist, filename);
                }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
        } else if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME");
        	// Saves the shared playlist; if none is loaded, savePlaylist reports ERROR_SAVING.
        	savePlaylist(loadedPlaylist, filename);
        } else if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.CANCEL".equals(action)) {
        	// Cancelling is handled in onStartCommand
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread as soon as CANCEL is delivered, while onHandleIntent
			// may still be working on an earlier intent on the worker thread. That is why the
			// flags it touches are volatile.
			if ("com.mivorio.dev130378.app326599.Radio52886.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	        	cancelled = true;
	        	if (store != null) {
	        		store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// stopSelf asks the system to stop the service, which leads to onDestroy.
	        	stopSelf();
			}
		}
		// The base call still queues the CANCEL intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
