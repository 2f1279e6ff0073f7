/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService that it reaches by direct calls and by started intents. The
 * playlist either comes from resource arrays at once or, when Playlist.isExpandable reports true,
 * from Radio52891_PlaylistManager requests (LOAD, EXPAND, SAVE) whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Playback state flows back through AudioServiceReceiver
 * and the ServiceConnection callbacks, which update the title, the time text, the blink timer and
 * the play/pause buttons, but only while the service is playing this same playlist. Row context
 * menus dispatch on group id to downloads through AudioCacheService, track info dialogs filled by
 * background metadata tasks, sharing, and setting a track as ringtone after a write-settings and
 * storage permission round trip. onStart binds and registers receivers, and onStop saves, unbinds
 * and unregisters, so the two must stay paired.
 */
package com.mivorio.dev130378.app326599;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the control buttons through onClick, and row taps and row context-menu
 * requests from PlaylistAdapter through onItemClick and onCreateTrackContextMenu.
 */
public class Radio52891 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
	/***** START THEME CODE *****/
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares the helper that isParentReachable consults
	 * with the "material" key.
	 */
	private static MivorioActivity.ThemeHelper sharedBoolHelper = new MivorioActivity.ThemeHelper();
	
	@Override protected boolean getHandleCustomWindowColor() {return false;}
	@Override protected String getActivityTitleForAnalytics() {return getString(R.string.Radio52891_activity_title);}
	@Override protected boolean isDetailActivity() {return false;}
	@Override protected boolean isParentReachable() {return sharedBoolHelper.isReachable(this, "material");}
	@Override public String[] getParentClassNamesArray() {return getResources().getStringArray(R.array.activity_000_classes);}
	@Override protected boolean isToolbarEnabled() {return true;}
	/***** END THEME CODE *****/
	
	private static final String FILENAME = "Radio52891_playlist.json";
	
	private int toolbarColor;
	/**
	 * -1 means not resolved yet; onCreate fills it from ResourceNames, and the share paths use it
	 * to build the fallback "listening to" text.
	 */
	int appNameResId = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, so it survives
	 * onSaveInstanceState and is reapplied in onCreate; the Stopped handling compares it with the
	 * no_track string.
	 */
	private String statusText;
	
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, or -1 for none; it
	 * doubles as the runtime permission request code.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Playlist position the pending permission applies to, or -1; it is kept across the settings
	 * screen and the permission dialog and cleared once the request ends either way.
	 */
	private int pendingPermissionTrack = -1;
	
	private Playlist playlist;
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info dialog, read from its ScrollView in onSaveInstanceState
	 * and reapplied after the description is laid out in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Values shown by track info dialog 2; a null or empty value hides that field's heading, line
	 * and text together.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	
	private Toast toast = null;
	/**
	 * Default tint for the controls until applyToolbarTheme replaces it with a theme or swatch
	 * color.
	 */
	private int toolbarThemeColor = 0xDFFFFFFF;
	private int toolbarAccentColor = 0xDFFFFFFF;

	private PendingTask trackInfoDialogSession;
	private boolean cacheBound;
	/**
	 * playerBound turns true in onServiceConnected; playerBinding turns true when bindService is
	 * called, so onStart does not bind twice and onStop unbinds in either state.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private boolean blinkVisible = false;
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0; onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean activityRetained;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity; task callbacks use it to touch dialogs and fields there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; stays -1 when the default display is null.
	 */
	private int rotation = -1;
	private CacheSyncTask prepareTask;
	
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * refreshPlaylistView or onServiceConnected acts on it first resets it so it plays once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * The item id carries the playlist position and the group id selects the action, matching the
	 * groups added in onCreateTrackContextMenu. For example, Share on row 5 arrives as group 4, id
	 * 5. An id of -1 or an unknown group is handed to the superclass; every handled group returns
	 * true, even when its guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem contextMenuItem) {
		int position = contextMenuItem.getItemId();
		if (position == -1) return super.onContextItemSelected(contextMenuItem);

		int groupId = contextMenuItem.getGroupId();
		AudioItem audioItem;
		switch (groupId) {
			case 1: // ringtone
				if (ringtoneAllowed) {
					// Ringtone, notification and alarm take the same route: when the app may
					// already write system settings, go straight to the storage permission step,
					// otherwise open the write-settings flow first, which resumes through
					// onActivityResult with request code 50.
					if (canWriteSettings()) requestRingtonePermission(1, position);
					else requestWriteSettingsPermission(1, position);
				}
				break;
			case 2: // notification
				if (notificationAllowed) {
					if (canWriteSettings()) requestRingtonePermission(2, position);
					else requestWriteSettingsPermission(2, position);
				}
				break;
			case 3: // alarm
				if (alarmAllowed) {
					if (canWriteSettings()) requestRingtonePermission(3, position);
					else requestWriteSettingsPermission(3, position);
				}
				break;
			case 4: // share
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String playingText = buildNowPlayingText(audioItem);
							// buildNowPlayingText returns an empty string for an item with neither
							// title nor uri, so the share falls back to "listening to" plus the
							// app name.
							if (playingText.length() == 0) playingText = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
						} else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null) startActivity(shareIntent);
				}
				break;
			// The item is parked in pendingTrackItem and progress dialog 3 is shown;
			// onPrepareDialog for id 3 starts the metadata fetch, and its callbacks swap in dialog
			// 2.
			case 6: // track info
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Builds a PendingIntent that tells AudioService to PLAY this position on this
			// playlist with player type 3, and hands it to the cache service so playback can begin
			// once the download ends. Each PendingIntent gets a fresh IdGenerator request code, so
			// it does not match an earlier PendingIntent built from an equal intent. Live streams
			// and non-downloadable items are skipped.
			case 11: // download with autoplay
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						int pendingIntentId = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX", Radio52891_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);
						Intent loadIntent = Radio52891_PlaylistManager.createLoadIntent(this, FILENAME);
						// A nested PendingIntent to the playlist manager that loads FILENAME, so
						// the play request can carry a way to reload the playlist.
						playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
						if (autoPlayIntent != null) {
							// When the cache service is bound it is called directly; otherwise the
							// same request, with the autoplay intent, goes out as a
							// started-service DOWNLOAD action.
							if (audioCacheService != null) audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 12: // download
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Without a bound cache service the download is requested by a
						// started-service intent with AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13: // cancel download
				// Cancelling needs a bound cache service; without one the item is left alone.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14: // play
			// Both play groups start the row through playTrack.
			case 15: // play
				playTrack(position);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16: // pause
				// Pause acts only when the service is playing this playlist and the row is its
				// current index; a pause on any other row does nothing.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
						// Player type is set to 3 and autoplay turned off before the pause or stop
						// intent goes out.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // stop
				// Stop uses the same guard as pause: this playlist, current row only.
				if (audioService != null && playlist != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			// For the current row of the playing playlist, the service position and the cached
			// progress are both reset to zero; for any other row only the cached progress is
			// reset, and only when the cache service is bound. The list is redrawn only when
			// something was reset.
			case 18: // reset
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetPosition();
						if (audioCacheService != null) audioCacheService.setProgress2(playlist.getItemUri(position), 0);
						reset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getItemUri(position), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							// With the cache service bound the cached file is deleted directly,
							// otherwise through a started-service DELETE intent.
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(contextMenuItem);
		}
		return true;
	}
	
	/**
	 * Item ids are the row position and group ids match the cases in onContextItemSelected. A null
	 * playlist or invalid position shows no menu, and Track info is added only when the item
	 * exists. Ringtone also needs a phone-capable device, while notification, alarm and share
	 * depend only on their flags.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) if (hasPhoneService()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	/**
	 * Reports true when TelephonyManager is unavailable, so only a device that reports
	 * PHONE_TYPE_NONE counts as having no phone; setAsRingtone uses the same check to refuse
	 * ringtones.
	 */
	private boolean hasPhoneService() {
		TelephonyManager teleManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (teleManager == null || teleManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Order matters here: the controls are inflated before the buttons are looked up, the
	 * RecyclerView and layout manager exist before any playlist is shown, and saved state is
	 * restored before deciding how to load the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio52891_activity_title);
		
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Passing View.NO_ID to setInflatedId keeps whatever id the inflated root already
			// declares in radio_controls.
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) viewStub.setVisibility(View.GONE);
		}

		// Buttons are looked up only if not cached; each one routes its clicks to onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appNameResId == -1) appNameResId = ResourceNames.getAppNameResId(this);
		
		boolean gettingTrackInfo = false;
		// gettingTrackInfo becomes true when the track info dialog was open or a metadata fetch
		// was pending at save time; that choice changes the max age passed to loadPlaylist below.
		if (savedInstanceState != null) {
			// restore saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// The in-flight item is restored, so showing dialog 3 again would start a new fetch
			// for it.
			if (pendingTrackItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is written back at once so the controls show it before the
			// service reconnects.
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is requested from it and arrives later
		// through PlaylistManagerReceiver, while a plain one is built here from resource arrays
		// and shown at once. If the manager is busy, a fresh start only recomputes the flags and
		// waits for its broadcast.
		if (!Radio52891_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio52891_track_types, R.array.Radio52891_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) normally, and 0
				// when track info was being shown or fetched at save time.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same path string is set in expandPlaylist, so both routes build the playlist
				// under one path.
				expander.path = "Radio52891/radio_playlist_326599_130378_52891";
				Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Radio52891_track_files, R.array.Radio52891_track_titles,
					R.array.Radio52891_track_descriptions, R.array.Radio52891_track_types);
				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Shuffle comes from the saved preference, while repeat always starts OFF here.
				filledExpander.shuffleMode = getPlaylistMode();
				filledExpander.repeatMode = Playlist.RepeatMode.OFF;
				filledExpander.ownerClassName = getClass().getName();
				playlist = filledExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				boolean fileExists = Playlist.isExpandable(this, R.array.Radio52891_track_types, R.array.Radio52891_track_files);
				playlistExpandable = fileExists;
				needRefreshAction = fileExists;
			}
			// Shows the refresh spinner if the manager is in the middle of an expand;
			// PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it later.
			if (Radio52891_PlaylistManager.isExpanding(this)) showRefreshAction();
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Assumes the window service is present; only a null display is guarded.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) rotation = display.getRotation();
		// -1 asks applyToolbarTheme to take its color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * -1 means derive the tint from the toolbar_theme attribute's text color; any other value is
	 * used as is. Because -1 is also the int value of opaque white, passing that color takes the
	 * theme path too. The accent is derived from the themed context with the tint as its second
	 * argument, and then play, pause, stop and both text views are tinted.
	 */
	private void applyToolbarTheme(int themeColor) {
		if (themeColor == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// A themeId of 0 means the attribute did not resolve, and the current
			// toolbarThemeColor is kept.
			if (themeId != 0) {
				toolbarThemeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			toolbarThemeColor = themeColor;
		}
		toolbarAccentColor = toolbarThemeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
		}
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(toolbarThemeColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) timeView.setTextColor(toolbarThemeColor);
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) button.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Starts the manager's LOAD for FILENAME with the given max age; the answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
	 * PlaylistManagerReceiver start an expand.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.action.LOAD", null, this, Radio52891_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", FILENAME);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands the service this playlist and starts PLAY at the playlist's
					// current index, or 0 when there is no playlist. A click before the service
					// binds does nothing.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", startIndex);
					playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service when it is playing this playlist; otherwise
				// they only move this playlist's own index and redraw the rows, and with no
				// playlist a toast is shown.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the value
				// getPlaylistMode returns, so the saved preference wins over the playlist field.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or repeat
				// mode counts as OFF, so the first tap turns on ONE_TRACK.
				switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar when shareVisible, else removed. The refresh item is kept
	 * only when needRefreshAction, and its reference is saved so showRefreshAction can swap in a
	 * spinner; a spinner requested before the menu existed (refreshPending) is applied here. A
	 * false needRefreshAction clears the saved reference so later spinner calls do nothing.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (item != null) item.setIcon(R.drawable.ic_share_black_24dp);
		}
		else menu.removeItem(R.id.share);
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) showRefreshAction();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return (new android.support.v7.app.AlertDialog.Builder(this))
					.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel clear showingTrackInfo, so the dialog is not reopened
							// by onCreate after a configuration change.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running metadata task and
						// removes dialog 3, so the next showDialog(3) builds it again. With no
						// task running, the cancel changes nothing.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Unhandled items go to the superclass, and so do the shuffle items, which set the mode but
	 * leave handled false.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// The scroll position and playlist state are saved before the refresh starts the
				// expand.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.repeat_mode_all:
				// The repeat items need a playlist; without one they go to the superclass.
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else handled = false;
				break;
			case R.id.share:
				String viewText = "";
				// Share text comes from, in order: the service's now-playing text plus a shareable
				// uri, the local current item through buildNowPlayingText, and finally "listening
				// to" the app name.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String statusText = audioService.getNowPlayingText();
					// A now-playing text equal to the no_track string is not shared.
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
						viewText = getString(R.string.listening_to, statusText);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						// The separating space is added only when text is already present, so a
						// lone uri has no leading space.
						if (viewText.length() > 0) viewText += " ";
						viewText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					viewText = buildNowPlayingText(audioItem);
				}
				if (viewText.length() == 0) viewText = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, viewText);
				startActivity(shareIntent);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				handled = false;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Title "Song" with feat "A", remix "B" and no medley gives "Song (A, B)". With
	 * hasShareableUri the uri follows after a space. Without a title the uri alone is used, and
	 * a non-empty result is wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String viewText = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String feat = audioItem.artist;
				String remix = audioItem.album;
				String medley = audioItem.year;
				boolean hasFeat = feat != null && feat.length() > 0;
				boolean hasRemix = remix != null && remix.length() > 0;
				boolean hasMedley = medley != null && medley.length() > 0;
				// Present parts are joined with ", " in the order artist, album, year; for
				// example, a title "Song" with only year "1999" becomes "Song (1999)".
				if (hasFeat || hasRemix || hasMedley) {
					title += " (";
					if (hasFeat) {
						title += feat;
						if (hasRemix) title += ", " + remix;
						if (hasMedley) title += ", " + medley;
					} else if (hasRemix) {
						title += remix;
						if (hasMedley) title += ", " + medley;
					} else if (hasMedley) {
						title += medley;
					}
					title += ")";
				}
				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += audioItem.uri;
				}
				viewText = title;
			} else {
				String url = audioItem.uri;
				// A title-less item with an empty uri leaves viewText empty.
				if (url != null && url.length() > 0) viewText = audioItem.uri;
			}
		}
		// An empty result stays empty rather than wrapped, so callers can put in their own
		// fallback text.
		return viewText.length() > 0 ? getString(R.string.listening_to, viewText) : viewText;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		activityRetained = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (!showingTrackInfo || trackInfoView == null) break;
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// A missing or empty title shows the track_has_no_title string, unlike the
					// other fields, which are hidden.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each field toggles its heading, divider line and text as a group, so all three
				// stay visible or gone together.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null)  {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null)  {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null)  {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)  {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)  {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling at once would use the old content height.
						if (scrollView != null) scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				break;
			case 3:
				final AudioItem audioItem = pendingTrackItem;
				// With no item to look up, removing the dialog and showing the toast are posted to
				// run after this preparation returns.
				if (audioItem == null) {
					if (handler != null) handler.post(new Runnable() { @Override public void run() { removeDialog(3); Toast.makeText(Radio52891.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); } });
					break;
				}
				// For a live stream, status metadata is fetched unless the uri is the one last
				// remembered as giving no data; in that case dialog 2 opens at once with empty
				// info. For example, with lastBadHtml equal to the item uri, no request is made.
				boolean isStream = audioItem.type.isLiveStream();
				if (isStream) {
					if (isNewBadHtml(audioItem.uri)) {
						pendingTrackItem = audioItem;
						final MetadataTask.DownloadCallback callback = new MetadataTask.DownloadCallback() {
							public void onMetadata(ShoutcastInfo shoutcastInfo) {
								showTrackInfo(audioItem, shoutcastInfo);
							}
							public void onError(String url, int code) {
								// remember a stream whose status page gives no information (-1, -3);
								// other codes allow a retry
								if (code == -1 || code == -3) lastBadHtml = url;
							}
						};
						MetadataTask requestForegroundTask = new MetadataTask(callback);
						// currentTask holds the running task so the progress dialog's cancel and
						// onDestroy can stop it.
						currentTask = requestForegroundTask;
						requestForegroundTask.execute(audioItem.uri);
					} else {
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = audioItem;
					final TrackInfoCallback callback = new TrackInfoCallback() {
						public void onTrackInfo(TrackInfo info) {
							// A track whose tags could not be read shows blank tag fields.
							final String title = info != null ? info.title : null;
							final String album = info != null ? info.album : "";
							final String artist = info != null ? info.artist : "";
							final String year = info != null ? info.year : "";
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// A tag title that is missing or empty falls back to the
										// playlist item's own title.
										trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset paths are built under the playlist folder: folder "music" with uri
					// "a.mp3" opens "music/a.mp3", and a null or empty folder uses the uri alone.
					if (audioItem.isAsset()) {
						AssetInfoTask loadMetadataTask = new AssetInfoTask(callback);
						currentTask = loadMetadataTask;
						try {
							String filename = audioItem.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							String fullPath = (assetFolder == null || "".equals(assetFolder)) ? filename : assetFolder + "/" + filename;
							AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
							loadMetadataTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = audioItem.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Items that are neither streams nor assets read their tags from the uri
						// itself.
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						currentTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String perms[], int[] results) {
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) setAsRingtone(pendingPermissionTrack, (requestCode == 1) ? 1 : (requestCode == 2) ? 2 : 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, perms, results);
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) return;
		
		AdHelper.refresh();
		PlaylistStatus playlistStatus = Radio52891_PlaylistManager.readStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylist(24 * 60 * 60 * 1000);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
    }

	@Override public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Before Android M the permission is granted at install, so the result is true; from M on it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean permissionGranted = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) permissionGranted = Settings.System.canWrite(this);
		return permissionGranted;
	}

	@Override
	protected void onStart() {
		super.onStart();
		playbackType = PodcastPreferences.getPlayerType(this);
		if (!playerBound && !playerBinding) {
			playerBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// Both receivers and the service broadcasts use LocalBroadcastManager, so only
			// broadcasts sent through it within this process arrive.
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		refreshPlaybackUi();
	}
	
	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist, which is set before
	 * the SAVE request is started; the result comes back as PLAYLIST_SAVED or an ERROR_SAVING
	 * status.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.action.SAVE", null, this, Radio52891_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", FILENAME);
		Radio52891_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio52891_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		
		if (prepareTask != null) {
			prepareTask.cancel(true);
			prepareTask = null;
		}
		// unbindService runs while the bind is still pending too, since bindService was already
		// called.
		if (playerBound || playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the controls' color unchanged; the expando color goes to
	 * applyToolbarTheme, where -1 again means the theme color.
	 */
	@Override protected void onToolbarSwatchReady(int backgroundColor, int expandoColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(expandoColor);
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * The adapter is created once and afterwards only gets the new playlist. The list scrolls back
	 * to the listIndex saved by savePlaybackState.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52891));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int scrollIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(scrollIndex);
		}

		if (playlist != null && audioService != null) {
			// A launch-requested track plays only when the service is stopped, or paused on
			// another playlist, and the index is cleared either way. For example, AutoPlayTrack=2
			// while the service is paused on this playlist does not play, and the request is
			// dropped.
			if (autoPlayTrack >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending autoplay nothing more happens; the flag is cleared only after
				// an autoplay decision.
				if (!autoPlayPending) return;
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	
	/**
	 * Sets the mode on this playlist and on the service's playlist object, and stores its enum
	 * name under PLAYLIST_MODE, where getPlaylistMode reads it back. commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) audioServicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (displayText != null && displayText.length() > 0) showToast(displayText);
	}
	
	/**
	 * Repeat goes through the service's setter and onto this playlist, and is stored under
	 * REPEAT_MODE in the same preferences as shuffle.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String repeatDisplayText) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (repeatDisplayText != null && repeatDisplayText.length() > 0) showToast(repeatDisplayText);
	}

	/**
	 * Stores the first fully visible row in the activity's own preferences, falling back to row 0
	 * when none is fully visible (NO_POSITION), along with the playlist's state name and current
	 * index when a playlist exists. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int firstVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePos == RecyclerView.NO_POSITION) firstVisiblePos = 0;
			SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Records the pending group and track, then asks the user first. OK opens the system
	 * write-settings screen for this package with request code 50, handled in onActivityResult;
	 * Cancel or dismissing the dialog clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int dialogType, final int trackIndex) {
		pendingPermissionRequest = dialogType;
		pendingPermissionTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						permissionIntent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
						startActivityForResult(permissionIntent, 50);
						break;
					default:
						pendingPermissionRequest = pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = pendingPermissionTrack = -1;
			}
		});
	}
	
	/**
	 * Needs WRITE_EXTERNAL_STORAGE before the file can be written. If not granted, it requests it,
	 * after a rationale dialog when the platform says one should be shown; the answer arrives in
	 * onRequestPermissionsResult. If already granted, it sets the sound at once with the 1→1, 2→2,
	 * 3→4 type mapping and clears the pending values.
	 */
	private void requestRingtonePermission(final int dialogType, final int trackIndex) {
		pendingPermissionRequest = dialogType;
		pendingPermissionTrack = trackIndex;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the pending group stored in the field as the request code,
								// so onRequestPermissionsResult can tell which sound was asked
								// for.
								ActivityCompat.requestPermissions(Radio52891.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, dialogType);
			}
		} else {
			switch (dialogType) {
				case 1: setAsRingtone(pendingPermissionTrack, 1);
					break;
				case 2: setAsRingtone(pendingPermissionTrack, 2);
					break;
				case 3: setAsRingtone(pendingPermissionTrack, 4);
					break;
			}
			pendingPermissionRequest = pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the button id; Cancel and back both
	 * end in clearing the pending request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Radio52891.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * Reuses one Toast so quick repeated toggles replace the shown text instead of queuing
	 * separate toasts.
	 */
	private void showToast(String displayText) {
		if (displayText != null && displayText.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(displayText);
				toast.show();
			}
		}
	}
	
	/**
	 * Swaps the refresh item's action view for an indeterminate progress layout. If the menu has
	 * not been built yet, refreshPending remembers the request and onCreateOptionsMenu applies it.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		refreshPending = refreshItem == null;
	}
	
	/**
	 * Builds a playlist with this activity's path, saved shuffle mode, repeat OFF and owner class,
	 * and hands it to the manager as its current playlist. The expand request passes the resource
	 * array ids to fill it from and asks the manager to save afterwards; PLAYLIST_EXPANDED then
	 * replaces the shown playlist and hides the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52891_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio52891/radio_playlist_326599_130378_52891";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio52891_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52891_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52891_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52891_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52891_track_types);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", FILENAME);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}
	
	/**
	 * Accepts only the ringtone types 1, 2 and 4 produced by the permission code mapping; any
	 * other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeInt;
		switch (ringtoneType) {
			case 1:
				typeInt = R.string.ringtone;
				break;
			case 2:
				typeInt = R.string.notification_sound;
				break;
			case 4:
				typeInt = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(typeInt);
	}
	
	/**
	 * Refuses with a toast when external storage is not mounted, when there is no playlist or
	 * valid item, when the item is a live stream, or when a ringtone (type 1) is asked for on a
	 * device with no phone. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		boolean canUseSDCard = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (canUseSDCard) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && ringtoneType == 1) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Shuffle and repeat live in this named private preferences file, apart from the activity
	 * preferences that hold the scroll position and player state.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Order of sources: the saved preference, then this playlist's mode, then the service's, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getPlayerPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		if (shuffleMode == null) {
			if (playlist != null) shuffleMode = playlist.shuffleMode;
			else if (audioService != null) shuffleMode = audioService.getShuffleMode();
			else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	/**
	 * True only when the service is bound, a playlist exists and the service reports the same
	 * playlist; the receivers and UI refreshes depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean thisPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return thisPlaylist;
	}
	
	/**
	 * The text is stored even when the title view cannot be found, so it is still saved and
	 * restored with the instance state.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(newTitle);
	}
	
	/**
	 * The view is cached on first lookup; onStop does not clear it.
	 */
	private void setTimeText(String newText) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(newText);
	}
	
	/**
	 * The row's item is taken from the adapter, so a missing adapter, item or service leaves only
	 * the local index changed. The PLAY intent carries the index. When the service is not bound,
	 * the same intent is used to bind, and the UI refresh waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// refreshPlaybackUi sets the title only while trackTitleView is null, so clearing it
			// here makes the new track's text show.
			trackTitleView = null;

			if (!playerBound) {
				playerBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}
	
	/**
	 * Acts only while the service plays this playlist. A position of -1 shows "0:00". While
	 * playing, any queued progressUpdater is removed before one is posted in 1000 ms, so only one
	 * update loop runs.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
				int currPos = audioService.getPosition();
				String positionText = currPos != -1 ? TimeFormatter.format(currPos) : "0:00";
				setTimeText(positionText);
				boolean playing = audioService.isPlaying();
				if (playing && timeCurrentView != null) {
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Brings a newly loaded playlist in line with the playlist the service is playing.
	private void applyServiceState(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list is not equal to the current one, the service must be
				// playing the same playlist as newPlaylist or the method returns without attaching
				// it. The service's index is kept if it still points at the service's current
				// item; otherwise the item is searched for in the new list, first as an item and
				// then by uri. For example, if the current track moved from index 3 to 5, indexOf
				// returns 5.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) return;
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem thisTrack = audioService.getCurrentItem();
						if (thisTrack != null) {
							currentIndex = newPlaylist.indexOf(thisTrack);
							if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(thisTrack.uri);
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
				}
				// Copies the service's playback state onto the new playlist before the service
				// adopts it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	
	/**
	 * Background check of each track's cache entry against storage, file existence and the
	 * service's playback state, returning whether any entry changed. The loops stop early once the
	 * task is cancelled, and onPostExecute redraws the list only for an uncancelled run that
	 * changed something.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio52891 activity;

		@Override
		protected final void onCancelled() {}
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean canDownload = NetworkState.isStorageAvailable();
				boolean canStream = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is the item
					// compared against each row.
					AudioItem audioTrackItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameAs(audioTrackItem);
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry is unpinned when storage is unavailable or its
								// file path is empty or gone.
								if (cacheItem.pinned) {
									boolean cacheOk = canDownload && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!cacheOk) {
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheOk = canDownload && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (cacheOk) activity.audioCacheService.setFlag(url, true);
									else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads are started again when online, but only for
								// downloadable items that are not live streams.
								if (canStream && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING ) {
									if (!playingThisPlaylist || !itemIsCurrent){
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playingThisPlaylist && itemIsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the pinned and downloaded file checks run.
					int numTracks = activity.playlist.size();
					for (int trackIndex = 0; trackIndex < numTracks && !isCancelled(); trackIndex++) {
						AudioItem audioItem = activity.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean cacheOk = canDownload && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!cacheOk) {
										activity.audioCacheService.setFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheOk = canDownload && activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (cacheOk) activity.audioCacheService.setFlag(url, true);
									else activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * On connect it stores the service, marks it bound, refreshes the controls and starts the
	 * blink timer if the service is paused on this playlist. An empty service gets this playlist;
	 * a service already on the same playlist has its instance adopted here and in the adapter, so
	 * both share one object.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
				if (isPaused) {
					if (blinkTimer != null) blinkTimer.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist playlist2 = audioService.getPlaylist();
				if (playlist2 == null || playlist2.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(playlist2)) {
					playlist = playlist2;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playlist2);
					}
				}
				// Autoplay requested by the launching intent starts here when binding finishes
				// after the playlist is ready, if the service is stopped or paused on another
				// playlist. The index is consumed so it plays only once.
				if (autoPlayTrack >= 0) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference.
		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			playerBound = false;
		}
	};
	
	/**
	 * On connect, the cache service is stored, marked bound, and told to select "audio_cache.dat"
	 * and to preload "Radio52891_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio52891_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			trackInfoDialogSession = null;
		}
	};
	
	/**
	 * Each tick flips the time text between visible and invisible while playback is paused; the
	 * code that stops it also forces the view visible so it is not left hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Updates the time text every 1000 ms, and the seek bar when one is cached, posting itself
	 * again only while the service is playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;
		
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Clears the task state and then, through the handler, removes the progress dialog and fills
	 * dialog 2. With stream data, a non-empty stream title goes below the item title after a blank
	 * line, for example "Radio X", an empty line, then "Song", followed by status and listener
	 * lines; a non-zero status reads as online.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
		currentTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					trackInfoTitle = audioItem.title;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					String shoutcast = "";
					// Compared by reference with ShoutcastInfo.empty(), the value passed when the
					// fetch was skipped.
					if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String separator = System.getProperty("line.separator");
						if (shoutcastInfo.getStreamTitle().length() > 0) trackInfoTitle = audioItem.title + separator + separator + shoutcastInfo.getStreamTitle();
						shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast += separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
						shoutcast += separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
						shoutcast += separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
						shoutcast += separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * The one metadata task allowed at a time, so cancel paths can reach it.
	 */
	TrackInfoTask currentTask;
	/**
	 * The item whose info is being fetched; it is saved in the instance state so the fetch can be
	 * redone.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The last stream uri that returned error code -1 or -3; volatile so a write from whichever
	 * thread runs the task callback is visible to the main thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * A null uri counts as not new, so such a stream goes straight to empty info.
	 */
	private boolean isNewBadHtml(String currentHtml) {
		return currentHtml != null && !currentHtml.equals(lastBadHtml);
	}
	
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * True when a spinner was asked for before the refresh menu item existed.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh item stays in the options menu; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	protected RecyclerView recyclerView;
	
	/**
	 * LOADED and EXPANDED both replace the shown playlist with the manager's, reset repeat to OFF,
	 * apply the saved shuffle, align it with the service and redraw. LOADED also saves it and
	 * refreshes playback, while EXPANDED hides the spinner. NOT_LOADED starts an expand. An ERROR
	 * status must name a PlaylistStatus constant for valueOf, and only ERROR_EXPANDING changes the
	 * UI.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service with the
				// previous playlist: a service with no playlist or on the old one is handed the
				// new one.
				boolean playlistHasPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newList = Radio52891_PlaylistManager.getCurrentPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServiceState(playlist);
					refreshPlaylistView();
					savePlaylist();
					if (playlistHasPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						boolean isPaused = audioService.getState() == AudioService.PlaybackState.Paused;
						if (isPaused) {
							if (blinkTimer != null) blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistHasPlayer = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist updatedList = Radio52891_PlaylistManager.getCurrentPlaylist();
				if (updatedList != null) {
					playlist = updatedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyServiceState(playlist);
					refreshPlaylistView();
					if (playlistHasPlayer) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app326599.Radio52891.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
    
	/**
	 * Restores the plain refresh icon and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		refreshPending = false;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Every broadcast is ignored unless the service is playing this playlist. A STATE_CHANGED
	 * broadcast must name a PlaybackState constant, since valueOf throws otherwise, and after any
	 * state change the rows are redrawn.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateName);
				switch (playerState) {
					case Preparing:
						// Preparing shows the new text, switches to the pause button and resets
						// progress to zero with the time text steady.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						String existingText = statusText;
						// Stopped clears the title unless it already shows the no_track text; for
						// example, "Song" becomes "", while a null status stays null.
						if (existingText != null && !existingText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused shows the play button and starts blinking the time text.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) blinkTimer.start();
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The seek bar moves only when one is cached; the time text is updated in both
					// branches, defaulting to 0 when the extra is missing.
					int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string; a real text is blanked while
				// the service is stopped, unless the title already shows no_track.
				if (title != null && title.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String existingText = statusText;
						if (existingText != null && !existingText.equals(getString(R.string.no_track))) title = "";
					}
				} else {
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a missing message leaves it unchanged.
				String title = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
				if (title != null) setTrackTitle(title);
			}
		}
	}
	
	/**
	 * Play and pause are shown one at a time, and playing counts only when the service is playing
	 * this playlist, so another playlist's playback shows the play button.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
			if (isPlaying) playButton.setVisibility(View.GONE);
			else playButton.setVisibility(View.VISIBLE);
		}
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
			if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
			else pauseButton.setVisibility(View.GONE);
		}
	}
	
}
