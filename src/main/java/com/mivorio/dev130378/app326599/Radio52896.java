/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, offers play, pause and stop
 * controls, and binds to AudioService so it can start playback and follow it. The playlist comes
 * from one of two places. When the resource arrays describe an expandable playlist, it is loaded,
 * expanded and saved as a JSON file through Radio52896_PlaylistManager, and the results come back
 * as local broadcasts to PlaylistManagerReceiver, which installs the playlist, syncs it with the
 * service and refreshes the adapter. Otherwise onCreate builds the playlist directly from those
 * arrays. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters in turn. The playlist and audioService fields are shared by nearly every method and
 * are null-checked throughout, because the service connects asynchronously and the playlist may
 * arrive later.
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

public class Radio52896 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean radioEnabled = true;

	/**
	 * Shared theme helper, used here only by isParentReachable.
	 */
	private static MivorioActivity.ThemeHelper activityHelper = new MivorioActivity.ThemeHelper();

	/**
	 * Last swatch colour given to onToolbarSwatchReady; it is also applied as the background of
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept apart from the view so it survives recreation under
	 * "StatusText" and so the Stopped handling can tell whether a message other than no_track is
	 * being shown.
	 */
	private String statusText;
	/**
	 * Bound playback service. It is set in playbackConnection.onServiceConnected and is null
	 * before binding and after onDestroy, so callers check it before use.
	 */
	private AudioService audioService;
	/**
	 * Receivers created and registered in onStart and unregistered and set back to null in onStop;
	 * a null field means that receiver is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Obtained in onCreate; all three receivers are registered through it, so they receive only
	 * in-process local broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheServiceBound;
	/**
	 * Set by cacheConnection. When it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Background cache reconciliation task; onStop cancels it and clears this field.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
	 * and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog. It is reset to 0 for new info and reapplied
	 * by a posted scrollTo once the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * Title text for the track info dialog. It and the album, artist, year, Shoutcast and
	 * description fields below are filled by showTrackInfo or the TrackInfoCallback and round-trip
	 * through the instance state bundle, so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is non-null while the getting-metadata dialog is
	 * pending, saved as "GettingTrackInfo", and on restore forces an immediate playlist load.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata lookup failed with code -1 or -3. volatile, so a
	 * write from another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * String resource id from ResourceNames.getAppNameResId, -1 until onCreate sets it; its name
	 * is the fallback share text.
	 */
	int defaultIconRes = -1;
	/**
	 * Permission request in flight (1, 2 or 3), or -1 when none is pending; it lets the flow
	 * resume after the write-settings screen returns.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the clicked playlist position: it is passed as the clickedItem
	 * argument of setAudioAs. It is -1 when nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * True when the resource arrays need expanding by the playlist manager. It selects load/expand
	 * over a direct build in onCreate, and it gates the refresh in onRestart and the save in
	 * onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshPlaylistAdapter and the service connection start track 0. onCreate resets
	 * it to false.
	 */
	private boolean autoPlayOnConnect;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	/**
	 * Also used to save and restore the list scroll position under "listIndex".
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item found in onCreateOptionsMenu. It is null before the menu exists or when
	 * refresh was removed, which is why spinner requests are deferred through
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that a progress spinner was requested before the menu existed; onCreateOptionsMenu
	 * applies it. It is also kept across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh item stays in the options menu; it is true when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. OK or cancel clears it; it is saved so a restored
	 * activity reloads the playlist at once.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by this screen. Manager broadcasts replace it, and so does the service's
	 * matching list when the service connects.
	 */
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask cacheHelper;
	/**
	 * Read from PodcastPreferences each time onStart runs.
	 */
	private PlayerType playbackSource = PlayerType.STREAM;
	/**
	 * Looked up lazily by the setters and receivers. onStop sets the seek bar and title view back
	 * to null so they are found again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Also cleared by playTrack, which makes the next updateNowPlayingUi reload the title from the
	 * service.
	 */
	private TextView trackTitleView;

	/**
	 * Play and pause are shown alternately by updatePlayPauseButtons.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * One Toast reused by showToast, so repeated mode changes update a single toast instead of
	 * creating a new one each time.
	 */
	private Toast toast = null;
	/**
	 * Tint for the controls and text; applyToolbarTheme overwrites this initial value.
	 */
	private int primaryColor = -536870913;
	/**
	 * Derived from primaryColor by applyToolbarTheme.
	 */
	private int accentColor = -536870913;
	/**
	 * serviceBindRequested stops onStart or playTrack from binding a second time while a
	 * connection is pending; onStop unbinds if either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags gate the sound entries in the context menu and their handlers; nothing in this
	 * class assigns them, so with these values only the share entry is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled by the blinkTimer runnable on each tick to flash the elapsed time while paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that constructed it; callbacks use it
	 * to show and remove dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" launch extra, or -1 for none. It is reset to -1 by
	 * whichever of refreshPlaylistAdapter or the service connection first has both a playlist and
	 * a service.
	 */
	private int autoPlayTrack = -1;

	private static String getEventName() {
		// Builds the analytics event name by lowercasing "Radio"; the callers in this class
		// discard the result.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Shared-preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
	 * own getPreferences file that holds listIndex, playerState and currentTrack.
	 */
	private static final String SETTINGS_FILENAME = "com.mivorio.dev130378.app326599.AudioActivity";

	/**
	 * Mirrors AudioService broadcasts onto the controls: state changes, position ticks,
	 * now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// Broadcasts about another playlist's playback must not touch this screen's controls.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);
				// An unknown state name makes valueOf throw IllegalArgumentException, and a
				// missing extra makes it throw NullPointerException.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button, stops any blinking and resets the seek bar
					// and time to zero before playback begins.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							// onStop drops the seek bar reference, so it is looked up again here.
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// Clear the text but don't reset statusText so
							// if playback fails next time we restore the last message.
							setTrackTitle("");
						}
						break;
					// updateNowPlayingUi also restarts the one-second progressUpdater.
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// While paused, the blink timer flashes the elapsed time.
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}

				// After any state change, every row is redrawn so the current track's row shows
				// the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The same millisecond position drives both the seek bar and the formatted
					// time text.
					int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

			} else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");
				// An empty or missing text is shown as the no_track string. A non-empty text is
				// blanked when the service is stopped and a message other than no_track is already
				// showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// Clear the text but don't reset statusText so
							// if playback fails next time we restore the last message.
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {
				// The error message replaces the title line and is kept in statusText.
				final String message = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the replies to load, expand and save requests sent to Radio52896_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the
				// previous playlist. It is also true when the service has no playlist yet, letting
				// the new one be handed over.
				final boolean playlistIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// A loaded playlist always starts with repeat off and with the shuffle mode from
				// getPlaylistMode.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The loaded playlist is read from the manager's static holder, not from the
				// broadcast.
				final Playlist pl = Radio52896_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing first copies the service's current track and state into the new
					// playlist before the rows are drawn.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// Writes the playlist straight back so the applied modes are stored.
					savePlaylist();
					// If the current AudioService playlist matches the new one then update the
					// audio service with the new playlist.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					// A paused service playing this playlist resumes the blinking time after the
					// reload.
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If there is no playlist to load then expand the default playlist.
				expandPlaylist();

			} else if ("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as the loaded case, but without savePlaylist, because the expand
				// request already asked the manager to save after expanding.
				final boolean playlistIsPlaying = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist pl = Radio52896_PlaylistManager.getCurrentPlaylist();
				if (pl != null) {
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();

					// If the current AudioService playlist matches the new one then update the
					// audio service with the new playlist.
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is hidden even when no playlist came back.
				hideRefreshProgress();

			} else if ("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING ends the refresh spinner; load and save errors change
				// nothing here.
				final String statusName = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's items in line with the files on disk
	 * and with what the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Returns true if any cache entry changed, so onPostExecute redraws the list. With the
		 * audio service bound it also reconciles queued downloads and the current track's playing
		 * state; without it, it only fixes the pinned and downloaded flags.
		 */
		@Override
		protected Boolean doInBackground(final Void... params) {
			boolean itemsChanged = false;
			// Needs both a playlist and the bound cache service; otherwise nothing is changed and
			// false is returned.
			if (playlist != null && audioCacheService != null) {
				// The local named wifi holds NetworkState.isStorageAvailable(); every fileValid
				// check below requires it.
				final boolean wifi = NetworkState.isStorageAvailable();
				final boolean net = NetworkState.isOnline();
				if (audioService != null) {
					final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, an empty item is used so that no row
					// counts as the current one.
					final AudioItem currentAudioItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					// isCancelled is checked on every step, so cancelling the task in onStop ends
					// the loop early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String itemUri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentAudioItem);
							// Is it in the cache?
							if (audioCacheService.isDownloaded(itemUri)) {
								// Yes, get the current cache settings.
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								// A pinned entry whose file is missing loses its flag, but the
								// cache entry is kept.
								if (cacheItem.pinned) {
									// It's a pinned item.
									// Does it have a valid file?
									final boolean fileValid = wifi && audioCacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
									if (!fileValid) {
										// No, clear the flag but not the item.
										audioCacheService.setFlag(itemUri, false);
										itemsChanged = true;
									}
								} else {
									// Currently not pinned.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										final boolean fileValid = wifi && audioCacheService != null &&
												cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
												new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
										if (fileValid) {
											// Yes, it has a valid file now.  Set the pinned flag.
											audioCacheService.setFlag(itemUri, true);
										} else {
											audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
										}
										itemsChanged = true;
									}
								}
								// Read from the cacheItem fetched above, so flag or state changes
								// made earlier in this pass are not seen here.
								CacheItem.CacheState itemStatus = cacheItem.state;
								// Queued items are downloaded only while online, and only when
								// they are downloadable and not live streams.
								if (net && itemStatus == CacheItem.CacheState.QUEUED) {
									// Handle queued items
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri);
									}
								} else if (itemStatus == CacheItem.CacheState.PLAYING ||
										itemStatus == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING entry that is not the service's
									// current track is marked STOPPED.
									if (!playlistIsPlaying || !isCurrentItem) {
										audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}

							// The current track's cache state mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if (playlistIsPlaying && isCurrentItem) {
								// Make sure the track matches what is
								// playing in the AudioService.
								AudioCacheService svc = audioCacheService;
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									// Neither playing nor paused: the cache state is left as it is
									// and the loop moves to the next item.
									continue;
								}
								svc.setItemStatus(itemUri, state);
								itemsChanged = true;
							}
						}
					}
				} else {
					// Without the audio service, only the pinned and downloaded flags are
					// reconciled, using the same rules as above.
					final int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String itemUri = item.uri;
							if (audioCacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = audioCacheService.getItem(itemUri);
								final boolean fileValid = wifi && audioCacheService != null &&
										cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
										new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
								if (cacheItem.pinned) {
									if (!fileValid) {
										audioCacheService.setFlag(itemUri, false);
										itemsChanged = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (fileValid) {
										audioCacheService.setFlag(itemUri, true);
									} else {
										audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
									}
									itemsChanged = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService svc = audioCacheService;
			}
			return itemsChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The list is redrawn only when the task finished uncancelled and changed something.
			if (!isCancelled() && result && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void schedulePlaylistLoad(final long maxPlaylistAgeMillis) {
		// Asks the manager service to load the saved JSON playlist; it replies with
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate passes 0 when a dialog must be restored
		// and 86,400,000 ms (one day) otherwise; the manager decides how the age is applied.
		final Intent loadIntent = new Intent("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.action.LOAD",
				null,
				this,
				Radio52896_PlaylistManager.class);

		loadIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
				"Radio52896_playlist.json");

		loadIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxPlaylistAgeMillis);

		startService(loadIntent);
	}

	private void applyToolbarTheme(final int plColor) {
		// -1 means "use the text colour of the toolbar theme". If that theme attribute is missing
		// as well, primaryColor keeps its previous value.
		if (plColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes));
			}
		} else {
			primaryColor = plColor;
		}
		// The accent starts as the primary colour and is replaced by the theme's accent when a
		// toolbar theme exists.
		accentColor = primaryColor;
		int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), primaryColor);
		}
		// Play, pause and stop are tinted with SRC_IN so the icon shapes take the primary colour;
		// the title and time text use it as well.
		ImageView b = (ImageView)findViewById(R.id.play);
		if (b != null) {
			b.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		b = (ImageView)findViewById(R.id.pause);
		if (b != null) {
			b.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if (t != null) {
			t.setTextColor(primaryColor);
		}
		b = (ImageView)findViewById(R.id.stop);
		if (b != null) {
			b.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateNowPlayingUi() {
		// Does nothing unless the service is bound and playing this playlist.
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is reloaded only after its view reference was cleared (by onStop or
				// playTrack), so broadcast titles are not overwritten on every update.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				// A position of -1 from the service shows as "0:00".
				String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";
				setCurrentTimeText(timeText);
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing the callback before posting keeps only one progressUpdater loop
						// running.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Helper method to refresh the PlaylistAdapter.
	 */
	private void refreshPlaylistAdapter() {
		// Creates the adapter the first time, with this activity as both click and context-menu
		// listener; later calls swap in the current playlist. It then restores the scroll position
		// and handles any pending auto-play.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio52896));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Scroll to the saved location
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is the first fully visible row stored by savePlaybackState.
			int trackNdx = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(trackNdx);
			}
		}

		if (playlist != null && audioService != null) {
			// A launch-requested track is played only if the service is stopped, or paused on
			// another playlist, so current playback is not interrupted. The request is consumed
			// either way.
			if (autoPlayTrack >= 0) {
				final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnConnect) {
				final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
					playTrack(0);
				}
			} else {
				// With nothing to auto-play, the method returns before clearing autoPlayOnConnect.
				return;
			}
			autoPlayOnConnect = false;
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// A playing flag counts only when the service is playing this playlist; exactly one of
		// play and pause is then made visible.
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the text survives until the
		// view is available.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void showToast(String text) {
		// Null or empty texts produce no toast.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean isNewBadHtml(String html) {
		// True when the URI differs from the last one whose metadata lookup failed;
		// onPrepareDialog uses it to skip lookups known to fail.
		return html != null && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posted to the handler so the dialog calls run on the handler's thread, even when a
			// metadata task callback calls this method.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_METADATA);
					final String nl = System.getProperty("line.separator");
					// Without Shoutcast data only the item title is shown, and the empty Shoutcast
					// text hides that section.
					if (scInfo == null || scInfo == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						// Example: item title "Y" and stream title "X" give "Y", two line
						// separators, then "X".
						trackInfoTitle = scInfo.getStreamTitle().length() > 0 ?
								item.title + nl + nl + scInfo.getStreamTitle() :
								item.title;
						// A non-zero status reads as online. Listener counts and bitrate follow,
						// one per line.
						trackInfoShoutcast = getString(scInfo.status != 0 ? R.string.metadata_status_online :
								R.string.metadata_status_offline) + nl +
								getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners) + nl +
								getString(R.string.metadata_peak_listeners, scInfo.peakListeners) + nl +
								getString(R.string.metadata_max_listeners, scInfo.maxListeners) + nl +
								getString(R.string.metadata_bitrate, scInfo.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	private void showPermissionDialog(final String message,
	                                  final DialogInterface.OnClickListener requestPermissionListener,
	                                  final DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by whichButton.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, requestPermissionListener)
				.setNegativeButton(android.R.string.cancel, requestPermissionListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	private boolean canWriteSettings() {
		// Before Android M (API 23) writing system settings needs no runtime grant, so true is
		// returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type other than none (0) counts as telephony, and so does a missing
		// TelephonyManager.
		return tm == null || tm.getPhoneType() != 0;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
		// The pending values are stored first so onActivityResult can resume the flow after the
		// system settings screen.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the write-settings screen for this package with request
								// code 50, which onActivityResult checks. Negative or cancel
								// clears the pending request.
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
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	private void requestStoragePermissionForSound(final int requestCode,
	                                              final int ringtoneType) {
		// The second parameter carries the playlist position. If storage permission is already
		// held, the sound is set at once and the pending values are cleared; otherwise a rationale
		// dialog or the system prompt is shown, and the answer arrives in
		// onRequestPermissionsResult.
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(Radio52896.this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio52896.this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								switch (whichButton) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio52896.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Radio52896.this, new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Maps each request code to its RingtoneManager sound type.
			switch (requestCode) {
				case REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE:
					setAudioAs(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION:
					setAudioAs(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM:
					setAudioAs(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Updates the given playlist's current track and player state from the
	 * audio service's playlist and hands it to the service.
	 */
	private void syncServicePlaylist(Playlist basePlaylist) {
		// Without a bound service or a playlist nothing happens; otherwise the given playlist
		// always ends up handed to the service.
		if (audioService != null && basePlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepare();
				// When the service's list differs from the field playlist, the service's current
				// track is located in basePlaylist so that highlighting and resuming match what is
				// playing.
				if (!svcPlaylist.isEqualTo(playlist)) {
					// A different playlist is left untouched in the service, and basePlaylist is
					// not handed over.
					if (!svcPlaylist.isSamePlaylist(basePlaylist)) {
						return;
					}
					int svcTrack = svcPlaylist.getCurrentIndex();
					// The service's index is trusted only if it points at the service's current
					// item. Otherwise the item is searched for in basePlaylist, first by item and
					// then by URI, and the result may be -1.
					if (svcTrack == -1 ||
							!AudioItem.areSame(svcPlaylist.getItem(svcTrack), audioService.getCurrentItem())) {
						// Find the index of the audio service's current track - may be -1.
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							svcTrack = basePlaylist.indexOf(serviceItem);
							if (svcTrack == -1) {
								svcTrack = basePlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							svcTrack = -1;
						}
					}
					// An index that is -1 or out of range leaves basePlaylist's current index
					// unchanged.
					if (basePlaylist.isValidIndex(svcTrack)) {
						basePlaylist.setCurrentIndex(svcTrack);
					}
				}
				// The service's playback state is copied, so the adapter can show it.
				basePlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(basePlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Get the localized sound type for display.
	 */
	private String getSoundTypeLabel(final int type) {
		// Only the three RingtoneManager types used by this class have labels; any other type
		// throws.
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Hands the selected item to SetRingtoneService to be set as the given sound type.
	 */
	private void setAudioAs(int clickedItem, int ringtoneType) {
		// Every check is applied before handing off: external storage mounted, a valid position,
		// not a live stream, and telephony when the type is ringtone. Each failure shows a long
		// toast and stops.
		boolean isSDPresent = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (isSDPresent) {
			// Hand off the ringtone setting to a service.
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(clickedItem)) {
					item = playlist.getItem(clickedItem);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeName = getSoundTypeLabel(ringtoneType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								typeName), Toast.LENGTH_LONG).show();
						return;
					}
					// Check for non-telephony devices being set to ringtone
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService receives the item, the playlist folder and the sound
					// type; its result comes back as a RINGTONE_SET or ERROR broadcast.
					Intent rtIntent = new Intent(this, SetRingtoneService.class);
					rtIntent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", item);
					rtIntent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					rtIntent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(rtIntent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeName = getSoundTypeLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					typeName), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when both the service and the playlist exist and the service's playlist is the
		// same playlist as this one.
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Helper method to play a new track.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			// The index is set before the playlist is handed to the service, so the service starts
			// from the chosen track.
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter; with no adapter, or with no bound service, nothing is
		// played.
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play action is sent as a started-service command carrying the track index, so it
			// works before the binding completes.
			Intent intent = new Intent(audioService.getPlayAction(), null, Radio52896.this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
			startService(intent);

			trackTitleView = null;

			// If not yet bound, it binds with the same intent; once bound, the controls are
			// refreshed right away.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlayingUi();
			}
		}
	}

	/**
	 * Builds the "listening to" text for the item, with its details and, if it has one, its URL.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		// Example: title "Song", album "A", artist "B" and an empty year give "Song (A, B)"; a
		// shareable URI is then appended after a space, and the result is wrapped in the
		// listening_to string. Without a title the URI alone is used, and an empty result is
		// returned unwrapped.
		String npStatus = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				final String album = item.album;
				final String artist = item.artist;
				// This local holds the item's year, although it is named description.
				final String description = item.year;
				boolean albumAdded = false;
				boolean artistAdded = false;
				boolean descriptionAdded = false;
				if (album != null && album.length() > 0) {
					albumAdded = true;
				}
				if (artist != null && artist.length() > 0) {
					artistAdded = true;
				}
				if (description != null && description.length() > 0) {
					descriptionAdded = true;
				}
				if (albumAdded || artistAdded || descriptionAdded) {
					title += " (";
					if (albumAdded) {
						title += album;
						if (artistAdded) {
							title += ", ";
							title += artist;
						}
						if (descriptionAdded) {
							title += ", ";
							title += description;
						}
					} else if (artistAdded) {
						title += artist;
						if (descriptionAdded) {
							title += ", ";
							title += description;
						}
					} else if (descriptionAdded) {
						title += description;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				npStatus = title;
			} else {
				final String path = item.uri;
				if (path != null && path.length() > 0) {
					npStatus = item.uri;
				}
			}
		}
		return npStatus.length() > 0 ? getString(R.string.listening_to, npStatus) : npStatus;
	}

	private void savePlaybackState() {
		// Saves nothing when the layout manager is missing.
		if (layoutManager != null) {
			// Save scroll position
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is fully visible, is saved as 0.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Helper method to expand the Radio52896 playlist.
	 */
	private void expandPlaylist() {
		// Asks the manager to build the playlist from the four resource arrays and save the JSON
		// afterwards; the reply is PLAYLIST_EXPANDED or ERROR. The refresh spinner starts now and
		// stops in the receiver.
		final Intent expandIntent = new Intent("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio52896_PlaylistManager.class);

		// The expander carries the same path, modes and owner class as the direct build in
		// onCreate, and its built playlist is the one handed to the manager.
		Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
		pl.path = "Radio52896/radio_playlist_326599_130378_52896";
		pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pl.shuffleMode = getPlaylistMode();
		pl.repeatMode = Playlist.RepeatMode.OFF;
		pl.ownerClassName = getClass().getName();

		// Set the most current playlist in the manager since we can't pass it through an intent.
		Radio52896_PlaylistManager.setCurrentPlaylist(pl.build());

		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52896_track_files);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52896_track_titles);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52896_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52896_track_types);

		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
				"Radio52896_playlist.json");

		expandIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		updateRefreshMenuItem();
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored preference wins, then the current playlist's mode, then the service's mode,
		// and SEQUENTIAL last. A stored name that is not a ShuffleMode makes valueOf throw.
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSettingsPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) {
			result = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences(SETTINGS_FILENAME, MODE_PRIVATE);
	}

	private void savePlaylist() {
		// The playlist goes through the manager's static holder before the service is started,
		// because the manager reads it from there.
		final Intent saveIntent = new Intent("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.action.SAVE",
				null, this, Radio52896_PlaylistManager.class);

		saveIntent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME",
				"Radio52896_playlist.json");

		Radio52896_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
	 * onPrepareDialog.
	 */
	final static int DIALOG_TRACK_INFO            = 2;
	final static int DIALOG_GETTING_METADATA      = 3;

	/**
	 * Permission request codes; they also pick the sound type in requestStoragePermissionForSound
	 * and onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio52896_activity_title);

		// Inflates the radio controls into the stub. An inflated id of -1 (View.NO_ID) keeps the
		// id the layout gives its root view.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(-1);
			View v2 = stub.inflate();
			if (v2 == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play, pause and stop buttons all send their clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view; it is used without a null check here and in
		// many handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultIconRes == -1) {
			defaultIconRes = ResourceNames.getAppNameResId(this);
		}
		boolean pendingPlaylistLoad = false;
		// Restores the dialog texts, status line and menu flags saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A metadata fetch was in progress, so the playlist is loaded at once (age 0) to
			// resume it.
			if (trackInfoItem != null) {
				pendingPlaylistLoad = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent i = getIntent();
		// Read only on a fresh launch, so a recreation does not replay the launch track.
		if(i != null && savedInstanceState == null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		autoPlayOnConnect = false;
		// If the manager is idle, either a load is requested (expandable playlist) or the playlist
		// is built directly from resources and shown at once.
		if (!Radio52896_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio52896_track_types,
					R.array.Radio52896_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Restoring a dialog needs the playlist now, so any maximum age is ignored.
				if (pendingPlaylistLoad || showingTrackInfo) {
					schedulePlaylistLoad(0L);
				} else {
					schedulePlaylistLoad(86400000L);
				}
			} else {
				Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
				pl.path = "Radio52896/radio_playlist_326599_130378_52896";
				Playlist.PlaylistExpander pl2 = pl.fromResources(this,
						R.array.Radio52896_track_files,
						R.array.Radio52896_track_titles,
						R.array.Radio52896_track_descriptions,
						R.array.Radio52896_track_types);
				pl2.expandMode = Playlist.ExpandMode.AUTOMATIC;
				pl2.shuffleMode = getPlaylistMode();
				pl2.repeatMode = Playlist.RepeatMode.OFF;
				pl2.ownerClassName = getClass().getName();
				playlist = pl2.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is busy and its broadcast will deliver the playlist. The flags are
			// recomputed only on a fresh launch, and the spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio52896_track_types,
						R.array.Radio52896_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio52896_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}
		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, ll);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colours are applied at once; a later toolbar swatch may replace them.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		// Loads the ad again into the same container used in onCreate.
		super.onDelayedAdLoad();
		LinearLayout ll = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, ll);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio52896_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent screen is decided by the shared helper with the "material"
		// key.
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb) {
		// -1 means no swatch: the controls keep their background, and the title colour is passed
		// on, where -1 again selects the theme default.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(swatchTitleRgb);
	}

	private void hideRefreshProgress() {
		// Removes the spinner action view and drops any deferred spinner request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updateRefreshMenuItem() {
		// Shows the spinner now if the menu item exists; otherwise onCreateOptionsMenu shows it
		// later.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
		// and the item id carries the row position; onContextItemSelected reads both back.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also requires telephony, matching the check in setAudioAs.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed) {
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {
		// The row position comes back as the item id and the action as the group id; an item id of
		// -1 goes to the superclass.
		final int position = aItem.getItemId();
		if (position != -1) {
			final int itemId = aItem.getGroupId();
			switch (itemId) {
				// Shows the progress dialog; onPrepareDialog then starts the fetch for
				// trackInfoItem.
				case 6: // track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							item.type.isLiveStream();
							trackInfoItem = item;
							showDialog(DIALOG_GETTING_METADATA);
						}
					}
					break;

				case 1: // ringtone
					if (ringtoneAllowed) {
						// The write-settings permission is obtained first (needed from Android M),
						// then storage permission, and only then is the sound set.
						if (canWriteSettings()) {
							requestStoragePermissionForSound(REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE, position);
						}
					}
					break;

				case 2: // notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION, position);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION, position);
						}
					}
					break;

				case 3: // alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionForSound(REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM, position);
						}
					}
					break;

				case 4: // share
					if (shareAllowed) {
						Intent i = null;
						if (playlist != null) {
							final AudioItem item = playlist.getItem(position);
							if (item != null) {
								// Falls back to "listening to" plus the app name when the item
								// yields no text.
								String npStatus = buildNowPlayingText(item);
								if (npStatus.length() == 0) {
									npStatus = getString(R.string.listening_to, ResourceNames.getName(this, defaultIconRes));
								}
								i = new Intent(android.content.Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(android.content.Intent.EXTRA_TEXT, npStatus);

							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (i != null) {
							startActivity(i);
						}
					}
					break;

				// The play request is wrapped in a PendingIntent handed to the cache, so playback
				// starts once the download finishes. It also carries a PendingIntent for the
				// manager's load request, so the service can reload this playlist.
				case 11: // download and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							// A fresh request code for each PendingIntent keeps it from matching
							// an earlier one and reusing its extras.
							final int requestCode = IdGenerator.next();
							final Playlist pl = playlist;
							final String fileTitle = item.title;
							final Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY",
									null, this,
									AudioService.class);
							autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
							if (pl != null) {
								autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", pl.id);
							}
							autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX",
									Radio52896_PlaylistManager.getActionPrefix());
							if ((fileTitle != null && !fileTitle.isEmpty())) {
								autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", fileTitle);
							}
							Intent intent = Radio52896_PlaylistManager.createLoadIntent(Radio52896.this, "Radio52896_playlist.json");
							PendingIntent pi = PendingIntent.getService(Radio52896.this, IdGenerator.next(),
									intent, 0);
							autoPlayIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT", pi);
							final PendingIntent pendingIntent = PendingIntent.getService(
									this,
									requestCode,
									autoPlayIntent,
									0);

							if (pendingIntent != null) {
								// Uses the bound cache service when present; otherwise sends the
								// DOWNLOAD command with the same auto-play PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.download(item.uri,
											false,
											true,
											pendingIntent);
								} else {
									Intent reqIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									reqIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", item.uri);
									reqIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
									reqIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(reqIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;

				case 12: // download
					// A plain download, without auto-play; only downloadable, non-live items
					// qualify.
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(item.uri);
							} else {
								Intent reqIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								reqIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", item.uri);
								reqIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
								startService(reqIntent);
							}
						}
					}
					break;

				case 13: // stop downloading
					// A download can be cancelled only through the bound cache service.
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							audioCacheService.cancelDownload(item.uri);
						}
					}
					break;

				case 14:
				case 15: // play
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 16: // pause, if the playlist and track are current
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing.
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								Radio52896.this, audioService.getClass());
						startService(intent);
					}
					break;

				case 17: // stop, if the playlist and track are current
					if (audioService != null && playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								Radio52896.this, audioService.getClass());
						startService(intent);
					}
					break;

				case 18: // refresh the cached item
					// For the current track the playback position is reset as well; for other
					// tracks only the cached progress is reset. Rows are redrawn only if something
					// was reset.
					if (audioService != null && playlist != null) {
						boolean refresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.resetPosition();
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getItemUri(position), 0);
							}
							refresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getItemUri(position), 0);
							refresh = true;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				case 19: // delete the track from the cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item.uri);
							} else {
								Intent reqIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								reqIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", item.uri);
								startService(reqIntent);
							}
						}
					}
					break;

				// Unknown groups go to the superclass; handled groups report true.
				default:
					return super.onContextItemSelected(aItem);
			}
			return true;
		}
		return super.onContextItemSelected(aItem);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item of an unfinished fetch is saved so onCreate can resume it.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the dialog is showing; otherwise no offset is
		// written and restoring reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again on each start.
		playbackSource = PodcastPreferences.getPlayerType(this);
		// Binds once per start; the START action with a player type lets the service prepare
		// without playing.
		if (!serviceBound && !serviceBindRequested) {

			serviceBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.START",
					null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if onStop has not left it in place, so registrations
		// are never doubled.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app326599.Radio52896.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Brings the controls in line with a service that is already bound.
		updateNowPlayingUi();
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		final int id = v.getId();
		// Play hands over the playlist and starts from its current index, or index 0 when there is
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio52896.this,
						audioService.getClass());
				final int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio52896.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio52896.this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only when it plays this playlist; otherwise
			// only the local selection moves and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						Radio52896.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						Radio52896.this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
			// counts as on.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; without a playlist it starts
			// from OFF.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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

	/**
	 * Handles both the refresh touch and main menu items.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem aItem) {
		final int itemId = aItem.getItemId();
		boolean handled = false;
		// The shuffle items leave handled false, so they are also passed to the superclass.
		if (itemId == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		} else if (itemId == R.id.shuffle_mode_off) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(mode, null);
		} else if (itemId == R.id.shuffle_mode_on) {
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(mode, null);
		} else if (itemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(mode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(mode, null);
				handled = true;
			}
		} else if (itemId == R.id.repeat_mode_off) {
			if (playlist != null) {
				final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
				setRepeatMode(mode, null);
				handled = true;
			}
		} else if (itemId == R.id.share) {
			String npStatus = "";
			// Prefers the service's now-playing text (unless it is no_track) plus a shareable URI;
			// otherwise it describes the playlist's current item, and finally falls back to the
			// app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				final String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 &&
						!title.equals(getString(R.string.no_track))) {
					npStatus = getString(R.string.listening_to, title);
				}
				AudioItem item = audioService.getCurrentItem();
				if (item != null) {
					if (item.hasShareableUri()) {
						if (npStatus.length() > 0) {
							npStatus += " ";
						}
						npStatus += item.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				npStatus = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (npStatus == null || npStatus.length() == 0) {
				npStatus = getString(R.string.listening_to, ResourceNames.getName(this, defaultIconRes));
			}
			Intent i = new Intent(android.content.Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_TEXT, npStatus);

			startActivity(i);
			handled = true;
		} else if (itemId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio52896.this,
						audioService.getClass());
				startService(intent);
			}
			handled = true;
		} else if (itemId == R.id.refresh) {
			// Save the current pane info
			savePlaybackState();
			// Reports the action as handled right away; the spinner stays until PLAYLIST_EXPANDED
			// or an expansion error arrives.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}

		return handled ? true : super.onOptionsItemSelected(aItem);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used when opening the write-settings screen. If the permission was
		// granted, the flow continues with the storage step using the saved values; otherwise they
		// are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStoragePermissionForSound(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// pendingRingtoneType holds the playlist position here. An empty result array means the
		// prompt was dismissed. The pending values are cleared for every request code.
		switch (requestCode) {
			case REQUEST_PERMISSION_EXTERNAL_STORAGE_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_EXTERNAL_STORAGE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case REQUEST_PERMISSION_EXTERNAL_STORAGE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}


	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and player state are saved on every pause.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, the ad is refreshed and the data refetched: an EXPANDED status
		// re-expands, and a SAVED status loads with a one-day age.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio52896_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				schedulePlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining state; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio52896_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whether the connection completed or was only requested, then clears both flags
		// so onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Stops the progress loop and the blinking, leaving the time visible.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		// Drops view references so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata fetch and drops the service reference before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Preparing the metadata dialog starts the fetch for trackInfoItem. Live streams use
		// MetadataTask unless that URI last failed, and other items use AssetInfoTask or
		// StreamInfoTask; every path ends in showing the info dialog or removing the progress
		// dialog.
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_GETTING_METADATA) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						MetadataTask.DownloadCallback mdCallback = new MetadataTask.DownloadCallback() {
							@Override
							public void onMetadata(final ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							@Override
							public void onError(final String fileUri, final int code) {
								// A URI with no status page (-1) or no status line (-3) is
								// remembered so the next request for it skips the lookup.
								if (code == -1 || code == -3) {
									lastBadHtml = fileUri;
								}
							}
						};
						MetadataTask task = new MetadataTask(mdCallback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A URI that failed last time skips the network lookup and shows the
						// item's own title and description.
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback mdCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo info) {
							removeDialog(DIALOG_GETTING_METADATA);
							trackInfoTask = null;
							trackInfoItem = null;
							trackInfoTitle = item.title;
							// A track whose tags could not be read shows empty tag fields.
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Asset paths are prefixed with the playlist folder when one is set; for
					// example, folder "music" and uri "a.mp3" give "music/a.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(mdCallback);
						trackInfoTask = task;
						try {
							String assetPath = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetPath = assetFolder + "/" + assetPath;
							}
							AssetFileDescriptor afd = getAssets().openFd(assetPath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (final IOException e) {
							// No metadata
							e.printStackTrace();
							// Without a readable asset the progress dialog is removed through the
							// handler, and no info dialog follows.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_METADATA);
									}
								});
							}
						}
					} else {
						StreamInfoTask task2 = new StreamInfoTask(mdCallback);
						trackInfoTask = task2;
						task2.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item to describe: the progress dialog is removed and an error toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_METADATA);
							Toast.makeText(Radio52896.this, R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		} else if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, Shoutcast, description) is shown with its heading
			// and line only when its text is non-empty; an empty title shows track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
						tv.setText(getString(R.string.track_has_no_title));
					} else {
						tv.setText(trackInfoTitle);
					}
				}

				/* Artist */
				View v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				/* Album */
				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				/* Year */
				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				/* Shoutcast */
				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				/* Description */
				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after the new text is laid out;
							// scrolling before layout would have no effect.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Updates the seek bar and time once a second and re-posts itself only while the service is
	 * playing, so the loop ends on pause or stop. A position of -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				} else {
					final int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates each dialog once; later showings go through onPrepareDialog.
		switch (id) {
			case DIALOG_GETTING_METADATA: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so it is rebuilt fresh next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_METADATA);
						}
					}
				});
				return progressDialog;
			}
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo, so a recreation does
								// not reopen the dialog.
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
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is pinned as an always-visible action with its icon, or removed when disabled.
		if (shareMenuEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Refresh is kept only for expandable playlists, and a spinner requested before the menu
		// existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				updateRefreshMenuItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
		// The mode goes to both this playlist and the service's copy, so a playlist already handed
		// over follows it at once; the stored preference makes getPlaylistMode return it later.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}

		// Save the shuffle mode as a preference
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Update the service with the change
		if (audioService != null) {
			// The service receives the new mode directly, and the playlist keeps its own copy.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save the repeat mode as a preference
		SharedPreferences prefs = getSettingsPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The service instance is taken from the binder's serviceRef.
			ServiceBinder binder = (ServiceBinder)service;
			//get service
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			// Controls are refreshed as soon as the service is known.
			updateNowPlayingUi();

			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// If the service holds a non-empty version of this playlist, the activity adopts
				// that object so both share the same current index and state; if the service holds
				// no playlist, this one is handed over instead.
				if (serviceList != null && serviceList.size() != 0) {
					// If the service list matches our playlist then continue with the
					// service list.
					if (playlist.isSamePlaylist(serviceList)) {
						Radio52896.this.playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter2 = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter2 != null) {
							adapter2.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Start playback if a track was requested when the activity was launched.
				if (autoPlayTrack >= 0) {
					final boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnConnect = false;
				} else if (autoPlayOnConnect) {
					// autoPlayOnConnect starts track 0 here without checking the service's state.
					playTrack(0);
					autoPlayOnConnect = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			// get service
			ServiceBinder binder = (ServiceBinder)service;
			// Once connected, the cache service is pointed at the shared cache file and preloads
			// this screen's own cache file.
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preloadFile("Radio52896_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName arg0) {
			// Clears the bound flag and cacheHelper; the audioCacheService reference stays set.
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * On each tick it toggles the time view's visibility. Callers that stop the timer set the view
	 * back to VISIBLE, since stopping leaves it in whichever state the last tick set.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			TextView txt = currentTimeView;
			if (txt != null) {
				txt.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
