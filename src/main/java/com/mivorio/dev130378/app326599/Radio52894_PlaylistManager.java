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
 * A background service responsible for loading, expanding
 * and saving playlists on a background thread.<br/><br/>
 *
 * Results are sent as local broadcasts: {@link #BCAST_ERROR},
 * {@link #BCAST_PLAYLIST_LOADED}, {@link #BCAST_PLAYLIST_NOT_LOADED},
 * {@link #BCAST_PLAYLIST_EXPANDED} and {@link #BCAST_PLAYLIST_SAVED}.<br/><br/>
 *
 * Starting the service with the cancel action stops any running
 * loading or expanding task.<br/><br/>
 *
 * <b>Other useful methods:</b><br/>
 * {@link #getCurrentPlaylist()}
 */
public class Radio52894_PlaylistManager extends IntentService {

	// Constants
	/**
	 * Broadcast indicating an error occurred</br>
	 * Possible extras: EXTRA_STATUS, EXTRA_FILE_NAME, EXTRA_PLAYLIST_ID
	 */
	private static final String BCAST_ERROR						= getActionPrefix() + "broadcast.ERROR";
	/**
	 * Broadcast indicating playlist validated (metadata loaded)
	 * Possible extras: EXTRA_FILE_NAME, EXTRA_PLAYLIST_ID
	 */
	private static final String BCAST_PLAYLIST_LOADED			= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast indicating playlist failed to load
	 * Possible extras: EXTRA_STATUS, EXTRA_FILE_NAME
	 */
	private static final String BCAST_PLAYLIST_NOT_LOADED		= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast indicating playlist expanded
	 * Possible extras: EXTRA_PLAYLIST_ID
	 */
	private static final String BCAST_PLAYLIST_EXPANDED			= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast indicating playlist saved
	 * Possible extras: EXTRA_FILE_NAME
	 */
	private static final String BCAST_PLAYLIST_SAVED				= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * Action for loading playlist<br/><br/>
	 * Required parameters:<br/><br/>
	 * EXTRA_FILE_NAME - playlist's filename/path and name to load
	 */
	private static final String ACTION_LOAD						= getActionPrefix() + "action.LOAD";
	/**
	 * Action for saving (presumably expanded or modified) playlist.
	 * <br/><br/>
	 * Required parameters:<br/><br/>
	 * EXTRA_FILE_NAME - playlist's filename/path and name to save
	 */
	private static final String ACTION_SAVE						= getActionPrefix() + "action.SAVE";
	/**
	 * Action for expanding playlist (presumably saving afterwards).
	 * <br/><br/>
	 * Required parameters:<br/><br/>
	 * EXTRA_FILES_RES_ID - resource id for stream files string array resources<br/>
	 * EXTRA_TITLES_RES_ID - resource id for titles string array resources<br/>
	 * EXTRA_DESCRIPTIONS_RES_ID - resource id for descriptions string array resources<br/>
	 * EXTRA_TRACK_TYPES_RES_ID - resource id for track types string array resources<br/>
	 * EXTRA_FILE_NAME - playlist's filename/path and name to save<br/>
	 * EXTRA_SAVE_AFTER_EXPANDING - whether to save playlist after expanding
	 */
	private static final String ACTION_EXPAND					= getActionPrefix() + "action.EXPAND";
	/**
	 * Action for cancelling current activities
	 * <br/><br/>
	 * Required parameters: none
	 */
	private static final String ACTION_CANCEL					= getActionPrefix() + "action.CANCEL";
	/**
	 * Maximum age of playlist in milliseconds before it should
	 * be considered old and require a reload (24 hours)
	 */
	private static final long MAX_AGE_MILLISECS					= 1000 * 60 * 60 * 24;
	/**
	 * Name of playlist file
	 */
	private static final String EXTRA_FILE_NAME					= "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME";
	/**
	 * Resource id of playlist's stream files array
	 */
	private static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource id of playlist's track types array
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Resource id of playlist's titles array
	 */
	private static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource id of playlist's descriptions array
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Maximum age of playlist file in milliseconds
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Whether to save playlist after expanding playlist
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Used to send service status in broadcasts
	 */
	private static final String EXTRA_STATUS					= "com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS";
	/**
	 * Used to send playlist id in broadcast
	 */
	private static final String EXTRA_PLAYLIST_ID				= "com.mivorio.dev130378.app326599.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Preferences key used to save service status
	 */
	private static final String PREF_STATUS						= "STATUS";
	/**
	 * Name of preferences used for saving service info
	 */
	private static final String PREFS_NAME						= "com.mivorio.dev130378.app326599.Radio52894.PlaylistManager";
	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist;
	/**
	 * Current status of loading
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Whether current service is cancelled
	 */
	private volatile boolean cancelled;
	/**
	 * The playlist loader
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * The playlist expander
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * The Local broadcast manager
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name is given to the worker thread; intents are handled there one at a time, in the
	 * order they arrive.
	 */
	public Radio52894_PlaylistManager() {
		super("Radio52894_PlaylistManager");
	}

	/**
	 * Creates an Intent that will load the
	 * specified playlist file in a background thread
	 * using the {@link Radio52894_PlaylistManager} service
	 * @param fileName Name of playlist file
	 * @return Intent for starting the service
	 */
	static Intent loadIntent( Context context, String fileName ) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio52894_PlaylistManager.class );

		intent.putExtra(
				EXTRA_FILE_NAME, fileName );
		// A max age of 0 turns the age check off. Without this extra, onHandleIntent falls back to
		// the 24 hour default.
		intent.putExtra(
				EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Loads the playlist. Must be run on a background thread.
	 * @param fileName Name of playlist file
	 * @param maxAge Maximum file age or 0 to not check file age
	 * @return Loaded playlist or null if none could be loaded
	 */
	private Playlist loadPlaylist( String fileName, long maxAge ) {
		// A null result means nothing was loaded; the status set below records why.
		Playlist playlist = null;

		// Load playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) try {
			long currentTime = System.currentTimeMillis();

			// Validate the playlist header
			this.loader.load( this, fileName );
			
			// Check if cancelled
			if (loader.isCancelled()
			 || loader.hasFailed())
				return playlist;

			// Check file's age (if needed)
			long fileAge = currentTime - this.loader.timestamp;
			// The age check runs only for a positive max age, so 0 or a negative value accepts a
			// file of any age. Example: with the 86,400,000 ms default, a file written 25 hours
			// ago has an age of 90,000,000 ms and is STALE.
			if (maxAge > 0) {
				// A negative age means the file time is later than the current clock. It is
				// treated as stale, not fresh.
				if (fileAge < 0) {
					setStatus( PlaylistStatus.STALE );
					return playlist;
				} else if (fileAge > maxAge) {
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}
			}

			// Load the playlist
			playlist = loader.getPlaylist(this);
			setStatus( PlaylistStatus.FRESH );

			// Make playlist available to audio service
			AudioService.onPlaylistLoaded( playlist );

		} catch ( FileNotFoundException fnf ) {
			// A missing file is an expected outcome, so no stack trace is printed. The caller then
			// sends BCAST_PLAYLIST_NOT_LOADED with this status.
			setStatus( PlaylistStatus.NOT_FOUND );
			
		} catch ( IOException ioe ) {
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		
		return playlist;
	}
	
	/**
	 * Gets the current status of the playlist service
	 * @param context Context of caller
	 * @return PlaylistStatus or UNKNOWN if couldn't determine value
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Check if value has been saved
		SharedPreferences prefs = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if (prefs != null)
			if (prefs.contains( PREF_STATUS ))
				status = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name() ) );
		
		return status;
	}
	
	/**
	 * Returns the prefix used for the service's actions
	 * and broadcasts.
	 * 
	 * @return Prefix used for actions and broadcasts
	 */
	public static String getActionPrefix() {
		// The static constants call this while the class initializes, so it must not depend on
		// instance state.
		return "com.mivorio.dev130378.app326599.Radio52894.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		// The field is static, so every service instance shares it and it outlives the service.
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		// Cancel current task
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null)
				if ((this.loader.isRunning())
				 || (this.loader.isPending()))
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null)
			if ((this.expander.isRunning())
			 || (this.expander.isPending()))
				this.expander.cancel();

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

		// The intent can be null; nothing is done then.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals( action )) {

				// Mark service as loading from source
				setStatus( PlaylistStatus.LOADING );

				// Get parameters
				String fileName = intent.getStringExtra( EXTRA_FILE_NAME );
				// The 24 hour default applies only when the extra is absent; loadIntent always
				// sends 0.
				long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS );

				// Check if filename is valid
				if ((fileName == null)
				|| ("".equals( fileName ))) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( fileName, null );
					return;
				}

				// Load playlist
				Playlist playlist = loadPlaylist( fileName, maxAge );

				// Check if current playlist was cancelled
				if ((cancelled)
				|| ((loader != null)
				 && (loader.isCancelled()))
				|| ((this.expander != null)
				 && (this.expander.isCancelled()))) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( fileName, null );
					return;
				}

				// Check if playlist was actually loaded
				if (playlist != null) {
					// Broadcast that playlist was loaded
					broadcastPlaylistLoaded(fileName, playlist);
				} else {
					// Broadcast error
					broadcastPlaylistNotLoaded( fileName );
				}
				return;

			} else if (ACTION_EXPAND.equals( action )) {

				// Mark service as expanding stream urls
				setStatus( PlaylistStatus.EXPANDING );

				// Get parameters
				int streamFilesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				String fileName = intent.getStringExtra( EXTRA_FILE_NAME );
				// A null name passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean saveAfterLoading = (!"".equals( fileName ))
						&& (intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false ));
				
				// Make playlist available for expansion
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					// Default playlist id
					String playlistId = playlist.id;

					// Expand the playlist urls
					if (cancelled) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						playlist = null;
						return;
						
					} else if (playlist != null) {
						// Get access to application's resources
						Resources r = getResources();
						if (r != null) {
							// Create playlist for expanding
							this.expander = new Playlist.PlaylistExpander( 
									playlist.id, 
									playlist.folder );

							// Check if playlist created
							if (this.expander != null) {
								// Load resource arrays
								String[] streamFiles = r.getStringArray( streamFilesResId );
								String[] titles = r.getStringArray( titlesResId );
								String[] descriptions = r.getStringArray( descriptionsResId );
								String[] trackTypes = r.getStringArray( trackTypesResId );

								// Update url header
								this.expander.link = playlist.link;
								this.expander.author = playlist.author;
								this.expander.description = playlist.description;
								this.expander.imageUrl = playlist.imageUrl;
								
								// Do the expanding
								playlist = expander.expand(
										streamFiles, 
										titles, 
										descriptions, 
										trackTypes ).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}

					// Check if cancelled during the middle of expanding
					if ((this.expander != null)
					 && (this.expander.isCancelled())) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						return;
					} 

					// Check if playlist was expanded
					if (playlist != null) {
						setStatus( PlaylistStatus.EXPANDED );

						// Store an unmodified copy in audio service
						AudioService.onPlaylistExpanded( currentPlaylist );
						
						// Store the playlist for other services to use
						if (playlist != null) {
							// Broadcast that playlist was expanded
							broadcastPlaylistExpanded( playlist );
						}
						
						// Save the playlist
						if (saveAfterLoading) {
							// A save sets its own status, overwriting EXPANDED.
							savePlaylist( playlist, fileName );
						}
						
					} else {
						// Broadcast error expanding playlist
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );
					}
					
				} else {
					// Broadcast error
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
				return;

			} else if (ACTION_SAVE.equals( action )) {

				// Mark service as saving playlist
				setStatus( PlaylistStatus.SAVING );

				// Get name to save as
				String fileName = intent.getStringExtra( EXTRA_FILE_NAME );

				// Make playlist available for saving
				Playlist playlist = currentPlaylist;
				// Whatever playlist is current gets saved; a null one ends as ERROR_SAVING.
				savePlaylist( playlist, fileName );
				return;

			} else if (ACTION_CANCEL.equals( action )) {
				// Handled in onStartCommand()
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		
		// This runs on the main thread while onHandleIntent may still be busy with an earlier
		// intent. That lets a running task see the cancel. The cancel intent is still queued
		// through super, and onHandleIntent ignores it.
		if ((intent != null)
		&& (ACTION_CANCEL.equals( intent.getAction() ))) {
			// The flag is never cleared for the life of this instance.
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			// Stopping the service calls onDestroy, which cancels running tasks again.
			stopSelf();
		}

		// The super call must stay, because it queues the intent for onHandleIntent.
		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * Sets the current status of the playlist service
	 * @param status Current status of service
	 */
	private void setStatus( PlaylistStatus status ) {
		// The status is kept in preferences so the static queries can read it without a service
		// instance. The stored value stays after the process ends, even in the middle of a task.
		this.status = status;

		// Save value to provide fast response to status requests
		SharedPreferences prefs = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( PREF_STATUS, status.name() );
				// commit writes synchronously, so a status query made right after sees the new
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message.
	 * @param fileName Name of playlist's file or null if not relevant
	 * @param playlistId iD originally assigned to the playlist or null if not relevant
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( BCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status is read when the broadcast is sent, so callers set it before calling.
		intent.putExtra( EXTRA_STATUS, this.status.name() );
		if (fileName != null)
			intent.putExtra( EXTRA_FILE_NAME, fileName );
		if (playlistId != null)
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		this.broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * Broadcasts a message that the playlist was loaded
	 * @param fileName Name of playlist's file
	 * @param playlist The loaded playlist
	 */
	private void broadcastPlaylistLoaded( String fileName, Playlist playlist ) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction( BCAST_PLAYLIST_LOADED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// The current playlist is set before sending, so receivers that call
			// getCurrentPlaylist see this playlist.
			currentPlaylist = playlist;
			intent.putExtra( EXTRA_FILE_NAME, fileName );
			intent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
			this.broadcastManager.sendBroadcast( intent );
		}
	}
	
	/**
	 * Broadcasts a message that the playlist couldn't be loaded
	 * @param fileName Name of playlist's file or null
	 */
	private void broadcastPlaylistNotLoaded( String fileName ) {
		Intent intent = new Intent();
		intent.setAction( BCAST_PLAYLIST_NOT_LOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, this.status.name() );
		intent.putExtra( EXTRA_FILE_NAME, fileName );
		this.broadcastManager.sendBroadcast( intent );
	}

	/**
	 * Broadcasts a message that the playlist was expanded
	 * @param expandedPlaylist The expanded playlist
	 */
	private void broadcastPlaylistExpanded( Playlist expandedPlaylist ) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction( BCAST_PLAYLIST_EXPANDED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			// The expanded playlist replaces the source as the current one.
			currentPlaylist = expandedPlaylist;
			intent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
			this.broadcastManager.sendBroadcast( intent );
		}
	}
	
	/**
	 * Saves playlist
	 * @param playlist Playlist to save
	 * @param fileName Filename and path to save as
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		// A null playlist, or a null or empty name, skips the save and falls through to
		// ERROR_SAVING.
		if ((playlist != null)
		&& (fileName != null)
		&& (!"".equals( fileName ))) {
			// Mark service as saving playlist
			setStatus( PlaylistStatus.SAVING );

			// This replaces the load loader, so later cancels and onDestroy act on the save
			// loader.
			this.loader = new Playlist.PlaylistLoader( playlist );
			if (this.loader != null)
				try {
					// Save playlist
					this.loader.save( this, fileName );

					// Broadcast success
					setStatus( PlaylistStatus.SAVED );
					Intent intent = new Intent();
					intent.setAction( BCAST_PLAYLIST_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra( EXTRA_FILE_NAME, fileName );
					this.broadcastManager.sendBroadcast( intent );
					// Returning here skips the error status below.
					return;

				} catch ( IOException e ) {
					// The IOException falls through to ERROR_SAVING and the error broadcast.
					e.printStackTrace();
				}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}

	/**
	 * Indicates if a playlist is currently being expanded
	 * @param context Base context
	 * @return true if playlist is marked as expanding or false otherwise
	 */
	static boolean isExpanding( ContextWrapper context ) {
		// This reads the stored status, not the running task.
		return (getStatus( context ) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates if service is either loading or expanding playlist
	 * @param context Base context
	 * @return true if playlist in is loading or expanding mode
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Indicates if service is either saving or expanding playlist
	 * @param context Base context
	 * @return true if playlist in is saving or expanding mode
	 */
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns current playlist
	 */
	static Playlist getCurrentPlaylist() {
		// This can be null before any load or set.
		return currentPlaylist;
	}
	
}
