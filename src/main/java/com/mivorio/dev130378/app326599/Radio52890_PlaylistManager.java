/*
 * Runs playlist loading, expansion and saving as queued requests, one at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast carrying the
 * filename, playlist id or status. onHandleIntent dispatches on the action: LOAD reads a file
 * through PlaylistLoader and keeps it only if it is fresh enough, EXPAND builds a new playlist
 * from four string-array resources with PlaylistExpander, and SAVE writes the current playlist
 * through PlaylistLoader. The static currentPlaylist is the hand-off between these steps, so
 * EXPAND has nothing to work on until a successful LOAD or a setCurrentPlaylist call has filled
 * it. Every status change goes through setStatus, which also commits it to shared preferences so
 * that readStatus, isLoading, isExpanding and isSaving can answer from any component. CANCEL is
 * caught in onStartCommand on the main thread, because in the queue it would wait behind the very
 * work it is meant to stop.
 */
package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app326599.Playlist.PlaylistExpander;
import com.mivorio.dev130378.app326599.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app326599.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio52890_PlaylistManager extends IntentService
{
	public static final String PACKAGE = "com.mivorio.dev130378.app326599.";
	public static final String CONTEXT = "Radio52890.";
	/**
	 * Actions and broadcasts share this prefix; for example ACTION_LOAD is PACKAGE + CONTEXT +
	 * "PlaylistManager.action.LOAD".
	 */
	public static final String ACTION_PREFIX = PACKAGE + CONTEXT + "PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extra keys are built from PACKAGE alone, without CONTEXT, so they do not share the action
	 * prefix.
	 */
	public static final String EXTRA_PREFIX = PACKAGE + "PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * These four keys carry string-array resource ids for EXPAND; an absent key reads as 0.
	 */
	public static final String PLAYLIST_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String PLAYLIST_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String PLAYLIST_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";	
	public static final String PLAYLIST_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Holds status.name() as it stood when the broadcast was sent.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";	

	/**
	 * Name of the private preference file where setStatus stores the status under the
	 * PLAYLIST_STATUS key.
	 */
	public static final String PREFS = PACKAGE + CONTEXT + "PlaylistManager";
	public static final String PLAYLIST_STATUS = "STATUS";
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in int before widening; used only when a
	 * LOAD intent has no max-age extra.
	 */
	private static final long defaultMaxAge = 1000 * 60 * 60 * 24; // 1 day
	
	/**
	 * Shared by every request and every instance; LOAD and EXPAND replace it on success, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * the worker thread is using them.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	

	static Intent newLoadIntent(Context context, String filename) 
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Radio52890_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the file is used
		// whatever its age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public Radio52890_PlaylistManager() 
	{
		super(Radio52890_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Returns the playlist only when it was read and is fresh; otherwise returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged if the loader was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) try
		{
			// Taken before load so the time spent reading does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) return result;
			long fileDate = loader.timestamp;
			
			long age = now - fileDate;
			// A negative age, meaning a timestamp in the future, is stale too. For example, maxAge
			// 86,400,000 with a file 90,000,000 ms old gives STALE and never calls getPlaylist.
			if (maxAge > 0 && (age < 0 || age > maxAge)) 
			{
				setStatus(PlaylistStatus.STALE);
			}
			else 
			{
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about fresh loads, never about stale ones.
				AudioService.onPlaylistLoaded(result);
			}
		}
		catch (FileNotFoundException e)
		{
			// This catch must stay ahead of IOException, its superclass, so a missing file reports
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Reads status from saved prefs, returning PlaylistStatus.UNKNOWN in case the status
	 * unavailable (or can not be determined). 
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences savedPlaylist = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); 
		if (savedPlaylist != null && savedPlaylist.contains(PLAYLIST_STATUS)) result = PlaylistStatus.valueOf(savedPlaylist.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets another component supply the playlist that later EXPAND and SAVE requests use; no
		// status change or broadcast follows.
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Refuses before any write, reporting ERROR_SAVING and an error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		else setStatus(PlaylistStatus.SAVING);
		// Replacing loader makes onDestroy and CANCEL see this save; onDestroy leaves it running
		// while status is SAVING.
		loader = new PlaylistLoader(playlist);
		if (loader != null) try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSaved = new Intent();
			playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSaved);
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the stored status is already updated when the caller goes on
	 * to broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences savedPlaylist = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (savedPlaylist != null)
		{
			SharedPreferences.Editor editor = savedPlaylist.edit();
			if (editor != null) 
			{
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers call setStatus first; after setStatus(ERROR_SAVING) the
	 * extra is "ERROR_SAVING".
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent playlistError = new Intent();
		playlistError.setAction(BROADCAST_PLAYLIST_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) playlistError.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(playlistError);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		// EXPANDING answers true here and in isSaving; only isExpanding is limited to that one
		// state.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		boolean result = false;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) result = true;
		return result;
	}
	
	@Override 
	public void onCreate() 
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast path finds broadcastManager
		// set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() 
	{
		//NEVER KILL saving
		if (status == PlaylistStatus.SAVING);
		else if (loader != null && (loader.isRunning() || loader.isPending())) loader.state = LoaderState.CANCELLED;
		
		// The expander is cancelled even during a save; only the loader is spared.
		if (expander != null && (expander.isRunning() || expander.isPending())) expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// Set first so isLoading is true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives defaultMaxAge, while newLoadIntent passes 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge); 
				if (filename == null || "".equals(filename)) 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loaded = loadPlaylist(filename, maxAge);
				// Checked before the result, so a cancelled run reports CANCELLED_LOADING even
				// when a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) 
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loaded != null) 
				{
					Playlist resultPlaylist = loaded;
					if (resultPlaylist != null) 
					{
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only on a successful load.
						currentPlaylist = resultPlaylist;
						playlistLoaded.putExtra(EXTRA_FILENAME, filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoaded);
					}
				} 
				else
				{
					Intent playlistNotLoaded = new Intent();
					playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells listeners why, for example STALE when the file is older
					// than maxAge, NOT_FOUND or ERROR_LOADING.
					playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoaded);
				}
			}
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				Playlist playlist = currentPlaylist;
				// Expansion needs a current playlist; without one it ends with ERROR_EXPANDING and
				// no playlist id.
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = playlist.id;
				// Each id must name a string-array resource, since getStringArray is called on all
				// four.
				final int playlistFilesID = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
				final int playlistTitlesID = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
				final int playlistDescriptionsID = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				final int playlistTrackTypesID = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename still passes this test when the flag is set, and savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false)) save = true;
				// A CANCEL that arrived earlier stops the expand before any resources are read.
				if (cancelled) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				else if (playlist != null) 
				{
					Resources resources = getResources();
					if (resources != null) 
					{
						expander = new PlaylistExpander(playlist.id, playlist.folder);
						if (expander != null)
						{
							String[] playlistFiles = resources.getStringArray(playlistFilesID);
							String[] playlistTitles = resources.getStringArray(playlistTitlesID);
							String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsID);
							String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesID);
							// The author is copied onto the expander before expand, so the built
							// playlist can carry it.
							expander.author = playlist.author;

							result = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
						}
					}
				}
				// A cancel during expansion wins over any result it produced.
				if (expander != null && expander.isCancelled()) 
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				else if (result != null)
				{ 
					// EXPANDED is broadcast before the optional save, so listeners see it ahead of
					// SAVED or a save error.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					Playlist resultPlaylist = result;
					if (resultPlaylist != null) 
					{
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist becomes current, so a later SAVE writes this
						// version.
						currentPlaylist = resultPlaylist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
					}
					if (save) savePlaylist(result, filename);
				}
				else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				// Writes the current playlist to the filename extra; savePlaylist sets SAVING
				// again or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) 
			{
				//handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// This runs on the main thread as soon as the intent arrives, marking the loader and
		// expander cancelled and stopping the service. The intent is still passed to super, so it
		// is queued and later reaches onHandleIntent, where CANCEL does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) 
		{
	         cancelled = true;
	         if (loader != null) loader.state = LoaderState.CANCELLED;
	         if (expander != null) expander.cancel();
	         stopSelf();
		}
	    return super.onStartCommand(intent,flags,startId);
	}

}
