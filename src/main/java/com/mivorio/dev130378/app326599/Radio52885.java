/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * local broadcasts keeping the screen and the service in step. onCreate either builds the playlist
 * from resource arrays or asks the PlaylistManager service to load or expand it, and
 * PlaylistManagerReceiver adopts the result. onStart binds the audio service and registers the
 * receivers, and onStop undoes all of it. The shared state is the playlist field and audioService,
 * and isPlaybackOfPlaylist decides whether service events concern this screen. Track info runs
 * through dialog 3, whose preparation starts a background fetch, then dialog 2; ringtone requests
 * pass the write-settings and storage permission checks before SetRingtoneService is started.
 */
package com.mivorio.dev130378.app326599;

import android.Manifest;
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as the adapter's row-tap and row
 * context-menu callback, so every user action on the list or the controls enters through this
 * class.
 */
public class Radio52885 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; in this class it is consulted only by isParentReachable, with the
	 * "material" argument.
	 */
	private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list on screen. When the service already holds a playlist that isSamePlaylist with this
	 * one, the field is replaced by the service's instance, so both then point at the same object
	 * and share current index and player state.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder in audioConnection and set to null in onDestroy. Nearly every use is
	 * guarded by a null check, because bind results arrive asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Set only by cacheConnection. While it is null, the download, delete and cancel actions in
	 * onContextItemSelected fall back to sending intents to AudioCacheService or do nothing.
	 */
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and cleared in onStop, so a reconciliation pass never outlives the visible
	 * activity.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * True when the track resources need the PlaylistManager to load or expand them. It decides
	 * whether onStop saves the playlist and whether onRestart reloads it, and it survives
	 * recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * Always reset to false in onCreate. When true, track 0 is played the first time both the
	 * playlist and the service are available, and the flag is then cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * The pair remembers which menu action (1 ringtone, 2 notification, 3 alarm) and which
	 * playlist index a ringtone request is for while permission dialogs or the settings screen are
	 * open; -1 means nothing is pending, and every completed or rejected attempt resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeColor = -1 & 0xDFFFFFFF;
	private int toolbarTint = -1 & 0xDFFFFFFF;
	/**
	 * audioBindRequested is set before bindService returns, so a second onStart cannot bind again
	 * before the connection arrives; onStop unbinds when either flag is set and clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private boolean cacheBound;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean configChanging;
	/**
	 * The ringtone, notification and alarm context-menu entries start disabled;
	 * onCreateTrackContextMenu adds an entry only when its flag is set, and onContextItemSelected
	 * checks the flag again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Filled in onCreate from ResourceNames.getAppNameResId and passed to ResourceNames.getName to
	 * build the fallback share text when a track yields no text of its own.
	 */
	int shareIconIndex = -1;

	// track info state
	boolean showingTrackInfo;
	/**
	 * The trackInfo* strings are filled by setTrackInfo, read by onPrepareDialog for dialog 2, and
	 * written to and read back from the saved instance state, so an open info dialog shows the
	 * same text after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The description's scroll offset. It is reset to 0 by showTrackInfo, captured from the scroll
	 * view in onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null while a track-info fetch is pending. It is saved as a parcelable, and onCreate
	 * treats its presence as the info dialog being shown.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch. Cancelling the progress dialog or destroying the activity cancels it
	 * with interruption and clears it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a live stream's uri by isDifferentFromLastBad. When they match,
	 * onPrepareDialog skips the metadata fetch and shows empty stream info. Declared volatile so a
	 * write on one thread is visible to reads on others.
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * Records that the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu applies it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item entirely; it is set whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	// media control views
	private ImageButton playButton;
	/**
	 * These view references are looked up lazily with findViewById. onStop and playTrack null some
	 * of them, so the next use looks them up again.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * The last text passed to setTrackTitle, kept even when the view is missing. It is saved with
	 * the instance state and decides whether the title is blanked when playback stops.
	 */
	private String statusText;
	private PendingTask cacheRef;

	// blinks the current play time while playback is paused
	private boolean timeBlinkVisible = false;
	/**
	 * Each run flips the time view between visible and invisible. It is started when playback of
	 * this playlist is paused, and it is stopped when playback starts, prepares or stops and in
	 * onStop, with the view forced visible each time so it never stays hidden.
	 */
	private BlinkTimer seekBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// Because timeBlinkVisible starts as false, the first tick hides the time and the
				// next tick shows it again.
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// control updaters
	private final Handler handler = new Handler();
	/**
	 * Reads the service position, updates the seek bar if one is cached and the time text, then
	 * reposts itself after 1000 ms only while the service reports playing; once playback stops the
	 * chain ends by itself. syncPlaybackUi starts it and onStop removes it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				int position;
				// With a seek bar the repost is queued on the seek bar; without one it is queued
				// on the time view.
				if (seekBar != null)
				{
					position = audioService.getPosition();
					// A position of -1 is displayed as "0:00" instead of being formatted.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, 1000);
					}
				}
				else
				{
					isTimeDisplayEnabled();
					position = audioService.getPosition();
					if (position != -1)
					{
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// currentTimeView is the field that setCurrentTimeText has just looked up
						// if it was missing.
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	// orientation change detection
	private int lastRotation = -1;

	// auto play support
	private int autoPlayTrack = -1;

	/**
	 * Runs after bindService in onStart or playTrack. It syncs the UI, restarts the blink if this
	 * playlist is paused, reconciles the activity's playlist with the service's, and then consumes
	 * any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service instance is taken from the binder's serviceRef rather than through an
			// IPC interface, so the service runs in this process.
			ServiceBinder sBinder = (ServiceBinder) binder;
			audioService = (AudioService) sBinder.serviceRef.get();
			audioBound = true;

			isTimeDisplayEnabled();
			// The UI is synced before the playlists are reconciled, so the title and buttons
			// already reflect whatever the service is doing.
			syncPlaybackUi();

			if (audioService != null && isPlaybackOfPlaylist())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (seekBlinker != null)
					{
						seekBlinker.start();
					}
				}
			}

			// Three cases: the service holds a non-empty playlist that isSamePlaylist with ours,
			// and we adopt its instance along with its index and state; the service holds nothing
			// or an empty playlist, and it receives ours; or it holds a different non-empty
			// playlist, which is left playing untouched.
			if (playlist != null && audioService != null)
			{
				Playlist playlistToSet = audioService.getPlaylist();
				if (playlistToSet != null && playlistToSet.size() != 0)
				{
					if (playlist.isSamePlaylist(playlistToSet))
					{
						playlist = playlistToSet;
						// The same player type value 3 that every play intent from this class
						// carries in its PLAYER_TYPE extra.
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlistToSet);
						}
					}
				}
				else
				{
					// The service is given our playlist only when it had none or an empty one, so
					// a playlist it is already playing is never replaced here.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();

				// autoPlayTrack takes precedence over autoPlayPending. Unlike refreshList, this
				// path plays without first checking whether the service is stopped or paused, and
				// it clears both flags so the start happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its old reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioBound = false;
		}
	};

	/**
	 * On connect it selects one cache data file and preloads the per-playlist cache file; on
	 * disconnect it drops the service flag and cacheRef.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder sBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) sBinder.serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.preloadFile("Radio52885_cache.dat");
			isCachingEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheRef = null;
			isCachingEnabled();
		}
	};

	/**
	 * Builds the "listening to" share text for a track.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Builds "title (album, artist, year)" with only the non-empty parts, appends a space and
		// the uri when the item has a shareable uri, and wraps the result in
		// R.string.listening_to. Example: title "Song", no album, artist "Band", year "1999" gives
		// "Song (Band, 1999)". A null item, or one without a title or uri, yields "", which
		// callers replace with the app-name fallback.
		AudioItem trackItem = item;
		String nowPlayingText = "";
		if (trackItem != null)
		{
			String track = trackItem.title;
			if (track != null && track.length() > 0)
			{
				String album = trackItem.album;
				String artist = trackItem.artist;
				String year = trackItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or year is
				// present, so a bare title stays as it is.
				if (hasAlbum || hasArtist || hasYear)
				{
					String line = track + " (";
					if (hasAlbum)
					{
						line += album;
						if (hasArtist)
						{
							line += ", " + artist;
						}
						if (hasYear)
						{
							line += ", " + year;
						}
					}
					else if (hasArtist)
					{
						line += artist;
						if (hasYear)
						{
							line += ", " + year;
						}
					}
					else if (hasYear)
					{
						line += year;
					}
					line += ")";
					track = line;
				}

				// track is non-empty here because the title was non-empty, so the space separator
				// is always added before the uri.
				if (trackItem.hasShareableUri())
				{
					if (track.length() > 0)
					{
						track += " ";
					}
					track += trackItem.uri;
				}

				nowPlayingText = track;
			}
			else
			{
				// Without a title the uri alone is used, and the item's shareable-uri flag is not
				// consulted.
				String filename = trackItem.uri;
				if (filename != null && filename.length() > 0)
				{
					nowPlayingText = trackItem.uri;
				}
			}
		}
		// An empty result is returned unwrapped, so callers can test length() to detect that
		// nothing was found.
		nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
		return nowPlayingText;
	}

	/**
	 * Completes a ringtone request once storage permission is held. requestCode 1, 2 or 3 picks
	 * the ringtone, notification or alarm type, and the second argument is the playlist index that
	 * callers pass in. Without the permission it either shows the rationale dialog or asks the
	 * system directly, and the work resumes in onRequestPermissionsResult under the same request
	 * code.
	 */
	private void setRingtoneWithPermission(int requestCode, final int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending field is used rather than the parameter, because the
								// dialog answer may come after another request has replaced it.
								ActivityCompat.requestPermissions(Radio52885.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
				// The return leaves both pending fields set, so the permission result can still
				// find the index and type.
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
		}
		// Reached only with the permission granted; any code other than 1, 2 or 3 does nothing.
		switch (requestCode)
		{
			case 1:
				setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Both fields are cleared whether or not a type matched, so a later permission result
		// cannot replay this request.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the PlaylistManager service to load the saved JSON playlist file, passing maxAge in
	 * milliseconds (callers use 0 or 86400000, which is 24 hours). The outcome arrives later as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.action.LOAD", null, this, Radio52885_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52885_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * @return An event name for Analytics to represent the type of tracks, of the form <trackname>_event.
	 */
	private static String getAnalyticsEventName()
	{
		// Always evaluates to "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * These static switches return constants. Because isCachingEnabled returns false,
	 * onServiceConnected always passes false to setAutoPlay.
	 */
	private static boolean isAlbumArtEnabled()
	{
		return false;
	}

	private static boolean isTimeDisplayEnabled()
	{
		return true;
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode getRepeatModeForLoad()
	{
		// Every loaded or expanded playlist gets OFF, whatever REPEAT_MODE setRepeatMode stored in
		// preferences.
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise it checks
	 * for the file at the path the service resolves for that name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A background pass that brings cache entries in line with the files on disk and with the
	 * service's playback state. Its activity field has no constructor and must be assigned before
	 * execute. The Boolean result, true when any entry changed, lets onPostExecute redraw the
	 * list.
	 */
	final class PlaylistCacheTask extends AsyncTask
	{
		Radio52885 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			// Does nothing unless both the playlist and the cache service exist. With the audio
			// service bound it also updates playing and streaming states; without it, only the
			// file checks run.
			boolean anyItemsChanged = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Despite their names, the first flag holds NetworkState.isStorageAvailable() and
				// gates the file-existence checks, and the second holds NetworkState.isOnline()
				// and gates queued downloads.
				boolean onWiFi = NetworkState.isStorageAvailable();
				boolean onCellularWithAutoDownload = NetworkState.isOnline();
				if (activity.audioService != null)
				{
					// When the service is on another playlist, AudioItem.empty() stands in as the
					// current item, so no row matches it.
					boolean active = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop also ends early when the task is cancelled, which onStop does.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean itemIsCurrent = item.isSameAs(current);
							// Only entries the cache service reports as downloaded are examined.
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// A pinned entry whose file cannot be confirmed loses its flag. An
								// unpinned DOWNLOADED entry gains the flag when its file is
								// confirmed and is reset to NONE otherwise, and that branch counts
								// as a change in both outcomes.
								if (cacheItem.pinned)
								{
									// check whether file exists in system
									if (!(onWiFi && activity.cacheFileExists(cacheItem.filePath)))
									{
										activity.cacheService.setFlag(url, false);
										anyItemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// check whether file exists
									if (onWiFi && activity.cacheFileExists(cacheItem.filePath))
									{
										// The flag is set here without anyItemsChanged being
										// touched, because the shared line after the if/else marks
										// the change.
										activity.cacheService.setFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									anyItemsChanged = true;
								}

								// The state is read from the same cacheItem object that was
								// fetched before the updates above.
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued download starts only when online, and only for
								// downloadable items that are not live streams.
								if (onCellularWithAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// check whether current track is not still current
									if (!active || !itemIsCurrent)
									{
										// A row left in PLAYING or STREAMING after the service
										// moved to another track or playlist is marked STOPPED.
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										anyItemsChanged = true;
									}
								}
							}

							// check current track to see if status should change
							if (active && itemIsCurrent)
							{
								// The current row takes the service's live state: STREAMING or
								// PLAYING while playing, PAUSED while paused, and no change while
								// stopped.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									anyItemsChanged = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									anyItemsChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the pinned and DOWNLOADED file checks from
					// the first loop run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.pinned)
								{
									// check whether file exists in system
									if (!(onWiFi && activity.cacheFileExists(cacheItem.filePath)))
									{
										activity.cacheService.setFlag(url, false);
										anyItemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// check whether file exists
									if (onWiFi && activity.cacheFileExists(cacheItem.filePath))
									{
										activity.cacheService.setFlag(url, true);
									}
									else
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									anyItemsChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}
			// The flag is boxed because the raw AsyncTask signature returns Object.
			return new Boolean(anyItemsChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task or a pass without changes leaves the list as it is.
			Boolean anyItemsChanged = (Boolean) result;
			if (!isCancelled() && anyItemsChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows track information in the dialog.
	 *
	 * @param trackInfoItem  The item of which to show the metadata.
	 * @param shoutcastInfo The stream information, if the item is a streaming item.
	 */
	void showTrackInfo(final AudioItem trackInfoItem, final ShoutcastInfo shoutcastInfo)
	{
		// Clearing the task and pending item first lets a cancel of the progress dialog, or a new
		// request, start cleanly.
		trackInfoTask = null;
		this.trackInfoItem = null;

		// display dialog
		if (handler != null)
		{
			// The dialog work is posted to the handler created with the activity, so it runs on
			// that thread's looper whichever thread calls this method.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog (3) is removed rather than dismissed, so the next
					// request rebuilds it with a fresh cancel listener.
					removeDialog(3);
					setTrackInfo(trackInfoItem, shoutcastInfo);
					// Each new result starts the description scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(trackInfoItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
	{
		// Fills the fields that onPrepareDialog reads for dialog 2. Artist, album and year are
		// always set to "", so those sections are hidden after this call.
		String shoutcast;
		// The check against ShoutcastInfo.empty() compares references, so only that exact shared
		// instance counts as "no stream info".
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// With a stream title the dialog title becomes the item title, two line separators,
			// then the stream title; for example "Station" and "Song" give "Station", a blank
			// line, then "Song". Without one it is the item title alone.
			trackInfoTitle = shoutcastInfo.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getStreamTitle() : item.title;
			// Five lines, in this order: online or offline status (online when status is
			// non-zero), current and unique listeners, peak, max, and bitrate.
			shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void setPlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service while carrying over the service's current track.
		// Nothing happens when either the service or the argument is null.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// The static Playlist.prepare() runs before the comparisons below.
				Playlist.prepare();
				// The comparison is with the playlist field, which both callers have already set
				// to newPlaylist.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// If the service is on a different playlist, the method returns without
					// replacing it, so playback elsewhere is not interrupted.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when its playlist entry at that index is still
					// the service's current item. Otherwise the current item is looked up in
					// newPlaylist, first as the same item and then by uri. Example: if the service
					// plays uri X at index 4 and X sits at index 2 of the new list, index becomes
					// 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1, or one out of range for the new list, leaves newPlaylist's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's state is copied even when the contents are equal, so the rows show
				// the real playback state.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service held no playlist at all, which simply installs the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		// The same mode is applied to the local and the service playlists, which may be separate
		// objects, and stored under PLAYLIST_MODE where getPlaylistMode reads it back.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null)
		{
			audioPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so a following getPlaylistMode already sees the new
				// value.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// Updates the service and the local playlist and persists REPEAT_MODE. A null or empty
		// toastMessage, as the options menu passes, suppresses the toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the `which` argument; the
		// cancel listener covers back presses and touches outside, so every way out of the dialog
		// clears or continues the pending request.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause is shown instead of play only when playing is true and the service is on this
		// playlist. Example: playing=true while the service plays another playlist still shows
		// play.
		boolean changed = playing && isPlaybackOfPlaylist();
		// get button references if necessary
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (changed)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (changed)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private boolean isDifferentFromLastBad(String html)
	{
		// False for null, true for any uri that differs from the last stored value, including when
		// none is stored.
		return html != null && !html.equals(lastBadHtml);
	}

	public class PlaylistManagerReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Playlist currentPlaylist;
			Playlist playlistToLoad;
			// Handles the PlaylistManager results. LOADED and EXPANDED both adopt
			// PlaylistManager.getCurrentPlaylist() with repeat OFF and the stored shuffle mode;
			// only LOADED saves it back and syncs the playback UI, and only EXPANDED stops the
			// refresh spinner. NOT_LOADED triggers an expand.
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// see if currently-playing playlist is also now loaded
				boolean executeInitialCache = false;
				// The check is made against the old playlist, before the field is replaced. It is
				// true only when the service exists and holds no playlist or this one, so the
				// later audioService use is guarded.
				if (audioService != null)
				{
					currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
					{
						executeInitialCache = true;
					}
				}

				// Repeat and shuffle are read before the playlist is swapped, so getPlaylistMode
				// can still fall back to the old playlist's mode.
				Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				playlistToLoad = Radio52885_PlaylistManager.getCurrentPlaylist();
				if (playlistToLoad != null)
				{
					// A null result from the manager leaves the current playlist and list
					// untouched.
					playlist = playlistToLoad;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// setPlaylist may keep the service on another playlist; refreshList then
					// rebinds the adapter and runs any pending auto-play.
					setPlaylist(playlist);
					refreshList();
					// The loaded playlist is written back through the manager with a SAVE request.
					savePlaylist();
					// When the service held no playlist or the old one, it is pointed at the new
					// instance directly, whatever setPlaylist decided.
					if (executeInitialCache)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isAlbumArtEnabled();
					isTimeDisplayEnabled();
					syncPlaybackUi();
					if (audioService != null && isPlaybackOfPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (seekBlinker != null)
						{
							seekBlinker.start();
						}
					}
					isCachingEnabled();
				}
			}
			else if ("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A missing or too-old saved file is rebuilt from the resource arrays, and
				// PLAYLIST_EXPANDED arrives afterwards.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// see if currently-playing playlist is also now loaded
				boolean executeInitialCache = false;
				// Same steps as the loaded case, minus the save, because expandPlaylist asks the
				// manager to save after expanding.
				if (audioService != null)
				{
					currentPlaylist = audioService.getPlaylist();
					if (currentPlaylist == null || currentPlaylist.isSamePlaylist(playlist))
					{
						executeInitialCache = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				playlistToLoad = Radio52885_PlaylistManager.getCurrentPlaylist();
				if (playlistToLoad != null)
				{
					playlist = playlistToLoad;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setPlaylist(playlist);
					refreshList();
					if (executeInitialCache)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// check error
				String status = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// The STATUS extra must be a PlaylistStatus name, since valueOf throws
					// IllegalArgumentException for any other string. Only ERROR_EXPANDING changes
					// the UI, by stopping the spinner.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void setRingtone(int item, int ringtoneType)
	{
		// Needs mounted external storage, a playlist, a valid index, a non-live item and, for the
		// phone ringtone only, telephony. Each missing condition shows its own long toast instead
		// of starting the service.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem audioItem;
			if (playlist != null)
			{
				if (playlist.isValidIndex(item))
				{
					audioItem = playlist.getItem(item);
				}
				else
				{
					audioItem = null;
				}
				if (audioItem != null)
				{
					if (!audioItem.type.isLiveStream())
					{
						// Notification and alarm sounds can be set on devices without a phone
						// radio; only TYPE_RINGTONE needs one.
						if (isTelephonyAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							// The item, the playlist folder and the RingtoneManager type go to
							// SetRingtoneService, which reports back through the RINGTONE_SET and
							// ERROR broadcasts.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored. One Toast object is created lazily and reused, so
		// each call replaces its text rather than building a new toast.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily because onStop clears some references and the control
		// layout is inflated at runtime from a stub.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void playTrack(int item)
	{
		// Starts a track by index. The local current index is set even if the service is missing,
		// but the service is told to play only when both the adapter item and the service exist.
		if (playlist != null)
		{
			playlist.setCurrentIndex(item);
		}
		// The item is read from the adapter rather than the playlist, so the index must match the
		// adapter's rows.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(item) : null;
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Auto-play is turned off for a track the user picked explicitly.
				audioService.setAutoPlay(false);

				// The play action name and service class both come from the bound service, and
				// TRACK_INDEX selects the row to play.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", item);
				startService(playIntent);

				// Clearing the title view makes the next syncPlaybackUi look it up again and write
				// the service's now-playing text.
				trackTitleView = null;
				// If not yet bound, binding with the play intent leads to onServiceConnected,
				// which syncs the UI; otherwise the sync happens now.
				if (!audioBound)
				{
					audioBindRequested = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					syncPlaybackUi();
				}
			}
		}
	}

	private boolean isTelephonyAvailable()
	{
		// True also when no TelephonyManager is available; only an explicit PHONE_TYPE_NONE counts
		// as no telephony.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void updateRefreshMenu()
	{
		// If the menu does not exist yet, the flag defers the spinner to onCreateOptionsMenu;
		// otherwise the refresh item's action view becomes an indeterminate progress bar.
		startProgressWhenReady = refreshMenuItem == null;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
		}
	}

	private void stopRefreshProgress()
	{
		// Clearing the action view restores the normal refresh icon, and the deferred flag is
		// dropped so a later menu rebuild does not restart the spinner.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void syncPlaybackUi()
	{
		// Does nothing unless the service is bound and playing this playlist. It writes the title,
		// the time, the progress updater and the play/pause buttons from the service state.
		if (audioService != null)
		{
			if (isPlaybackOfPlaylist())
			{
				// title view
				if (audioService.hasCurrentTrack())
				{
					// The title is written only when the view reference was cleared (after onStop
					// or playTrack), so broadcast-driven titles are not overwritten on every sync.
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					// A position of -1 is shown as "0:00", as in progressUpdater.
					setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
					if (audioService.isPlaying())
					{
						if (currentTimeView != null)
						{
							// Removing pending runs first keeps a single updater chain on the time
							// view before a new one starts 1000 ms later.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
				else
				{
					setCurrentTimeText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is recorded even when the view cannot be found, so saved state and the stop
		// handling still see the latest title.
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private String getRingtoneTypeName(int ringtoneType)
	{
		int messageId = 0;
		// Maps the three RingtoneManager types to their display strings; any other value throws
		// IllegalArgumentException, so callers must pass one of the three.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageId);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio52885_PlaylistManager.class);
		// A playlist description is built with the fixed path, automatic expansion, the stored
		// shuffle mode, repeat OFF and this class as owner, and it is handed to the manager
		// through its static current-playlist slot before the intent is sent.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio52885/radio_playlist_326599_130378_52885";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio52885_PlaylistManager.setCurrentPlaylist(builder.build());
		// The track files, titles, descriptions and types are passed as resource array ids, and
		// SAVE_AFTER_EXPANDING asks the manager to write the JSON file once it is done.
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52885_track_files);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52885_track_titles);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52885_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52885_track_types);
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52885_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner starts here and is stopped by the PLAYLIST_EXPANDED or ERROR_EXPANDING
		// broadcast, or by onStop.
		updateRefreshMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for the RINGTONE_SET and ERROR actions; neither branch changes
			// the UI.
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				if ("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action))
				{
				}
			}
		}
	}

	private void refreshList()
	{
		// Called before onCreate has finished setting up the recycler, it does nothing.
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as its click and context-menu
		// listener; later calls only swap the playlist, which keeps the adapter instance.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52885));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// restore the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The row index written by savePlaybackState in onPause or before a refresh; 0 when
			// nothing is stored.
			int firstVisible = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(firstVisible);
			}
		}

		// auto play?
		if (playlist != null && audioService != null)
		{
			// Auto-play here starts only if the service is stopped, or paused on a different
			// playlist. Example: paused on this playlist means nothing plays, yet the request is
			// still cleared so it does not fire later.
			if (autoPlayTrack >= 0)
			{
				boolean isForCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isForCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isForCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isForCurrentPlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holds the shuffle and repeat modes, separate from
		// getPreferences, which holds the list position and player state.
		return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// A stored value must be a ShuffleMode name, since valueOf throws for anything else.
		String stored = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
		// With nothing stored, the fallback order is the local playlist's mode, then the service's
		// mode, then SEQUENTIAL.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// When no row is fully visible the position is -1, which is saved as 0 so refreshList
			// scrolls to the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// The player state name and current index are stored only when a playlist
						// exists; the list index is stored in either case.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}

	private boolean isPlaybackOfPlaylist()
	{
		// Central gate for service-driven UI: true only when both the service and the playlist
		// exist and the service's playlist isSamePlaylist with ours.
		if (audioService != null && playlist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(audioPlaylist))
			{
				return true;
			}
		}
		return false;
	}

	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Receives the audio service's local broadcasts and ignores all of them while the
			// service is on another playlist, so another screen's playback never changes these
			// controls.
			String action = intent.getAction();
			// Checked before the action is read, so even ERROR and title broadcasts are dropped
			// for other playlists.
			if (!isPlaybackOfPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name for valueOf to succeed.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState)
				{
					case Playing:
						isAlbumArtEnabled();
						isTimeDisplayEnabled();
						syncPlaybackUi();
						updatePlayButtons(true);
						if (seekBlinker != null && currentTimeView != null)
						{
							seekBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// While preparing, pause is already shown and the time is reset to 0:00, so
					// the previous track's position does not linger.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (seekBlinker != null && currentTimeView != null)
						{
							seekBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Pause leaves the time in place and starts blinking it.
					case Paused:
						updatePlayButtons(false);
						if (seekBlinker != null)
						{
							seekBlinker.start();
						}
						break;
					// The seek bar is looked up here because the other handlers only use a cached
					// one.
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						if (seekBlinker != null && currentTimeView != null)
						{
							seekBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked unless it already reads the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the rows can show the new
				// playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The SEEK_POSITION extra defaults to 0 when it is missing.
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					isTimeDisplayEnabled();
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no_track string. A real text is replaced by
				// "" while the service is stopped and the title does not read no_track; for
				// example "Song" arriving while stopped with title "Other" blanks the title.
				if (nowPlayingText != null && nowPlayingText.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				else
				{
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action))
			{
				// Errors reuse the title line; a null message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void savePlaylist()
	{
		// The manager writes the playlist to the JSON file that loadPlaylist reads; PLAYLIST_SAVED
		// is received but changes nothing on screen.
		Intent expandIntent = new Intent("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.action.SAVE", null, this, Radio52885_PlaylistManager.class);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52885_playlist.json");
		// The playlist goes through the manager's static slot rather than the intent, so it must
		// be set before startService.
		Radio52885_PlaylistManager.setCurrentPlaylist(playlist);
		startService(expandIntent);
	}

	private void requestWriteSettingsPermission(int requestCode, final int ringtoneType)
	{
		// Stores the pending request, then offers the system write-settings screen. Its result
		// returns to onActivityResult under request code 50, which resumes through
		// setRingtoneWithPermission.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						// The package URI opens the settings entry for this app directly.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// From API 23 the write-settings permission is granted per app by the user; on earlier
		// versions the check is skipped and treated as granted.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as -1 for a row with no position, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id the row position, which
		// onContextItemSelected decodes. Invalid positions get no menu entries at all.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem currentItem = playlist.getItem(position);
			if (currentItem != null)
			{
				menu.setHeaderTitle(currentItem.title);
				// The track-info entry is added only when the row has an item; otherwise only the
				// generic title is set.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, matching the check in setRingtone.
			if (ringtoneMenuEnabled && isTelephonyAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio52885_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared theme helper with the "material" key.
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only code 50, from the write-settings screen, is handled here. If writing is now allowed
		// and a request is pending it resumes; otherwise the request is dropped. Every result
		// still reaches the base class.
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					{
						// setRingtoneWithPermission goes on to the storage-permission step with
						// the remembered index and type.
						setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			// Play always hands the service this playlist; prev and next go through the service
			// only while it plays this playlist, and otherwise just move the local cursor and
			// redraw the list without playing.
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index of the local playlist is sent, or 0 when there is no
					// playlist.
					playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					// Pause
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaybackOfPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					// Without service playback the cursor moves in the local playlist only, which
					// the adapter shows on redraw.
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaybackOfPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle is based on the stored mode (via getPlaylistMode), not on the
				// playlist field directly.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist
				// or mode counts as OFF.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent sendIntent;
		String message;
		AudioItem currentItem;
		// The item id is the playlist position and the group id selects the action. An id of -1
		// and unknown groups go to the base class, and every handled group returns true.
		int selectedItem = item.getItemId();
		if (selectedItem != -1)
		{
			switch (item.getGroupId())
			{
				case 6:
					// track info
					if (playlist != null)
					{
						currentItem = playlist.getItem(selectedItem);
						if (currentItem != null)
						{
							boolean streaming = currentItem.type.isLiveStream();

							// Only the item is stored here; showing dialog 3 triggers
							// onPrepareDialog, which starts the fetch.
							this.trackInfoItem = currentItem;
							showDialog(3);
						}
					}
					break;
				case 1:
					if (ringtoneMenuEnabled)
					{
						// If system settings are not writable, the write-settings permission is
						// asked for first and the storage check follows in onActivityResult.
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, selectedItem);
						}
						else
						{
							requestWriteSettingsPermission(1, selectedItem);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, selectedItem);
						}
						else
						{
							requestWriteSettingsPermission(2, selectedItem);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, selectedItem);
						}
						else
						{
							requestWriteSettingsPermission(3, selectedItem);
						}
					}
					break;
				case 4:
					// share
					if (shareMenuEnabled)
					{
						sendIntent = null;
						if (playlist != null)
						{
							currentItem = playlist.getItem(selectedItem);
							if (currentItem != null)
							{
								// An item without title or uri yields "", so the share falls back
								// to the app-name text.
								message = buildNowPlayingText(currentItem);
								if (message.length() != 0)
								{
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, message);
								}
								else
								{
									message = getString(R.string.listening_to, ResourceNames.getName(this, shareIconIndex));
									sendIntent = new Intent(Intent.ACTION_SEND);
									sendIntent.setType("text/plain");
									sendIntent.putExtra(Intent.EXTRA_TEXT, message);
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null)
						{
							startActivity(sendIntent);
						}
					}
					break;
				case 11:
					// download, then play
					if (playlist != null)
					{
						currentItem = playlist.getItem(selectedItem);
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// PendingIntents for different tracks stay distinct instead of
							// matching and replacing each other.
							int requestCode = IdGenerator.next();
							Playlist holdPlaylist = playlist;
							String itemTitle = currentItem.title;
							Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", selectedItem);
							playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
							if (holdPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", holdPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX", Radio52885_PlaylistManager.getActionPrefix());
							if (itemTitle != null && !itemTitle.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", itemTitle);
							}
							// A nested PendingIntent that reloads the saved playlist JSON travels
							// with the play intent, so playback can recover the playlist after the
							// download.
							Intent loadIntent = Radio52885_PlaylistManager.createLoadIntent(this, "Radio52885_playlist.json");
							playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingIntent != null)
							{
								// The bound cache service receives the play PendingIntent
								// directly; otherwise a DOWNLOAD intent with AUTOPLAY true carries
								// it to AudioCacheService.
								if (cacheService != null)
								{
									cacheService.download(currentItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", currentItem.uri);
									cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				case 12:
					// download
					if (playlist != null)
					{
						currentItem = playlist.getItem(selectedItem);
						// Plain download: the same downloadable, non-live check as above, with
						// AUTOPLAY false on the intent fallback.
						if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.downloadFile(currentItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", currentItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 13:
					// cancel download
					if (playlist != null && cacheService != null)
					{
						// Cancelling needs the bound cache service; there is no intent fallback
						// for this action.
						currentItem = playlist.getItem(selectedItem);
						if (currentItem != null)
						{
							cacheService.cancelDownload(currentItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					// play
					playTrack(selectedItem);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// pause
					if (audioService != null && playlist != null)
					{
						// Pause and stop apply only when the row is the service's current track on
						// this playlist, so they cannot affect other playback.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							sendIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(sendIntent);
						}
					}
					break;
				case 17:
					// stop
					if (audioService != null && playlist != null)
					{
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							sendIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(sendIntent);
						}
					}
					break;
				case 18:
					// reset the playback position
					if (audioService != null && playlist != null)
					{
						boolean doSync = false;
						// For the current track the service position and the cached progress are
						// both reset; for any other row only the cached progress is reset, which
						// needs the cache service.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedItem))
						{
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (cacheService != null)
							{
								cacheService.setProgress2(playlist.getItemUri(selectedItem), 0);
							}
							doSync = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getItemUri(selectedItem), 0);
							doSync = true;
						}
						// The list is redrawn only if some reset actually happened.
						if (doSync)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// delete the cached file
					if (playlist != null)
					{
						currentItem = playlist.getItem(selectedItem);
						if (currentItem != null)
						{
							if (cacheService != null)
							{
								// Deletes through the bound service, or through a DELETE intent
								// carrying the uri when not bound.
								cacheService.deleteCachedFile(currentItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", currentItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				default:
					// Unknown groups are left to the base class rather than consumed.
					return super.onContextItemSelected(item);
			}
			return true;
		}
		// An item id of -1 means no row position, so the event goes to the base class.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The broadcast manager must exist before onStart registers the receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio52885_activity_title);

		// The stub is replaced by the radio_controls layout before the play, pause and stop
		// buttons are looked up, because those views come from that layout.
		ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlStub != null)
		{
			musicControlStub.setLayoutResource(R.layout.radio_controls);
			// With -1, which is View.NO_ID, the inflated view keeps the id set in its own layout.
			musicControlStub.setInflatedId(-1);
			View inflated = musicControlStub.inflate();
			if (inflated == null)
			{
				musicControlStub.setVisibility(View.GONE);
			}
		}

		// get button references
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The recycler and layout manager are set up before refreshList runs below, since
		// refreshList returns early without a recycler and uses the manager to restore the scroll
		// position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Row changes do not resize the RecyclerView, so it can skip relayout of its own bounds.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (shareIconIndex == -1)
		{
			// Read once per instance, while the field still holds -1.
			shareIconIndex = ResourceNames.getAppNameResId(this);
		}

		boolean showingTrackInfoInitial = false;
		// Restores the track-info fields, title and menu flags written by onSaveInstanceState,
		// using the same keys.
		if (savedInstanceState != null)
		{
			showingTrackInfoInitial = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingTrackInfoInitial;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A pending fetch that was interrupted counts as showing track info, which later
			// selects a maxAge of 0 for the load.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				showingTrackInfoInitial = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The restored title is written to the view at once, before the service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent pendingIntent = getIntent();
		// The AutoPlayTrack extra is honoured only on a fresh start, so recreating the activity
		// does not replay the track.
		if (pendingIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = pendingIntent.getIntExtra("AutoPlayTrack", -1);
			pendingIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play at creation comes from AutoPlayTrack alone.
		autoPlayPending = false;

		// When the manager is already loading or expanding, its broadcast will deliver the
		// playlist, so only the flags and the spinner are restored.
		if (!Radio52885_PlaylistManager.isLoadingOrExpanding(this))
		{
			// are we expandable?
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio52885_track_types, R.array.Radio52885_track_files);
			// Expandable playlists are loaded from the saved JSON file; otherwise the playlist is
			// built synchronously from the resource arrays and shown right away.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// load the playlist
				long maxAge = (showingTrackInfo || showingTrackInfoInitial) ? 0 : 86400000L;
				// maxAge is 0 when track info is shown or being restored and 24 hours (86400000
				// ms) otherwise.
				loadPlaylist(maxAge);
			}
			else
			{
				// create a Playlist from the preset items
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same path and settings as expandPlaylist, but built directly from the resource
				// arrays.
				builder.path = "Radio52885/radio_playlist_326599_130378_52885";
				Playlist.PlaylistExpander pe = builder.fromResources(this, R.array.Radio52885_track_files, R.array.Radio52885_track_titles, R.array.Radio52885_track_descriptions, R.array.Radio52885_track_types);
				pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pe.shuffleMode = getPlaylistMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.ownerClassName = getClass().getName();
				// The shuffle mode comes from preferences or SEQUENTIAL, because the playlist
				// field is still null at this point.
				playlist = pe.build();

				refreshList();
			}
		}
		else
		{
			// After recreation these flags already came from the saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio52885_track_types, R.array.Radio52885_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restores the spinner for an expansion still running.
			if (Radio52885_PlaylistManager.isExpanding(this))
			{
				updateRefreshMenu();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The display rotation is recorded at creation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme derive its colours from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info and dialog 3 is the "getting info" progress dialog.
		// onPrepareDialog fills the first and starts the fetch for the second.
		switch (id)
		{
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			case 3:
				// An indeterminate dialog, because the fetch reports no progress.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling stops the fetch and removes the dialog, so the next request
						// creates a new one; without a task the cancel only closes it.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is always shown as an action with its icon; when sharing is disabled it
		// is removed.
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists, and any spinner requested before
		// the menu existed is applied now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				updateRefreshMenu();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The menu is passed on to the base class's three-argument overload with false.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The info fetch is cancelled with interruption; the audio service was already unbound in
		// onStop, so only the reference is dropped here.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * doSync true means the item was fully handled here; otherwise the base class gets a chance
	 * and its answer is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean doSync;
		// Shuffle items, repeat items without a playlist and unknown ids set doSync to false, so
		// they also reach the base class.
		doSync = true;
		switch (item.getItemId())
		{
			case R.id.share:
				String shareText = "";
				// First choice is the service's now-playing text plus a shareable uri, even when
				// the service is playing another playlist; the no_track text is never shared.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (currentItem.hasShareableUri())
						{
							if (shareText.length() > 0)
							{
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Without a service track, the local current row is described with
					// buildNowPlayingText.
					AudioItem currentItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(currentItem);
				}
				// Any empty result falls back to the app-name text, so the share intent always
				// carries something.
				if (shareText.length() == 0)
				{
					String message = getString(R.string.listening_to, ResourceNames.getName(this, shareIconIndex));
					shareText = message;
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_on:
				// A null message suppresses the toast for menu-driven changes.
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				doSync = false;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				doSync = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					doSync = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					doSync = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					doSync = false;
				}
				break;
			case R.id.goto_current_track:
				// This item only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList restores it when
				// PLAYLIST_EXPANDED arrives.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			default:
				doSync = false;
				break;
		}
		if (!doSync)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stores the list position and player state each time the activity leaves the foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Each section (artist, album, year, stream info, description) shows its heading,
				// divider and text only when its value is non-empty; otherwise all three are GONE.
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						// set the title
						TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (titleText != null)
						{
							// A null or empty title shows the track_has_no_title string instead.
							String title = trackInfoTitle;
							if (title == null || title.length() == 0)
							{
								title = getString(R.string.track_has_no_title);
							}
							titleText.setText(title);
						}

						// set the artist
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistText != null)
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeading != null)
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null)
							{
								artistLine.setVisibility(View.GONE);
							}
							if (artistText != null)
							{
								artistText.setVisibility(View.GONE);
							}
						}

						// set the album
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumText != null)
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeading != null)
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null)
							{
								albumLine.setVisibility(View.GONE);
							}
							if (albumText != null)
							{
								albumText.setVisibility(View.GONE);
							}
						}

						// set the year
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearText != null)
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeading != null)
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null)
							{
								yearLine.setVisibility(View.GONE);
							}
							if (yearText != null)
							{
								yearText.setVisibility(View.GONE);
							}
						}

						// set the Shoutcast information
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeading != null)
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null)
							{
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastText != null)
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}

						// set the description
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null)
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// The scroll offset is applied only when a description exists,
								// since only then is there content to scroll.
								final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (sv != null)
								{
									// Posted so the scroll happens after the dialog lays out;
									// earlier, the content has no height to scroll into.
									sv.post(new Runnable()
									{
										@Override
										public void run()
										{
											sv.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (descriptionHeading != null)
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null)
							{
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionText != null)
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;

			case 3:
				// Starts the fetch matching the item type; each task reports through a callback
				// that ends in showTrackInfo.
				AudioItem currentItem = trackInfoItem;
				if (currentItem != null)
				{
					// Live streams go to MetadataTask, unless the uri equals lastBadHtml, in which
					// case empty stream info is shown at once.
					if (currentItem.type.isLiveStream())
					{
						if (isDifferentFromLastBad(currentItem.uri))
						{
							trackInfoItem = currentItem;
							MetadataCallback metadataCallback = new MetadataCallback(this, currentItem);
							MetadataTask mdTask = new MetadataTask(metadataCallback);
							trackInfoTask = mdTask;
							mdTask.execute(new String[]{currentItem.uri});
						}
						else
						{
							// Shows the dialog with empty stream info, without a fetch.
							showTrackInfo(currentItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						trackInfoItem = currentItem;
						InfoCallback trackInfoCallback = new InfoCallback(this, currentItem);
						// Assets are opened as file descriptors; other items have their uri read
						// by StreamInfoTask.
						if (currentItem.isAsset())
						{
							AssetInfoTask aTask = new AssetInfoTask(trackInfoCallback);
							trackInfoTask = aTask;
							try
							{
								// Relative to the playlist folder when one is set; for example
								// folder "audio" and uri "a.mp3" open "audio/a.mp3".
								String fileName = currentItem.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder))
								{
									fileName = audioFolder + "/" + fileName;
								}
								// openFd throws IOException for a missing asset, which the catch
								// below handles.
								AssetFileDescriptor afd = getAssets().openFd(fileName);
								aTask.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();

								// On failure the pending state is cleared before the failure
								// runnable is posted, so the dialog does not wait on a dead task.
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new AssetFailureRunnable(this, currentItem));
								}
							}
						}
						else
						{
							// The task is stored before execute so a cancel can reach it.
							StreamInfoTask sTask = new StreamInfoTask(trackInfoCallback);
							trackInfoTask = sTask;
							sTask.execute(new String[]{currentItem.uri});
						}
					}
				}
				else
				{
					// With no pending item, a NoTrackRunnable is posted to the handler.
					if (handler != null)
					{
						handler.post(new NoTrackRunnable(this));
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 match the ringtone, notification and alarm requests; a denied
		// permission silently drops the request. The pending index is the one stored before the
		// request.
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared after every result, including codes handed to the base class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists: an EXPANDED status triggers another expansion, SAVED reloads
		// with a 24-hour maximum age, and any other status changes nothing.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio52885_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// A pending fetch is saved so onCreate can treat the info dialog as active.
		if (trackInfoItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is not written and onCreate's default of 0 applies.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scroll = trackInfoView.findViewById(R.id.scrollview);
				if (scroll != null)
				{
					trackInfoScrollY = scroll.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// Keys here must match the ones onCreate reads.
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type preference is reread on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action and player type 3 once per start; a bind already requested
		// by playTrack is not repeated.
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each of the three receivers is created and registered at most once, and onStop
		// unregisters and clears it, so start and stop pair up.
		if (audioServiceReceiver == null)
		{
			// register for broadcasts from the audio service
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			// register for broadcasts from the Set Ringtone service
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			// register for broadcasts from the Playlist Manager service
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app326599.Radio52885.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Does nothing if the service is not bound yet; onServiceConnected runs the sync when the
		// bind completes.
		syncPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio52885_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		// Stops a reconciliation pass still running in the background.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding here pairs with onStart's bind, and both flags are reset so the next onStart
		// binds again.
		if (audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// Unregistered so no broadcast reaches the stopped activity.
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the progress chain on the time view and leaves the time visible, so it does not
		// restart hidden.
		if (currentTimeView != null)
		{
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBlinker != null && currentTimeView != null)
		{
			seekBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// The references are cleared so they are looked up again, and the title rewritten, after
		// the next start.
		trackTitleView = null;
		seekBar = null;
		// A spinner still running is dropped, together with any deferred request for one.
		stopRefreshProgress();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The body swatch colour last applied to the control bar.
	 */
	private int controlsColor;

	@Override
	protected void onToolbarSwatchReady(int bodySwatchColor, int toolbarSwatchColor)
	{
		// -1 means no body colour, which leaves the control background as it was.
		if (bodySwatchColor != -1)
		{
			controlsColor = bodySwatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null)
			{
				controlLayout.setBackgroundColor(controlsColor);
			}
		}
		// The toolbar colour is applied even when the body colour is missing.
		applyToolbarTheme(toolbarSwatchColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void applyToolbarTheme(int toolbarSwatchColor)
	{
		// A colour of -1 asks for the toolbar theme's text colour. If the theme attribute does not
		// resolve, themeColor keeps its previous value.
		if (toolbarSwatchColor == -1)
		{
			// just get the current one
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
				themeColor = toolbarSwatchColor;
			}
		}
		else
		{
			themeColor = toolbarSwatchColor;
		}
		// The tint defaults to themeColor and is replaced by the theme's accent colour when the
		// theme resolves.
		toolbarTint = themeColor;

		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
		}

		// The play, pause and stop icons are tinted with SRC_IN so their shapes take themeColor,
		// and the title and time text use the same colour.
		ImageView v = (ImageView) findViewById(R.id.play);
		if (v != null)
		{
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView) findViewById(R.id.pause);
		if (v != null)
		{
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(themeColor);
		}
		v = (ImageView) findViewById(R.id.stop);
		if (v != null)
		{
			v.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

}
