/*
 * Shows a radio and audio playlist in a RecyclerView and drives a bound AudioService by sending it
 * play, pause, stop, next and previous intents. When the playlist is expandable it comes from the
 * playlist manager service: load, expand and save requests go out as intents, and the results come
 * back as local broadcasts handled by PlaylistManagerReceiver. Otherwise it is built at once from
 * resource arrays. Playback changes arrive through AudioServiceReceiver, which updates the title,
 * time text, seek bar, play and pause buttons and a blink timer that runs while paused. A long
 * press on a track opens a context menu: track info (fetched by background tasks into a dialog),
 * sharing, setting the track as a ringtone, notification or alarm sound through a write-settings
 * step and then a storage-permission step, and cache downloads. onStart binds the service and
 * registers the receivers, onStop undoes both, and the instance state carries the track info
 * dialog across recreation.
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

public class Radio52893
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Context menu group ids. Each entry's item id is the playlist position, and
   * onContextItemSelected switches on the group id to choose the action, so every group value here
   * must be distinct from the others.
   */
  private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
  private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
  private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
  private static final int CONTEXT_MENU_GROUP_ALARM = 3;
  private static final int CONTEXT_MENU_GROUP_SHARE = 4;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AUTOPLAY = 11;
  private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
  private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_MENU_GROUP_RESET_ITEM = 18;
  private static final int CONTEXT_MENU_GROUP_DELETE_FILE = 19;
  /**
   * Request code for the system write-settings screen, checked in onActivityResult. It is kept
   * apart from 1, 2 and 3, which serve as permission request codes for ringtone, notification and
   * alarm.
   */
  private static final int REQUEST_SET_SETTINGS_PERMISSION = 50;
  /**
   * Although named as items, these four values are compared against getGroupId() in
   * onContextItemSelected, so in practice they act as group ids too.
   */
  private static final int CONTEXT_MENU_ITEM_PLAY = 14;
  private static final int CONTEXT_MENU_ITEM_OPEN = 15;
  private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
  private static final int CONTEXT_MENU_ITEM_STOP = 17;
  /**
   * Dialog ids for showDialog and onCreateDialog. They belong to a separate id space from the menu
   * groups, so TRACK_INFO sharing the value 2 with the notification group does not clash.
   */
  private static final int TRACK_INFO = 2;
  private static final int GETTING_TRACK_INFO = 3;
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; a key must match on both
   * sides or the value is lost on recreation.
   */
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_SCROLL_Y = "TrackInfoScrollY";
  private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
  private static final String KEY_LAST_BAD_URL = "LastBad7Html";

  private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

  private static boolean enabledFlag = true;

  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

  private static final String KEY_STATUS_TEXT = "StatusText";

  /**
   * -1 means the app-name resource is not yet resolved; onCreate looks it up once, and the share
   * paths use it for the fallback "listening to" text.
   */
  int appNameResId = -1;

  /**
   * The pair describes a sound assignment that is still waiting on permissions. pendingRequestCode
   * is 1, 2 or 3 (ringtone, notification, alarm), and pendingSoundType holds the playlist position
   * given to setAsSound. Both are -1 when nothing is pending and are always reset together.
   */
  private int pendingRequestCode = -1;
  private int pendingSoundType = -1;

  /**
   * Static, so one helper serves every instance; isParentReachable asks it whether up navigation
   * applies.
   */
  private static MivorioActivity.ThemeHelper parentChecker = new MivorioActivity.ThemeHelper();

  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * One Toast, created lazily by showToast and reused, so each new message replaces the text of
   * the same toast.
   */
  private Toast toast = null;

  /**
   * ARGB white with alpha 0xDF, used until applyToolbarTheme derives a color from the toolbar
   * theme or from the swatch callback.
   */
  private int iconColor = 0xDFFFFFFF;

  private int toolbarColor;
  private int toolbarIconColor = 0xDFFFFFFF;

  /**
   * True while a bind to the audio service is in progress
   */
  private boolean serviceBinding = false;
  /**
   * Set to true when audioServiceConnection is bound
   */
  private boolean audioServiceBound = false;

  /**
   * Set in onServiceConnected and cleared in onDestroy. Nearly every playback path checks it for
   * null, because a click can arrive before the bind completes.
   */
  private AudioService audioService;

  /**
   * Set by cacheServiceConnection. When audioCacheService is null, the download and delete menu
   * actions start AudioCacheService with an intent carrying the same data instead.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;

  /**
   * Each flag controls both whether its context menu entry is added and whether
   * onContextItemSelected acts on it, so a stale menu cannot trigger a disabled action.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  /**
   * Set to true if sharing is allowed
   */
  private boolean shareEnabled = true;

  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
   */
  private boolean shareMenuEnabled = true;

  /**
   * Toggled on each blink tick; it says whether the next tick should show or hide the time text.
   */
  private boolean blinkVisible = false;
  /**
   * Created with no Looper argument, so it posts to the thread that builds the activity.
   * Background lookup callbacks use it to remove and show dialogs.
   */
  private final Handler handler = new Handler();


  /**
   * The item whose info is being fetched. It is non-null only while a lookup is pending, is saved
   * to the bundle, and on restore makes onCreate treat track info as pending.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Inflated in onCreateDialog(TRACK_INFO) and reused by onPrepareDialog to fill the fields and by
   * onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;
  /**
   * Dialog contents, filled before each showDialog(TRACK_INFO). A null or empty string hides that
   * section, and all of them are saved and restored so a recreated dialog shows the same text.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * The last live-stream url whose metadata query failed with code -1 or -3. isNewUrl compares
   * against it to skip a second query, and it is saved across recreation.
   */
  volatile String lastBadUrl;

  /**
   * Set to true if the playlist is expandable
   */
  private boolean playlistExpandable;
  /**
   * Set to true if the first track should be played once the playlist and the service are ready
   */
  private boolean autoPlayPending;
  /**
   * Set true when the activity is kept across a configuration change
   */
  private boolean retainedOnConfigChange;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Set to true if the refresh progress should be shown once the refresh menu item exists
   */
  private boolean refreshProgressPending;
  /**
   * Set to true if the options menu will include a refresh button
   */
  private boolean refreshActionNeeded;
  /**
   * True from the moment the TRACK_INFO dialog is shown until OK or cancel clears it. It gates
   * filling the dialog in onPrepareDialog and is saved in the bundle.
   */
  boolean showingTrackInfo;

  /**
   * Replaced when the manager broadcasts a loaded or expanded playlist. onServiceConnected may
   * swap it for the service's own instance, so that both share one object and its current index.
   */
  private Playlist playlist;

  /**
   * The current status, suitable for displaying to the user
   */
  private String statusText;
  private PendingTask serviceHelper;
  /**
   * A receiver field is non-null only while registered: onStart registers when it is null, and
   * onStop unregisters and nulls it, so registrations and unregistrations stay paired across
   * restarts.
   */
  private PlaylistManagerReceiver playlistReceiver;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private LocalBroadcastManager localBroadcast;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Looked up lazily by setTrackTitle. playTrack and onStop null it, and refreshPlaybackUi sets
   * the title only when it is null, so nulling it makes the next refresh rewrite the title.
   */
  private TextView trackTitleView;

  /**
   * Cancelled and dropped in onStop so a background sync does not outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Screen rotation at creation; stays -1 when there is no default display.
   */
  private int displayRotation = -1;
  /**
   * The track to play once the audioService is connected
   */
  private int autoPlayTrack = -1;

  /**
   * Blinks the current time while playback is paused.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick sets visibility from blinkVisible and then flips it, so the time text alternates
      // between shown and hidden. Code that stops the timer also forces the view VISIBLE so it
      // never stays hidden.
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Reads the position from the service, moves the seek bar and writes the time text, and reposts
   * itself after 1000 ms only while the service is playing, so the loop ends by itself on pause or
   * stop. A position of -1 means no position is known and shows "0:00".
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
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

          if (audioService.isPlaying()) {
            // Posted on the seek bar when there is one, otherwise on the time view.
            // refreshPlaybackUi removes a pending copy before posting, so two loops do not run
            // side by side.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  /**
   * Evaluates to "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Called when an item is clicked in the list.
   * @param position The index of the item in the Playlist that was clicked.
   */
  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as -1 when a row has no adapter position, are dropped before any
    // playlist lookup.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Called when the context menu is created for an item in the list.
   * @param menu        The menu that is being built.
   * @param position   The position of the selected item.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    AudioItem item;

    // Entries are added only for a valid index. Each uses the position as its item id, so the
    // selection handler can look the same item up again. A null item gets a generic header and no
    // track info entry.
    if (playlist != null && playlist.isValidIndex(position)) {

      item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone assignment is offered only on devices with telephony; hasTelephony counts a
      // missing TelephonyManager as telephony present.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareEnabled) {
        menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Items with no id (-1) did not come from this activity's track menu and go straight to the
    // superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();
    // Handled before the switch: it only records the item and shows the progress dialog.
    // onPrepareDialog(GETTING_TRACK_INFO) then starts the real lookup from trackInfoItem.
    if (groupId == CONTEXT_MENU_GROUP_TRACK_INFO) {
      if (playlist != null) {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          trackInfoItem = selected;
          showDialog(GETTING_TRACK_INFO);
        }
      }
      return true;
    }

    switch (groupId) {
      // Sound assignment takes two permission steps. Without write-settings access the system
      // screen is requested first, and onActivityResult resumes. Otherwise the storage step runs
      // at once. The code 1, 2 or 3 selects the sound type, and itemId is the playlist position.
      case CONTEXT_MENU_GROUP_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            ensureStorageThenSetSound(1, itemId);
          } else {
            requestSettingsPermission(1, itemId);
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            ensureStorageThenSetSound(2, itemId);
          } else {
            requestSettingsPermission(2, itemId);
          }
        }
        return true;
      case CONTEXT_MENU_GROUP_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            ensureStorageThenSetSound(3, itemId);
          } else {
            requestSettingsPermission(3, itemId);
          }
        }
        return true;
      // The share text comes from buildListeningText. If the item yields no text, it falls back to
      // "listening to" with the app name, so the share intent always has some text.
      case CONTEXT_MENU_GROUP_SHARE:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              String text = buildListeningText(selected);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, ResourceNames.getName(this, appNameResId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        return true;
      // Download, then play. A PLAY intent for this track and playlist is wrapped in a
      // PendingIntent and given to the cache service as the autoplay intent. Live streams and
      // items that cannot be downloaded are skipped silently, but the menu event still counts as
      // handled.
      case CONTEXT_MENU_GROUP_DOWNLOAD_AUTOPLAY:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            // Fresh request codes from IdGenerator keep this PendingIntent, and the load one
            // below, from matching ones created earlier with flags 0.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.mivorio.dev130378.app326599.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_MANAGER_PREFIX", Radio52893_PlaylistManager.getPrefsName());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev130378.app326599.extra.TITLE", title);
            }
            // A PendingIntent that reloads the same playlist file travels with the play request,
            // so the playlist can be rebuilt on the receiving side.
            Intent loadIntent = Radio52893_PlaylistManager.createLoadIntent(this, "Radio52893_playlist.json");
            playIntent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (service != null) {
              // A bound cache service is called directly. Without one, the same request goes out
              // as a DOWNLOAD intent with the source uri, the autoplay flag and the PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(selected.uri, false, true, service);
              } else {
                Intent downloadIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT", service);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
              return true;
            }
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            return true;
          }
        }
        return true;
      // Plain download with no autoplay, subject to the same downloadable and not-live checks as
      // above.
      case CONTEXT_MENU_GROUP_DOWNLOAD:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadFile(selected.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      // Cancelling needs a bound cache service; unlike download and delete, there is no intent
      // fallback.
      case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
        if (playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
            return true;
          }
        }
        return true;
      case CONTEXT_MENU_ITEM_PLAY:
      case CONTEXT_MENU_ITEM_OPEN:
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
      // Pause and stop act only when this row is the current track of the playlist the service
      // holds. Otherwise they do nothing. Autoplay is turned off before the intent is sent.
      case CONTEXT_MENU_ITEM_PAUSE:
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      case CONTEXT_MENU_ITEM_STOP:
        if (audioService != null && playlist != null
          && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          return true;
        }
        return true;
      // Rewinds a track. For the current track of the service's playlist, the player position is
      // reset as well as the cached progress. For any other row only the cached progress is set to
      // 0, which needs a bound cache service. The list is redrawn only when something changed.
      case CONTEXT_MENU_GROUP_RESET_ITEM:
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            audioService.resetPosition();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      // Deletes the cached file, directly through a bound cache service or with a DELETE intent.
      case CONTEXT_MENU_GROUP_DELETE_FILE:
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(selected.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.mivorio.dev130378.app326599.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // Fetched first, because onStart registers all receivers through it.
    localBroadcast = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio52893_activity_title);

    // The controls stub is inflated with the radio layout. Passing -1 (View.NO_ID) keeps the id
    // declared on the inflated root, which onToolbarSwatchReady later looks up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are found once and wired to onClick; a layout without one of them just leaves that
    // field null.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameResId == -1) {
      appNameResId = ResourceNames.getAppNameResId(this);
    }

    boolean trackInfoPending;
    // Restores the dialog text, refresh flags and status text. trackInfoPending becomes true when
    // the info dialog was showing or a lookup was still running, which changes the playlist load
    // below.
    if (bundle != null) {
      trackInfoPending = bundle.getBoolean(KEY_SHOWING_TRACK_INFO);
      showingTrackInfo = trackInfoPending;
      lastBadUrl = bundle.getString(KEY_LAST_BAD_URL);
      trackInfoItem = (AudioItem) bundle.getParcelable(KEY_GETTING_TRACK_INFO);
      if (trackInfoItem != null) {
        trackInfoPending = true;
      }
      trackInfoTitle = bundle.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = bundle.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = bundle.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = bundle.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = bundle.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = bundle.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = bundle.getInt(KEY_SCROLL_Y, 0);
      statusText = bundle.getString(KEY_STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshProgressPending = bundle.getBoolean(KEY_START_PROGRESS);
      refreshActionNeeded = bundle.getBoolean(KEY_NEED_REFRESH_ACTION);
      playlistExpandable = bundle.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    } else {
      trackInfoPending = false;
    }

    Intent intent = getIntent();
    // The AutoPlayTrack extra is read only on a fresh start, so a recreation after rotation does
    // not play the track again.
    if (intent != null && bundle == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }
    autoPlayPending = false;

    // If the manager is not already loading, an expandable playlist loads its saved JSON with a
    // maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day). It passes 0 instead when track
    // info is showing or pending. A fixed playlist is built right away from the resource arrays
    // and shown.
    if (!Radio52893_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio52893_track_types, R.array.Radio52893_track_files);
      if (playlistExpandable) {
        refreshActionNeeded = true;
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      } else {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio52893/radio_playlist_326599_130378_52893";
        Playlist.PlaylistExpander builder2 = builder.fromResources(this, R.array.Radio52893_track_files,
          R.array.Radio52893_track_titles, R.array.Radio52893_track_descriptions, R.array.Radio52893_track_types);
        builder2.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder2.shuffleMode = getPlaybackMode();
        builder2.repeatMode = Playlist.RepeatMode.OFF;
        builder2.ownerClassName = getClass().getName();
        playlist = builder2.build();
        refreshPlaylistView();
      }
    } else {
      // While a load is running, only a fresh start recomputes expandability, since a restore
      // already has it from the bundle. If the manager is expanding, the refresh spinner is
      // requested.
      if (bundle == null) {
        refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio52893_track_types,
          R.array.Radio52893_track_files);
      }
      if (Radio52893_PlaylistManager.isExpanding(this)) {
        updateRefreshAction();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys control music volume on this
    // screen.
    setVolumeControlStream(3);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }
    // -1 makes applyToolbarTheme take the icon color from the toolbar theme attribute.
    applyToolbarTheme(-1);
  }

  /**
   * Returns the title of the Activity, for logging.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio52893_activity_title);
  }

  /**
   * Returns the type of the activity, used in log messages
   */
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The class names this activity may treat as parents, read from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Sets the content view to R.layout.audio_main.
   */
  @Override
  protected void setContentView() {

    setContentView(R.layout.audio_main);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is pinned to the toolbar when sharing is enabled, otherwise removed. The
    // refresh item is kept only for expandable playlists. Its MenuItem is saved so
    // updateRefreshAction can put a spinner on it, and a spinner asked for before the menu existed
    // is applied now.
    final MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }

    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshActionNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        updateRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * Creates the Dialogs used by the Audio module.
   * @param id The ID of the dialog that will be created.
   */
  @Override
  protected Dialog onCreateDialog(int id) {

    // The info dialog is built once around trackInfoView. OK and cancel both clear
    // showingTrackInfo, so a later save does not restore it as open.
    switch (id) {

      case TRACK_INFO:
        trackInfoView = LayoutInflater.from(Radio52893.this).inflate(R.layout.audio_track_info, null);

        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(
          android.R.string.ok, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dlg, int which) {
             showingTrackInfo = false;
         }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dlg) {
              showingTrackInfo = false;
          }
        })
          .create();

      case GETTING_TRACK_INFO:

        // Indeterminate progress shown while the lookup runs. Cancelling it cancels the task and
        // clears trackInfoItem, so a later prepare does not restart the lookup. removeDialog
        // discards the dialog so the next show builds it fresh.
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(R.string.getting_track_info));
        dlg.setIndeterminate(true);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dlg) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(GETTING_TRACK_INFO);
            }
          }
        });
        return dlg;
      default:
        break;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Fills the track info dialog, or starts getting the track info.
   * @param id     The ID of the Dialog that should be prepared.
   * @param dlg     The Dialog object
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dlg) {
    super.onPrepareDialog(id, dlg);
    switch (id) {
      case TRACK_INFO:
        // Fills the dialog only while it is meant to be visible. Each of the five sections
        // (artist, album, year, stream info, description) toggles its heading, divider and text
        // together, so an empty value hides the whole section.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

          if (titleView != null) {
            // An empty title shows the no-title placeholder instead of a blank line.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the description is laid out; scrolling
              // earlier would be clamped against the old content height.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }



        }
        break;
      case GETTING_TRACK_INFO:
        // Runs each time the progress dialog is prepared and starts the lookup for trackInfoItem.
        // There are three routes: live streams query stream metadata, assets are read through a
        // file descriptor, and other items are read from their uri.
        final AudioItem item = trackInfoItem;

        if (item == null) {
          // The removal is posted, so the dialog goes away after onPrepareDialog returns rather
          // than while it is being prepared. This path is taken when the dialog comes back with no
          // lookup left to run, and a toast says so.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(GETTING_TRACK_INFO);
                Toast.makeText(Radio52893.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            });
          }
          break;
        }

        // Live streams get server metadata instead of file tags.
        if (item.type.isLiveStream()) {

          if (isNewUrl(item.uri)) { // Only query urls that have not already failed
            trackInfoItem = item;
            trackInfoTask = new MetadataTask(new MetadataTask.DownloadCallback() {
              @Override
              public void onMetadata(ShoutcastInfo info) {

                // showTrackInfo clears the task state and posts the dialog swap to the UI thread.
                Radio52893.this.showTrackInfo(item, info);
              }

              @Override
              public void onError(String url, int code) {
                // Only -1 and -3 mean the url will never give metadata. It is then remembered, so
                // isNewUrl skips it next time.
                if (code == -1 || code == -3) {
                  lastBadUrl = url;
                }
              }
            });
            ((MetadataTask) trackInfoTask).execute(item.uri);
          } else {
            // A url that failed before skips the network. The empty info leads fillTrackInfo to
            // show only the item's own title and description.
            showTrackInfo(item, ShoutcastInfo.empty());
          }

        } else {
          // The callback below is shared by the asset and stream tasks and receives the file tags,
          // or null when none were read.
          trackInfoItem = item;
          final TrackInfoCallback listener = new TrackInfoCallback() {

            /**
             * Displays the track info dialog.
             * @param info     May be null
             */
            @Override
            public final void onTrackInfo(final TrackInfo info) {

              // Cleared first, so a later save does not persist a finished lookup and cancelling
              // the old progress dialog has nothing to cancel.
              Radio52893.this.trackInfoTask = null;
              Radio52893.this.trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {

                    // The progress dialog is removed before the info dialog is shown, inside the
                    // same posted runnable, so the two never appear together.
                    removeDialog(GETTING_TRACK_INFO);

                    // The tag title is shown when the track has one, else the item's title. The
                    // tags carry no description, so the item's own is shown.
                    if (info != null) {

                      trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;

                      String description = item.description;

                      if (description == null) {
                        description = "";
                      }

                      trackInfoAlbum = info.album;
                      trackInfoArtist = info.artist;
                      trackInfoYear = info.year;
                      trackInfoShoutcast = "";
                      trackInfoDescription = description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACK_INFO);
                    } else {
                      // With no tags, the title and description come from the item and the artist,
                      // album, year and stream sections are blanked, which hides them.
                      trackInfoTitle = item.title;

                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoShoutcast = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(TRACK_INFO);
                    }
                  }
                });
              }
            }


          };

          // Asset paths are relative to the playlist folder when one is set: folder "music" and
          // uri "a.mp3" open "music/a.mp3".
          if (item.isAsset()) {
            trackInfoTask = new AssetInfoTask(listener);
            try {
              String assetPath = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
              }
              AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
              ((AssetInfoTask) trackInfoTask).execute(assetFileDescriptor);
            } catch (IOException e) {
              // If the asset cannot be opened, the dialog is still shown, filled from the item's
              // own fields by fillTrackInfo.
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() { // removeDialog must be called in the UI thread
                  @Override
                  public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    fillTrackInfo(item, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                  }
                });
              }
            }
          } else {
            // Non-asset items are read from their uri by StreamInfoTask through the same callback.
            trackInfoTask = new StreamInfoTask(listener);
            ((StreamInfoTask) trackInfoTask).execute(item.uri);
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Returns true if parent navigation should be enabled.
   */
  @Override
  protected boolean isParentReachable() {
    // Up navigation depends on the shared helper's check for the "material" style.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Called when the activity is removed from memory.
   */
  @Override
  protected void onDestroy() {
    // Cancels a running lookup so its callback does not post dialogs to a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * This method is called when an activity we launched exits.
   * @param requestCode The code we provided
   * @param resultCode The code the activity used to indicate how it ended
   * @param results Any information the activity wanted to pass to us
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent results) {
    // Back from the write-settings screen. If access is now granted and a request is waiting, the
    // storage-permission step continues with the stored code and position. Otherwise the pending
    // request is dropped.
    if (requestCode == REQUEST_SET_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingSoundType != -1) {
          ensureStorageThenSetSound(pendingRequestCode, pendingSoundType);
        }
      } else {
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, results);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Intent intent;
    switch (item.getItemId()) {
      // Only reports that there is no current track; no scrolling happens here.
      case R.id.goto_current_track:
        Toast.makeText(Radio52893.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // The list position is saved before the playlist is expanded again, so the scroll can be
      // restored once the new playlist shows.
      case R.id.refresh:
        savePlaybackPosition();
        startPlaylistExpand();
        handled = true;
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        break;

      // handled stays false for both shuffle items, so super.onOptionsItemSelected is still called
      // after the mode changes.
      case R.id.shuffle_mode_on:
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        break;

      case R.id.shuffle_mode_off:
        mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);

        break;

      // Repeat changes need a playlist; without one the item falls through to the superclass.
      case R.id.repeat_mode_off:

        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }

        break;
      case R.id.repeat_mode_all:

        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }

        break;
      case R.id.repeat_mode_single:

        if (playlist != null) {
          Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, Radio52893.this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
      // Share text, in order of preference: the service's now-playing text (skipped when it is the
      // no-track placeholder) followed by the current item's shareable uri; else the playlist's
      // current item; else "listening to" with the app name.
      case R.id.share:
        String text = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0) {
            if (!title.equals(getString(R.string.no_track))) {
              text = getString(R.string.listening_to, title);
            }
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri()) {

            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Nothing is playing, so share the track that would be played
          text = buildListeningText(playlist.getCurrentItem());
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, ResourceNames.getName(Radio52893.this, appNameResId));
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      default:
        break;
    }

    if (!handled) {
      boolean result = super.onOptionsItemSelected(item);
      return result;
    }

    return true;
  }

  /**
   * Saves the list position and playback state.
   */
  @Override
  protected void onPause() {
    // Saves the list position, player state and current track each time the activity leaves the
    // foreground.
    super.onPause();

    savePlaybackPosition();

    retainedOnConfigChange = false;
  }

  @Override
  protected void onRestart() {
    // After a restart, an expandable playlist checks the manager status. EXPANDED expands again,
    // SAVED reloads the file with a one-day maximum age, and any other status leaves the list as
    // it is.
    super.onRestart();
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio52893_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Binds the audio service and registers the broadcast receivers.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Read again on every start, so a preference change made elsewhere applies when the user
    // returns.
    playerType = PodcastPreferences.getPlayerType(this);

    // serviceBinding blocks a second bind while the first is still pending; onStop clears both
    // flags after unbinding.
    if (!audioServiceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev130378.app326599.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, which pairs with onStop
    // nulling it.
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev130378.app326599.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcast.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcast.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcast.registerReceiver(playlistReceiver, filter);
      }
    }

    // Uses whatever service reference is still held. Once the bind connects, onServiceConnected
    // refreshes again with the live service.
    refreshPlaybackUi();

  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written out on stop unless the manager is already saving.
    if (playlistExpandable && !Radio52893_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinds if bound or still binding, so a pending connection is released too.
    if (audioServiceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      serviceBinding = false;
    }
    if (audioReceiver != null) {
      localBroadcast.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcast.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcast.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Stops the progress loop and the blink. The time view is forced visible so it does not come
    // back hidden.
    if (timeCurrentView != null) {
        timeCurrentView.removeCallbacks(progressRunnable);
    }
    if (blinkTimer != null && timeCurrentView != null) {
        blinkTimer.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }
    // The cached views are dropped so they are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int iconColor) {
    // -1 means the swatch had no color, and the controls keep their background; the icon color is
    // still applied.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarTheme(iconColor);
  }

  /**
   * Updates UI buttons to indicate playback state.
   * @param playing       Indicates whether we are playing
   */
  private void updatePlayPauseButtons(boolean playing) {

    // The pause button shows only when the service is playing this activity's playlist. Example:
    // the service is playing another playlist, so playing is true but playingPlaylist is false,
    // and the play button stays visible.
    boolean playingPlaylist = playing && isPlayingOurPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playingPlaylist) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playingPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * Handles onClick events for buttons on the main screen.
   */
  @Override
  public void onClick(View view) {
    AudioService service;
    if (view == null) {
      return;
    }

    Intent intent;
    Playlist.ShuffleMode shuffleMode;
    Playlist.RepeatMode repeatMode;

    int id = view.getId();

    if (id == R.id.play) {

      service = audioService;
      if (service != null) {

        // The service gets this playlist before the PLAY intent, so the index sent (the current
        // one, or 0 with no playlist) refers to these tracks.
        service.setPlaylist(playlist); // Ensure the audio service has the current Playlist
        service.playerType = 3;
        intent = new Intent(service.getPlayAction(), null, Radio52893.this, service.getClass());
        intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 3);
        startService(intent);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }


    } else if (id == R.id.pause) {

      service = audioService;
      if (service != null) {
        intent = new Intent(service.getPauseAction(), null, Radio52893.this, service.getClass());
        startService(intent);

      }
    } else if (id == R.id.stop) {

      service = audioService;
      if (service != null) {
        intent = new Intent(service.getStopAction(), null, Radio52893.this, service.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {

      // Previous and next go through the service only when it holds this playlist. Otherwise only
      // the local cursor moves and the list is redrawn, with nothing played.
      if (isPlayingOurPlaylist()) {
        service = audioService;
        intent = new Intent(service.getPreviousAction(), null, Radio52893.this, service.getClass());
        startService(intent);

      } else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else {
        Toast.makeText(Radio52893.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {

      if (isPlayingOurPlaylist()) {
        service = audioService;
        intent = new Intent(service.getNextAction(), null, Radio52893.this, service.getClass());
        startService(intent);

      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceMode.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(Radio52893.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {

      // Toggles from the stored or derived mode, not from the playlist field, so the button agrees
      // with what getPlaybackMode reports.
      if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {

      // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and a missing playlist or mode counts as OFF.
      repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;

          setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));

          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;


          setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }

  }

  /**
   * Sets the shuffle mode, stores it and outputs a toast message
   * @param toastMsg          The message to display
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {

    // Updates the activity's playlist and the service's playlist, which may be the same object.
    // The mode is stored under PLAYLIST_MODE with commit(), which writes synchronously, so
    // getPlaybackMode reads the new value at once.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist playlist2;
    if (audioService != null) {
      playlist2 = audioService.getPlaylist();
    } else {
      playlist2 = null;
    }
    if (playlist2 != null) {
      playlist2.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Sets the repeat mode, stores it and outputs a toast message
   * @param toastMsg          The message to display
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    // Sets the mode on the service and the local playlist and stores its name under REPEAT_MODE,
    // in the same way as setShuffleMode.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastMsg != null && toastMsg.length() > 0) {
      showToast(toastMsg);
    }
  }

  /**
   * Updates the user interface after an advertisement is loaded.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Reloads the ad into the content layout after the delayed ad load.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Saves the track info state, the refresh state, the expandable flag and the status text.
   * @param savedInstanceState       The object to store the values into
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // A lookup still in flight is saved so that recreation treats track info as pending.
    if (trackInfoItem != null) {
      savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
    }

    savedInstanceState.putString(KEY_LAST_BAD_URL, lastBadUrl);
    savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

    // The scroll offset is read from the live view only while the dialog is showing; otherwise the
    // last stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt(KEY_SCROLL_Y, trackInfoScrollY);
      }
    }
    savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    savedInstanceState.putBoolean(KEY_START_PROGRESS, refreshProgressPending);
    savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
    savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
    savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept for a configuration change; onPause clears the mark.
    retainedOnConfigChange = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onUserLeaveHint() {

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();

  }

  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager to load the named JSON file no older than maxAgeMillis. The answer arrives
    // as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expand.
    Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.action.LOAD", null, this,
      Radio52893_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52893_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  private void startPlaylistExpand() {
    // A playlist with this screen's path, modes and owner class is handed to the manager through
    // its static setter before the service is started. The expand request carries the four
    // resource arrays and asks for a save afterwards. The spinner then shows until
    // PLAYLIST_EXPANDED or an expand error.
    Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Radio52893_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio52893/radio_playlist_326599_130378_52893";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaybackMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio52893_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52893_track_files);
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52893_track_titles);
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
      R.array.Radio52893_track_descriptions);
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52893_track_types);
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52893_playlist.json");
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    updateRefreshAction();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.action.SAVE", null, this,
      Radio52893_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.FILENAME", "Radio52893_playlist.json");
    // The playlist is handed over through the same static slot the manager uses, just before the
    // SAVE request goes out.
    Radio52893_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Shows the playlist in the list and starts a pending auto-play.
   */
  private void refreshPlaylistView() {
    // Creates the adapter the first time and swaps the playlist on later calls, then scrolls to
    // the saved first visible row.
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio52893));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Autoplay runs only when both the playlist and the service exist. An explicit track wins over
    // the pending flag. It plays only if the service is stopped, or paused on a different
    // playlist. Because && binds tighter, a service paused on this playlist keeps its paused
    // track. autoPlayTrack is consumed even when nothing plays.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !matches) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences() {
    // Audio settings live in a private preferences file shared by name, not in this activity's own
    // preferences.
    return getSharedPreferences("com.mivorio.dev130378.app326599.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getPlaybackMode() {
    // A stored name is turned back into the enum; Enum.valueOf throws IllegalArgumentException for
    // a name no constant has.
    String stored = getAudioPreferences().getString("PLAYLIST_MODE", null);
    Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
    // With nothing stored, the order is the playlist's mode, then the service's, then SEQUENTIAL.
    if (mode == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      mode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return mode;
  }

  /**
   * Stores the list position, the playback state and the current track.
   */
  private void savePlaybackPosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example an empty list, so 0 is stored instead.
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", position);
          if (playlist != null) {
            // The player state and current index are saved only when a playlist exists; listIndex
            // is always written.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private boolean isPlayingOurPlaylist() {
    // True only when the service holds a playlist that isSamePlaylist says matches this one; most
    // playback UI updates depend on it.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private void updateRefreshAction() {
    boolean pending;
    // If the menu is not built yet, the request is kept in refreshProgressPending and
    // onCreateOptionsMenu applies it.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      pending = false;
    } else {
      pending = true;
    }
    refreshProgressPending = pending;
  }

  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      // Removes the spinner and clears any pending request, so a later menu build does not bring
      // it back.
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshProgressPending = false;
  }

  /**
   * Returns true if the url has not already failed to give metadata.
   */
  private boolean isNewUrl(String url) {
    // A null url counts as already failed, so no query is started for it.
    return url != null && !url.equals(lastBadUrl);
  }

  private boolean isCachedFileReadable(String filePath) {
    // Only checks that the cache service's path for the entry exists on disk.
    return audioCacheService != null && filePath != null && filePath.length() > 0
      && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  /**
   * Builds the share text for a playlist item.
   */
  private String buildListeningText(AudioItem item) {
    // The title gets a parenthesised detail list of the non-empty artist, album and year. Title
    // "Song" with artist "A" and year "1999" gives "Song (A, 1999)"; album "B" alone gives "Song
    // (B)"; year alone gives "Song (1999)".
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (!hasAlbum) {
            if (hasYear) {
              details = details + year;
            }
          } else {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        // The title is non-empty here, so a shareable uri is joined with one space. With no title,
        // the uri alone is used when present.
        text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          text = item.uri;
        }
      }
    }
    // The result goes through the listening_to string unless the text is empty.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  /**
   * Shows the track info dialog for a live stream.
   */
  private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Task state is cleared right away, and the dialog swap is posted because callers may run off
    // the UI thread.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(GETTING_TRACK_INFO);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO);
        }
      });
    }
  }

  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String shoutcastText;
    // info is compared by reference with ShoutcastInfo.empty(). A non-empty stream title goes
    // under the item title after two line separators. The stream block lists online status (any
    // nonzero status counts as online), current and unique listeners, peak, maximum and bitrate.
    if (info != null && info != ShoutcastInfo.empty()) {
      String newline = System.getProperty("line.separator");
      trackInfoTitle = info.getStreamTitle().length() > 0 ? item.title + newline + newline + info.getStreamTitle() : item.title;
      shoutcastText = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
        .append(newline)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners),
          Integer.valueOf(info.uniqueListeners)))
        .append(newline)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
        .append(newline)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
        .append(newline)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
        .toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are blanked so those sections hide for live streams; the item
    // description is kept.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Hands a newly loaded playlist to the audio service, keeping the current track where the service already plays it.
   */
  private void updateServicePlaylist(Playlist newPlaylist) {
    // Moves the service to the new playlist while keeping its current track. If the service's
    // playlist is not equal to ours and is a different playlist, the service is left alone.
    // Otherwise, when the old index no longer points at the playing item, the index is searched
    // again in the new playlist, first by item and then by uri.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        Playlist.prepare();

        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int oldIndex = servicePlaylist.getCurrentIndex();

          if (oldIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              oldIndex = newPlaylist.indexOf(currentItem);
              if (oldIndex == -1) {
                oldIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              oldIndex = -1;
            }
          }
          // An index that was not found (-1) leaves the new playlist's current index as it is.
          if (newPlaylist.isValidIndex(oldIndex)) {
            newPlaylist.setCurrentIndex(oldIndex);
          }
        }

        // The new playlist takes the service's playback state so the list rows show it correctly.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Handles the PlaylistManager broadcasts: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Computed before playlist is replaced, so it compares the service's playlist against the
        // old one; a service with no playlist also qualifies.
        boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();

        Playlist playlist2 = Radio52893_PlaylistManager.getCurrentPlaylist();

        if (playlist2 != null) {

          playlist = playlist2;

          // A loaded playlist always starts with repeat off and the stored shuffle mode.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          updateServicePlaylist(playlist);
          refreshPlaylistView();

          // The loaded playlist is written straight back through the manager.
          savePlaylist();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          refreshPlaybackUi();


          // A service already paused on this playlist starts the blink, just as a Paused broadcast
          // would.
          if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from the resource arrays.
        startPlaylistExpand();
      } else if ("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean autoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();

        Playlist playlist2 = Radio52893_PlaylistManager.getCurrentPlaylist();

        if (playlist2 != null) {

          playlist = playlist2;


          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          updateServicePlaylist(playlist);
          refreshPlaylistView();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }


        }

        // The spinner is hidden even when the manager had no playlist to hand back.
        hideRefreshProgress();

      } else if ("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.mivorio.dev130378.app326599.Radio52893.PlaylistManager.broadcast.ERROR".equals(action)) {

        String status = intent.getStringExtra("com.mivorio.dev130378.app326599.PlaylistManager.extra.STATUS");

        if (status != null) {
          // PlaylistStatus.valueOf throws on an unknown status name. Only an expand error changes
          // the UI: it hides the spinner.
          PlaylistStatus status2 = PlaylistStatus.valueOf(status);
          switch (status2) {
            case ERROR_LOADING:

              break;
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:

              break;
          }
        }
      }
    }
  }


  /**
   * Takes the bound audio service, hands it the current playlist and starts a pending auto-play.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder holds a reference to the service; get() is read once and may yield null, which
      // the checks below allow for.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      audioServiceBound = true;

      refreshPlaybackUi();


      if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {

        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist playlist2 = audioService.getPlaylist();

        // A service with no playlist, or an empty one, gets ours without autoplay. If it already
        // holds the same playlist, the activity adopts the service's instance so both share one
        // current index, and the adapter is pointed at it.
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

        // A track from the launching intent plays first; otherwise the pending flag plays track 0.
        // Both are cleared so the autoplay happens only once.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {

          if (autoPlayPending) {
            playTrack(0);
            autoPlayPending = false;
          }
        }

      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the bound flag is cleared. audioService keeps its reference, so calls made after a
      // disconnect still go to the old service object.
      audioServiceBound = false;
    }

  };

  private void refreshPlaybackUi() {
    // Acts only when the service holds this playlist. The title is written only when no title view
    // is cached, and the progress loop is reposted so exactly one copy runs while playing.
    if (audioService != null && isPlayingOurPlaylist()) {

      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        // Update current time
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressRunnable);
          timeCurrentView.postDelayed(progressRunnable, 1000);

        }
      } else {
        setTimeText("0:00");
      }

      // Set play or pause button based on whether we're playing
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      // On connect, the cache service is pointed at the shared cache file and preloads this
      // screen's own cache file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.preloadFile("Radio52893_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      serviceHelper = null;
    }

  };

  /**
   * Makes the track current and asks the audio service to play it.
   * @param position         The position of the track in the list
   */
  private void playTrack(int position) {

    // The index is set first so the service receives the playlist with the right current track.
    // The item is fetched through the adapter, and nothing happens unless it exists and a service
    // is present.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, Radio52893.this, audioService.getClass());
      intent.putExtra("com.mivorio.dev130378.app326599.extra.TRACK_INDEX", position);
      startService(intent);

      // Forces the next refresh to rewrite the title for the new track.
      trackTitleView = null;

      // Bind to the service if we aren't bound yet
      if (!audioServiceBound) {

        // Binding with the same PLAY intent connects the service when it is not bound yet;
        // otherwise the UI refreshes at once.
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {

        refreshPlaybackUi();

      }
    }


  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev130378.app326599.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Updates the playback controls from the audio service broadcasts.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      // Broadcasts about another playlist are ignored, so this screen's controls reflect only its
      // own tracks.
      if (!isPlayingOurPlaylist()) {
        return;
      }

      if ("com.mivorio.dev130378.app326599.broadcast.STATE_CHANGED".equals(action)) {

        String state = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.STATE");
        intent.getIntExtra("com.mivorio.dev130378.app326599.extra.PLAYER_TYPE", 0);

        // Preparing shows the pause button and resets progress to zero. Playing refreshes the UI.
        // Paused shows the play button and starts the blink. Stopped resets progress and clears
        // the title unless it is the no-track placeholder. Every state except Paused stops the
        // blink and leaves the time visible.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");

            break;
          case Playing:

            refreshPlaybackUi();

            updatePlayPauseButtons(true);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }


            break;
          case Paused:

            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              blinkTimer.start();
            }

            break;
          case Stopped:

            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText("0:00");

            updatePlayPauseButtons(false);

            if (blinkTimer != null) {
              if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
              }
            }

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;
          default:
            break;
        }


        // The list is redrawn after every state broadcast so the row indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev130378.app326599.broadcast.POSITION_CHANGED".equals(action)) {

        // The seek position updates the bar when there is one, and always updates the time text.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);

          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app326599.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev130378.app326599.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

        String text1 = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no-track placeholder. While stopped, non-empty text is blanked
        // unless the current status already is the placeholder.
        if (text1 != null && text1.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text1 = "";
          }
        } else {
          text1 = getString(R.string.no_track);
        }
        setTrackTitle(text1);
      } else if ("com.mivorio.dev130378.app326599.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.mivorio.dev130378.app326599.broadcast.ERROR".equals(action)) {

        // Playback errors replace the title text; a broadcast with no message changes nothing.
        String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");

        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }


  private boolean canWriteSettings() {
    // From API 23, writing system settings such as the default ringtone needs the user-granted
    // WRITE_SETTINGS access; earlier versions need no check.
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    return true;
  }


  private boolean hasTelephony() {
    TelephonyManager telephony = (TelephonyManager)
      getSystemService(Context.TELEPHONY_SERVICE);
    // True when there is no TelephonyManager or its phone type is anything other than
    // PHONE_TYPE_NONE.
    return telephony == null
      || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void ensureStorageThenSetSound(int requestCode, int soundType) {
    // The request is stored first, because both the rationale dialog and the permission result
    // read it back later.
    pendingRequestCode = requestCode;
    pendingSoundType = soundType;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // With storage permission missing, a rationale dialog appears first when the system asks for
      // one; otherwise the request goes out directly. The request code is the sound code 1, 2 or
      // 3, so onRequestPermissionsResult can map it back.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio52893.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingSoundType = -1;
                break;
              default:
                pendingRequestCode = -1;
                pendingSoundType = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingSoundType = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    } else {
      // Permission is already granted, so the sound is set right away and the pending request
      // cleared.
      switch (requestCode) {
        case 1:
          setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(soundType, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingSoundType = -1;

    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    // Codes 1, 2 and 3 set the sound only if the first result is granted. The pending pair is
    // cleared after any result, so a denial or an unknown code leaves nothing waiting.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingSoundType = -1;
  }

  private void requestSettingsPermission(int requestCode, int soundType) {
    pendingRequestCode = requestCode;
    pendingSoundType = soundType;
    // OK opens the system write-settings page for this package, and the result returns to
    // onActivityResult under REQUEST_SET_SETTINGS_PERMISSION. Cancel, any other button or
    // dismissal clears the pending request.
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dlg, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev130378.app326599"));
            startActivityForResult(intent, REQUEST_SET_SETTINGS_PERMISSION);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
            pendingRequestCode = -1;
            pendingSoundType = -1;
            break;
          default:
            pendingRequestCode = -1;
            pendingSoundType = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dlg) {
        pendingRequestCode = -1;
        pendingSoundType = -1;
      }
    });
  }

  /**
   * Asks SetRingtoneService to set the item as a sound, if external storage is mounted
   * @param ringtoneType Should be RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
   */
  private void setAsSound(int index, int ringtoneType) {


    // Checks run in order: external storage mounted, playlist present, index valid, not a live
    // stream, and telephony for ringtones. Each failure shows a toast and returns before the
    // service is started.
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      String type = soundTypeLabel(ringtoneType);
      String message = getString(R.string.unable_to_set_no_external_storage, type);

      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }


    // Can't set a ringtone on WiFi-only devices

    if (!hasTelephony()) {
      if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
      }
    }


    // The item, playlist folder and sound type go to SetRingtoneService; its outcome comes back as
    // a broadcast to SetRingtoneReceiver.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

    intent.putExtra("com.mivorio.dev130378.app326599.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

    startService(intent);
  }

  /**
   * Returns the localized type of a ringtone, notification or alarm
   */
  private String soundTypeLabel(int ringtoneType) {
    int labelId;
    // Any type other than the three RingtoneManager constants throws IllegalArgumentException.
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        labelId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        labelId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(labelId);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // One listener handles both buttons and tells them apart by the which argument; dismissing the
    // dialog goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  private void setTrackTitle(String title) {
    // statusText is updated even when the view is missing, so saved state and the stop logic still
    // see the latest title.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String time) {
    // The time view is looked up lazily and cached; a layout without it just skips the update.
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  /**
   * Shows a toast message
   * @param message          The message
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The single toast is created with empty text and then reused, so only its text changes
      // between messages.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Colors the playback controls with the icon color taken from the toolbar theme.
   * @param iconColor       The icon color, or -1 to take it from the toolbar theme
   */
  private void applyToolbarTheme(int iconColor) {
    // -1 takes the color from the toolbar theme's text color. If the theme attribute is missing,
    // the previous iconColor stays. toolbarIconColor then becomes the theme accent, falling back
    // to the icon color.
    if (iconColor == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Radio52893.this, toolbarTheme));
        this.iconColor = iconColor;
      }
    } else {
      this.iconColor = iconColor;
    }

    toolbarIconColor = this.iconColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      toolbarIconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(Radio52893.this, toolbarTheme), this.iconColor);
    }

    // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
    // replaces its color; the title and time text get the same color.
    ImageView imageView2 = (ImageView) findViewById(R.id.play);
    if (imageView2 != null) {
      imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView2 = (ImageView) findViewById(R.id.pause);
    if (imageView2 != null) {
      imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.iconColor);
    }

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(this.iconColor);
    }
    imageView2 = (ImageView) findViewById(R.id.stop);
    if (imageView2 != null) {
      imageView2.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Brings the cache states of the playlist items in line with the cached files and the player.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio52893 mActivity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // Reconciles each item's cache entry with the files on disk and with the player, returning
      // whether any row needs redrawing.
      Playlist playlist = mActivity.playlist;
      boolean isChanged = false; // true if the list needs to be refreshed

      if (playlist != null && mActivity.audioCacheService != null) {
        // Both checks are read once up front, so the whole pass uses the same storage and network
        // answers.
        boolean isWifiAllowed = NetworkState.isStorageAvailable();
        boolean isOnline = NetworkState.isOnline();

        if (mActivity.audioService != null) {
          boolean isCurrentPlaylist = mActivity.playlist.isSamePlaylist(mActivity.audioService.getPlaylist());
          // When the service plays another playlist, an empty item stands in, so no row counts as
          // current.
          AudioItem currentItem = isCurrentPlaylist ? mActivity.audioService.getCurrentItem() : AudioItem.empty();
          int size = mActivity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = mActivity.playlist.getItem(i);

            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);

            if (mActivity.audioCacheService.isDownloaded(uri)) {
              CacheItem newItem = mActivity.audioCacheService.getItem(uri);

              // Pinned entries are unpinned when storage is unavailable or the file is gone. A
              // DOWNLOADED entry is pinned when its file is readable, or reset to NONE when it is
              // not. Both cases mark the list changed.
              if (newItem.pinned) {
                if (!(isWifiAllowed && mActivity.isCachedFileReadable(newItem.filePath))) {
                  mActivity.audioCacheService.setFlag(uri, false);
                  isChanged = true;
                }
              } else if (newItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isWifiAllowed && mActivity.isCachedFileReadable(newItem.filePath)) {
                  mActivity.audioCacheService.setFlag(uri, true);
                } else {
                  mActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                isChanged = true;
              }

              CacheItem.CacheState updatedState = newItem.state;

              // Queued entries start downloading only while online, and only for downloadable,
              // non-live items. Playing or streaming entries that are not the service's current
              // item are marked STOPPED.
              if (isOnline && updatedState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  mActivity.audioCacheService.downloadFile(item.uri);
                }
              } else if ((updatedState == CacheItem.CacheState.PLAYING || updatedState == CacheItem.CacheState.STREAMING)
                && (!isCurrentPlaylist || !isCurrentItem)) {
                mActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                isChanged = true;
              }
            }

            // The current item's cache state follows the player: STREAMING or PLAYING while
            // playing, PAUSED while paused.
            if (isCurrentPlaylist && isCurrentItem) {
              // If the player is playing this item, make sure the cache reflects this.

              if (mActivity.audioService.isPlaying()) {
                if (mActivity.audioService.isStreaming()) {
                  mActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                } else {
                  mActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                }

                isChanged = true;
              } else if (mActivity.audioService.isPaused()) {
                mActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                isChanged = true;
              }
            }
          }
        } else {
          // Without a service only the pinned and downloaded reconciliation runs; no play states
          // are touched.
          int size = mActivity.playlist.size();

          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem item = mActivity.playlist.getItem(i);

            if (item == null) {
              continue;
            }
            String uri = item.uri;

            if (mActivity.audioCacheService.isDownloaded(uri)) {
              CacheItem newItem = mActivity.audioCacheService.getItem(uri);

              if (newItem.pinned) {
                if (!(isWifiAllowed && mActivity.isCachedFileReadable(newItem.filePath))) {
                  mActivity.audioCacheService.setFlag(uri, false);
                  isChanged = true;
                }
              } else if (newItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isWifiAllowed && mActivity.isCachedFileReadable(newItem.filePath)) {
                  mActivity.audioCacheService.setFlag(uri, true);
                } else {
                  mActivity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                isChanged = true;
              }
            }
          }
        }
      } else if (mActivity.playlist != null) {
        AudioCacheService service = mActivity.audioCacheService;
      }

      // Boxed because the raw AsyncTask passes its result to onPostExecute as an Object.
      return new Boolean(isChanged);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean isChanged = (Boolean) result;
      // Redraws the list only when something changed and the task was not cancelled, since onStop
      // cancels it when the activity is no longer shown.
      if (!isCancelled() && isChanged && mActivity.recyclerView != null) {
        RecyclerView.Adapter adapter = mActivity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

}
