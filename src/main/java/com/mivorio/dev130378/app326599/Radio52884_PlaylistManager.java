/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they can reach work already
 * under way. Each step records its outcome with setStatus, which keeps it in the volatile status
 * field and commits it to shared preferences, where the static status helpers read it from any
 * context. Results leave the service as local broadcasts carrying the filename, playlist id or
 * status name. A successful load or expand replaces the static lastPlaylist, and expand and save
 * both work on whatever that field holds.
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
 * IntentService that loads, expands and saves {@link Playlist}s.
 * 
 * <p>Progress is reported through local broadcasts and the current status is
 * persisted in the service's shared preferences. The last loaded or expanded
 * playlist is available through getCurrentPlaylist().</p>
 */
public class Radio52884_PlaylistManager extends IntentService 
{
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives each service instance; IntentService stops itself once its queue
	 * drains, and a later expand or save still reads the playlist a previous load stored here.
	 */
	private static Playlist lastPlaylist = null;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread while onHandleIntent may be running on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Held in fields rather than locals so onStartCommand and onDestroy can reach the worker
	 * currently in use and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

    public Radio52884_PlaylistManager() 
	{
        super("Radio52884_PlaylistManager");
    }
	
    /**
     * Creates an Intent targeted at a PlaylistManager to load a playlist 
     * file with a  <b>MAX_AGE_MILLISECS</b> of 0. 
     * @param context The Context you'd like to create the Intent on.
     * @param rawFilename Name of the playlist file to load.
     * @return Returns an Intent object ready to drop in to startService();
     */
    static Intent createLoadIntent(Context context, String rawFilename) 
	{
        Intent intent = new Intent(Radio52884_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio52884_PlaylistManager.class);
        intent.putExtra(Playlist_EXTRA_FILENAME, rawFilename);
        intent.putExtra(Playlist_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	/**
	 * Loads a playlist file synchronously. Returns null when loading was
	 * cancelled, failed or the playlist is stale.
	 */
    private Playlist loadPlaylist(String rawFilename, long maxAgeMillis) 
	{
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) 
		{
            try 
			{
                // Taken before load so the age is measured from when loading began, e.g.
                // maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now gives age
                // 90,000,000, which is STALE.
                long nowMillis = System.currentTimeMillis();
                loader.load(this, rawFilename);
                // Cancellation and failure return null without changing status, so the LOADING
                // status set by onHandleIntent stays in place for the caller to report.
                if (true == loader.isCancelled())
                    return(playlist);
                if (loader.hasFailed())
                    return(playlist);
                //
                // a playlist older than maxAgeMillis counts as stale
                long age = nowMillis - loader.timestamp;
                // A maxAgeMillis of 0 or below skips the check; otherwise a timestamp later than
                // now (negative age) also counts as stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) 
				{
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                    return(playlist);
                }
				
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } 
			catch (FileNotFoundException ex) 
			{
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // or it would never be reached.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } 
			catch (IOException ex) 
			{
                ex.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

	/**
	 * Reads the last status persisted by the PlaylistManager.
	 *
	 * @param context The Activity or other context to read the PlaylistManager's preferences from.
	 * */
	static PlaylistStatus getStatus(ContextWrapper context) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences name and key that setStatus writes, so any context of the app reads the
		// service's last committed status.
		SharedPreferences prefs = context.getSharedPreferences(PlaylistManager_PreferencesName, Context.MODE_PRIVATE);
		if (prefs != null) 
		{
			if (prefs.contains(PlaylistManager_PreferencesName_STATUS)) 
			{
				String s = prefs.getString(PlaylistManager_PreferencesName_STATUS, PlaylistStatus.UNKNOWN.name());
				// valueOf throws on a string that is not a PlaylistStatus name; setStatus only
				// ever stores name() values.
				status = PlaylistStatus.valueOf(s);
			}
		}
		return(status);
	}


	static private final String PlaylistManager_ActionPrefix = "com.mivorio.dev130378.app326599.Radio52884.PlaylistManager.";
	static private final String PlaylistManager_ExtraPrefix = "com.mivorio.dev130378.app326599.PlaylistManager.";
	static public String getActionPrefix() {return(PlaylistManager_ActionPrefix);}
    static final private String ACTION_CANCEL = PlaylistManager_ActionPrefix + "action.CANCEL";
    static final private String ACTION_EXPAND = PlaylistManager_ActionPrefix + "action.EXPAND";
	static final private String Playlist_EXTRA_FILES_RES_ID = PlaylistManager_ExtraPrefix + "extra.FILES_RES_ID";
	static final private String Playlist_EXTRA_TRACK_TYPES_RES_ID = PlaylistManager_ExtraPrefix + "extra.TRACK_TYPES_RES_ID";
	static final private String Playlist_EXTRA_TITLES_RES_ID = PlaylistManager_ExtraPrefix + "extra.TITLES_RES_ID";
	static final private String Playlist_EXTRA_DESCRIPTIONS_RES_ID = PlaylistManager_ExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
	static final private String Playlist_EXTRA_SAVE_AFTER_EXPANDING = PlaylistManager_ExtraPrefix + "extra.SAVE_AFTER_EXPANDING";

	static final public String ACTION_SAVE_PLAYLIST = PlaylistManager_ActionPrefix + "action.SAVE";
	
	static final private String ACTION_LOAD_PLAYLIST = PlaylistManager_ActionPrefix + "action.LOAD";
	static final private String Playlist_EXTRA_FILENAME = PlaylistManager_ExtraPrefix + "extra.FILENAME";
	/** 
	 * Maximum number of milliseconds a Playlist may be old before it counts
	 * as stale and is not loaded. Default is 1 day or 86,400,000.
	 * If MAX_AGE_MILLISECS is 0 the service will load any playlist no matter
	 * how old.
	 */
	static final private String Playlist_EXTRA_MAX_AGE_MILLISECS = PlaylistManager_ExtraPrefix + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Broadcast actions reuse the action prefix plus "broadcast.", while extras use the separate
	 * extra prefix.
	 */
	static final public String PlaylistManager_BroadcastPrefix = (PlaylistManager_ActionPrefix + "broadcast.");
	static final public String BROADCAST_ERROR = PlaylistManager_BroadcastPrefix + "ERROR";
	static final public String BROADCAST_PlaylistExpanded = PlaylistManager_BroadcastPrefix + "PLAYLIST_EXPANDED";
	static final public String BROADCAST_PlaylistSaved = PlaylistManager_BroadcastPrefix + "PLAYLIST_SAVED";
	static final public String BROADCAST_PlaylistLoaded = PlaylistManager_BroadcastPrefix + "PLAYLIST_LOADED";
	static final public String BROADCAST_Playlist_NOT_LOADED = PlaylistManager_BroadcastPrefix + "PLAYLIST_NOT_LOADED";
	static final public String Playlist_EXTRA_STATUS = PlaylistManager_ExtraPrefix + "extra.STATUS";
	static final private String Playlist_EXTRA_PLAYLIST_ID = PlaylistManager_ExtraPrefix + "extra.PLAYLIST_ID";

	static private final String PlaylistManager_PreferencesName = "com.mivorio.dev130378.app326599.Radio52884.PlaylistManager";
	static private final String PlaylistManager_PreferencesName_STATUS = "STATUS";

	static Playlist getCurrentPlaylist() 
	{
		return lastPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) 
	{
		lastPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{
		return(getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading as well as saving, since an expand may be followed by a save.
	 */
	static boolean isLoading(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper context) 
	{
		PlaylistStatus status = getStatus(context);
		return((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Broadcasts go through LocalBroadcastManager, so only receivers registered with it in
		// this process get them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// A loader created for saving is left alone while the status is SAVING; otherwise a
		// pending or running load is marked cancelled, which loadPlaylist checks after load
		// returns.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isPending() || loader.isRunning()) 
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || (expander.isRunning()))
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			// IntentService calls this on one worker thread, one queued intent at a time, in
			// arrival order.
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Playlist_EXTRA_FILENAME);
				// Without the extra the limit is one day (24 × 60 × 60 × 1000 = 86,400,000 ms);
				// createLoadIntent passes 0, which removes the limit.
				final long maxAgeMillis = intent.getLongExtra(Playlist_EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L));
				if ((null == filename) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// The expander field may still hold one from an earlier expand in this
					// instance, and its cancellation also marks this load as cancelled.
					if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (newPlaylist != null) 
					{
						if (newPlaylist != null) 
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PlaylistLoaded);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist changes only on a successful load, so a failed or stale
							// load keeps the previous playlist current.
							lastPlaylist = newPlaylist;
							localIntent.putExtra(Playlist_EXTRA_FILENAME, filename);
							localIntent.putExtra(Playlist_EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					} 
					else 
					{
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING when the loader reported failure without throwing.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_Playlist_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(Playlist_EXTRA_STATUS, status.name());
						localIntent.putExtra(Playlist_EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or expand in this process;
				// without one it reports ERROR_EXPANDING with no id.
				Playlist loadedPlaylist = lastPlaylist;
				if (loadedPlaylist != null)
				{
					Playlist newPlaylist = null;
					final String loadedPlaylistId = loadedPlaylist.id;
					// All four resource-id extras must be present, because a missing one yields id
					// 0, which getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(Playlist_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Playlist_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Playlist_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Playlist_EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(Playlist_EXTRA_FILENAME);
					// A null filename passes the empty-string test, so saveOnCompletion can be
					// true and savePlaylist then reports ERROR_SAVING.
					boolean saveOnCompletion = ((!"".equals(filename)) && (intent.getBooleanExtra(Playlist_EXTRA_SAVE_AFTER_EXPANDING, false) == true));
					// A cancel that arrived before expansion started returns here without building
					// anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (null != resources) 
						{
							// Storing the expander before expand runs lets a concurrent cancel
							// reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
							if (expander != null) 
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// These fields are copied so the expanded playlist keeps the
								// loaded playlist's artwork and subtitle.
								expander.imageUrl = loadedPlaylist.imageUrl;
								expander.description = loadedPlaylist.description;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence over any result the expander returned.
					if ((expander != null) && (expander.isCancelled())) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
					else if (newPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the playlist that was expanded, not the new one
						// built from it.
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (newPlaylist != null) 
						{
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PlaylistExpanded);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later save
							// action writes the expanded version.
							lastPlaylist = newPlaylist;
							localIntent.putExtra(Playlist_EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}

						// Saving runs after the expanded broadcast, moving the status from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveOnCompletion)
							savePlaylist(newPlaylist, filename);
					} 
					else 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} 
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever lastPlaylist currently holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, intent.getStringExtra(Playlist_EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel can
			// stop work that is already running on the worker thread.
			if (ACTION_CANCEL.equals(action)) 
			{
				cancelled = true;
				if (loader != null) 
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) 
					expander.cancel();
				// Stopping leads to onDestroy, which repeats the cancellation for any worker still
				// pending or running.
				stopSelf();
			}
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void savePlaylist(Playlist playlist, String filename) 
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field now wraps the playlist being saved, and onDestroy skips cancelling
			// it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) 
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_PlaylistSaved);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(Playlist_EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);
				} 
				catch (IOException ex) 
				{
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) 
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PlaylistManager_PreferencesName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PlaylistManager_PreferencesName_STATUS, newStatus.name());
				// commit writes synchronously, so getStatus called from another context right
				// after sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) 
	{
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is the one the caller set just before sending, e.g. CANCELLED_LOADING or
		// ERROR_SAVING.
		localIntent.putExtra(Playlist_EXTRA_STATUS, status.name());
		if (null != filename)
			localIntent.putExtra(Playlist_EXTRA_FILENAME, filename);
		if (null != playlistId)
			localIntent.putExtra(Playlist_EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(localIntent);
	}
}
