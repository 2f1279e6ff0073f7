/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Load, expand and save each first record a PlaylistStatus
 * through setStatus, which keeps it in a field and commits it to private SharedPreferences, so
 * static helpers such as readStatus can query progress from any ContextWrapper. A load reads a
 * file through Playlist.PlaylistLoader and, if it is fresh enough, stores the result in the static
 * lastPlaylist. Expand builds a new playlist from lastPlaylist plus four string-array resources
 * and may then save it, and save writes lastPlaylist to a file. Cancel requests are acted on in
 * onStartCommand, so they reach a job that is already running.
 */
package com.mivorio.dev130378.app326599;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio52888_PlaylistManager extends IntentService {
	/**
	 * onHandleIntent routes on these action strings, except ACTION_CANCEL, which onStartCommand
	 * acts on.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.action.CANCEL";

	/**
	 * These broadcasts go through the local broadcast manager, so only receivers registered in
	 * this process see them, and each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.broadcast.ERROR";

	/**
	 * Request intents and result broadcasts share these keys: broadcasts reuse EXTRA_FILENAME,
	 * EXTRA_STATUS (a PlaylistStatus name) and EXTRA_PLAYLIST_ID.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * A load intent without a max-age extra falls back to this value: 24 × 60 × 60 × 1000 =
	 * 86400000 ms. createLoadIntent always sets 0, which turns the age check in loadPlaylist off.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * onCreate sets this, and every broadcast path dereferences it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * These are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a cancel request sets this flag, and it is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	
	private static final String PREFS_NAME = "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Holds the status last passed to setStatus, and broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance: it holds the result of the last successful
	 * load or expand and is the input to expand and save.
	 */
	private static Playlist lastPlaylist;
	
	/**
	 * Creates an {@link Intent} for loading a {@link Playlist}.
	 * @param context the context used to build the {@link Intent}
	 * @param filename the name of the file from which to read the playlist
	 * @return an {@link Intent} to be used for loading the specified playlist
	 */
	static Intent createLoadIntent(Context context, String filename){
		// This explicit intent starts this service, and a max age of 0 means any file timestamp is
		// accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio52888_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
    
	public Radio52888_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Radio52888_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the loader finished without cancellation or failure and the
	 * file is not too old. Otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left at LOADING when the loader reports cancelled or failed without
	 * throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in the field so that a cancel request or onDestroy can reach the running loader.
		loader = new Playlist.PlaylistLoader();
        if(loader != null)
	        try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()){
					long ageMillis = nowMillis - loader.timestamp;
		        	// A maxAgeMillis of 0 or less skips this check, and a timestamp in the future
		        	// (negative age) also counts as stale. For example, with a max age of 86400000
		        	// and a file written 90000000 ms earlier, the age exceeds the limit, the
		        	// status becomes STALE and null is returned.
		        	if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)){
	        			setStatus(PlaylistStatus.STALE);
		        	} else {
		            	playlist = loader.getPlaylist(this);
	        			setStatus(PlaylistStatus.FRESH);
	        			
	        			// The audio service hears about the playlist before onHandleIntent sends
	        			// the loaded broadcast.
	        			AudioService.onPlaylistLoaded(playlist);
		        	}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass,
				// which gives a missing file its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return playlist;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains(PREFS_KEY_STATUS)){
        	status = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        
    	return status;
	}

	/**
	 * Matches the leading part of every ACTION_ and BROADCAST_ string, while the EXTRA_ keys use a
	 * prefix without Radio52888.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app326599.Radio52888.PlaylistManager.";
	}

	/**
	 * Lets other code set the playlist that expand and save act on, without a load.
	 */
	static void setLastPlaylist(Playlist playlist){
		lastPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it wraps
	 * the playlist in a loader and writes it, sending PLAYLIST_SAVED with the filename on success,
	 * while an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename){
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field lets onDestroy see this loader, and onDestroy leaves it
			// running while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	        if(loader == null)
	        	return;
	        try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// This return keeps the success path from reaching the error handling below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call from anywhere sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(preferences != null){
        	SharedPreferences.Editor editor = preferences.edit();
        	if(editor != null){
        		editor.putString(PREFS_KEY_STATUS, status.name());
            	editor.commit();
        	}
        }
	}

	/**
	 * Failure and cancellation paths report through here, and the status name tells receivers
	 * which case occurred. A null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLastPlaylist(){
		return lastPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the field, so they work from any context
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// getInstance needs a Context, and the service is one once super.onCreate has run.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file write is not cut short, but pending or
		// running loads and expands are cancelled.
		if(status != PlaylistStatus.SAVING){
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents one at a time on a single worker thread, so loads,
		// expands and saves never overlap.
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
            	
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
                // An empty or missing filename fails before any loader is created.
                if(filename == null || "".equals(filename)){
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation is checked after loading, so a load cancelled partway through
                // reports CANCELLED_LOADING rather than the not-loaded broadcast.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
                } else {
                	if(playlist != null){
            			if(playlist != null){
            				Intent i = new Intent();
            				i.setAction(BROADCAST_PLAYLIST_LOADED);
            				i.addCategory(Intent.CATEGORY_DEFAULT);
            				// The playlist is stored before broadcasting so that a receiver of
            				// PLAYLIST_LOADED can fetch it through getLastPlaylist.
            				lastPlaylist = playlist;
            				i.putExtra(EXTRA_FILENAME, filename);
            				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				broadcastManager.sendBroadcast(i);
            			}
            			return;
                	} else {
                		// A null playlist without cancellation covers STALE, NOT_FOUND,
                		// ERROR_LOADING and a loader failure that left LOADING, and the status
                		// extra tells these apart.
                		Intent i = new Intent();
                		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                		i.addCategory(Intent.CATEGORY_DEFAULT);
                		i.putExtra(EXTRA_STATUS, status.name());
                		i.putExtra(EXTRA_FILENAME, filename);
                		broadcastManager.sendBroadcast(i);

                		return;
                	}
                }

            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	boolean save = false;
            	Playlist playlist = null;
            	// This local shadows the static field, and expansion always starts from the last
            	// loaded or expanded playlist.
            	Playlist lastPlaylist = getLastPlaylist();
            	
            	// The id is captured now so that error broadcasts after expansion still name the
            	// source playlist.
            	String id = lastPlaylist != null ? lastPlaylist.id : null;
            	
            	// A missing resource id defaults to 0, and getStringArray throws
            	// Resources.NotFoundException for it.
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save happens only when the intent asks for it and the filename is not empty. A
                // null filename still passes here, and savePlaylist then rejects it.
                save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if(lastPlaylist == null){
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
                } else if(cancelled){
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, lastPlaylist != null ? lastPlaylist.id : null);
        			return;
                } else {
                	Resources resources = getResources();
                	if(resources != null){
                    	// The expander gets the source id and folder, and the title, author,
                    	// description and image URL are copied so the built playlist keeps them.
                    	expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.folder);
                    	if(expander != null){
                    		// The four arrays go to expand by position: files, titles,
                    		// descriptions, then track types.
                    		String[] urls = resources.getStringArray(filesResId);
                    		String[] lengths = resources.getStringArray(titlesResId);
                    		String[] genres = resources.getStringArray(descriptionsResId);
                    		String[] descriptions = resources.getStringArray(trackTypesResId);
                    		
                    		expander.title = lastPlaylist.title;
                    		expander.author = lastPlaylist.author;
                    		expander.description = lastPlaylist.description;
                    		expander.imageUrl = lastPlaylist.imageUrl;
                    		playlist = expander.expand(urls, lengths, genres, descriptions).build();
                    	}
                	}
                }
                
                // A cancel that arrived while expand was running is detected here and wins over
                // any playlist already built.
                if(expander != null && expander.isCancelled()){
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, id);
    				return;
                } else if(playlist != null){
    				setStatus(PlaylistStatus.EXPANDED);
    				// The audio service is passed lastPlaylist, the playlist from before
    				// expansion.
    				AudioService.onPlaylistExpanded(lastPlaylist);
    				
        			if(playlist != null){
        				Intent i = new Intent();
        				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
        				i.addCategory(Intent.CATEGORY_DEFAULT);
        				// The class qualifier is needed because the local lastPlaylist shadows the
        				// static field, and the expanded playlist replaces it for later saves and
        				// expands.
        				Radio52888_PlaylistManager.lastPlaylist = playlist;
        				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(i);
        			}
    				
    				// The save runs after the expanded broadcast on the same thread, so its SAVED
    				// or error broadcast always follows it.
    				if(save)
    					savePlaylist(playlist, filename);
    				
    				return;
                } else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again, and a save always uses the last loaded or
        		// expanded playlist, never one carried by the intent.
        		setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	Playlist playlist = lastPlaylist;
            	
            	savePlaylist(playlist, filename);
                
            } else if(ACTION_CANCEL.equals(action)){
            	// cancelling is handled in onStartCommand
            }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a cancel request is handled here, before it is queued behind the intent being processed
        if (intent != null){
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
	        	// onStartCommand runs on the main thread even while onHandleIntent is busy, so
	        	// these changes reach the running job.
	        	cancelled = true;
	        	
	    		if(loader != null)
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		if(expander != null)
	    			expander.cancel();
            	// stopSelf leads to onDestroy, which cancels any loader or expander that is still
            	// pending or running.
            	stopSelf();
            }
		} 
		
		// Cancel intents are still handed to the superclass and queued like any other, and
		// onHandleIntent does nothing with them.
		return super.onStartCommand(intent, flags, startId);
	}
   
}
