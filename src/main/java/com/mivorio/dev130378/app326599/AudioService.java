package com.mivorio.dev130378.app326599;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with setPlaylist. Screens bind it to read its state and
 * send it PLAY, PAUSE, STOP, NEXT and PREVIOUS intents; it answers with local broadcasts and keeps
 * a notification with its controls while a track is loaded. A PLAY for a playlist it doesn't hold
 * (from a PendingIntent, with no screen around) first has the playlist's manager load it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PACKAGE_NAME = "com.mivorio.dev130378.app326599";
    private static final String ACTION_PLAY = PACKAGE_NAME + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE_NAME + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE_NAME + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE_NAME + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE_NAME + ".audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PACKAGE_NAME + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE_NAME + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PACKAGE_NAME + ".extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PACKAGE_NAME + ".extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE_NAME + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PACKAGE_NAME + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE_NAME + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE_NAME + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PACKAGE_NAME + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE_NAME + ".broadcast.ERROR";
    // The channel AudioCacheService posts to as well.
    private static final String CHANNEL_ID = "audio_cache";

    /**
     * The running instance, for the static hooks the playlist managers call on their worker
     * threads.
     */
    private static volatile AudioService instance;

    /** Set by the screens (3, the stream player) and sent back with STATE_CHANGED. */
    public int playerType;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private boolean prepared;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";

    // A deferred PLAY: the track to play once the manager has loaded this playlist.
    private boolean autoPlay;
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    /** A playlist manager read a saved playlist (called on its worker thread). */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /**
     * A playlist manager is about to expand this playlist (called on its worker thread). The
     * service only ever plays the expanded list a screen hands it, so it keeps nothing of this one.
     */
    public static void onPlaylistExpanded(Playlist original) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        dropPending();
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only binds; a restarted service gets no intent.
        if (intent != null && intent.getAction() != null) {
            final String action = intent.getAction();
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
                skip(ACTION_NEXT.equals(action));
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play from; what plays now goes on playing. */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist != null) {
            playlist = newPlaylist;
            playlist.playerState = state;
        }
    }

    /** The track that was started, or null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /** Milliseconds into the track, or -1 while no track is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    // Preparing counts as playing, as the screens show it so.
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // The track comes from the network, not from the app's assets.
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** false cancels a deferred PLAY that waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            dropPending();
        }
    }

    /** Lets go of the current track, so it starts from the beginning when played again. */
    public void resetPosition() {
        stop();
        broadcastPosition(0);
    }

    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            deferPlay(intent, playlistId, index);
        } else {
            playTrack(index);
        }
    }

    /**
     * Plays the track at index, or the current one when index is not valid. The track already
     * loaded resumes when paused.
     */
    private void playTrack(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Set here, not in startTrack: a track from outside starts the shuffle order again.
        playlist.setCurrentIndex(index);
        if (state != PlaybackState.Stopped && playlist.getItem(index).isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                setState(state);
            }
        } else {
            startTrack(index);
        }
    }

    private void startTrack(int index) {
        releasePlayer();
        currentItem = playlist.getItem(index);
        nowPlayingText = currentItem.title != null ? currentItem.title : "";
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.putExtra(EXTRA_TRACK_INDEX, index);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        send(intent);
        setState(PlaybackState.Preparing);
        intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(intent);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            // a missing asset, or a uri the player can't take
            fail();
        }
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
            broadcastPosition(player.getCurrentPosition());
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            // A track still preparing is not started when it is ready.
            if (prepared) {
                player.pause();
            }
            setState(PlaybackState.Paused);
        }
    }

    // Keeps the playlist and its index.
    private void stop() {
        dropPending();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Moves to the next or previous track, which plays if a track is loaded. At the end of the
     * playlist nothing changes unless it repeats all tracks.
     */
    private void skip(boolean forward) {
        if (playlist != null) {
            AudioItem item = forward ? playlist.next(Playlist.AdvanceMode.MANUAL) : playlist.previous();
            if (item != null) {
                if (state != PlaybackState.Stopped) {
                    startTrack(playlist.getCurrentIndex());
                } else {
                    // Only the cursor moves; the state broadcast redraws the screen's rows.
                    send(new Intent(BROADCAST_TRACK_CHANGED));
                    setState(PlaybackState.Stopped);
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    // Moves on as the playlist's repeat and shuffle modes say, or stops at its end.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC) != null) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // Stopped first, which blanks the screens' title, then the message they show in its place.
    private void fail() {
        String title = nowPlayingText;
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, title));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Remembers the track, shows its title in the notification and has the playlist's manager
     * load the playlist; onPlaylistLoaded then plays it. The manager's PLAYLIST_NOT_LOADED or
     * ERROR drops it.
     */
    private void deferPlay(Intent intent, String playlistId, int index) {
        dropPending();
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (loadIntent == null || prefix == null) {
            return;
        }
        autoPlay = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pendingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent data) {
                dropPending();
                if (state == PlaybackState.Stopped) {
                    stopSelf();
                }
            }
        };
        broadcastManager.registerReceiver(pendingReceiver, filter);
        String title = intent.getStringExtra(EXTRA_TITLE);
        startForeground(R.id.audio_player_notification, buildNotification(title != null ? title : ""));
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            dropPending();
        }
    }

    private void playPending(Playlist loaded) {
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingIndex;
            dropPending();
            setPlaylist(loaded);
            playTrack(index);
        }
    }

    private void dropPending() {
        if (pendingReceiver != null) {
            broadcastManager.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
            if (state == PlaybackState.Stopped) {
                stopForeground(true);
            }
        }
        pendingPlaylistId = null;
    }

    /** Updates the playlist's state, tells the screens and shows the state in the notification. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification(nowPlayingText));
        } else {
            startForeground(R.id.audio_player_notification, buildNotification(nowPlayingText));
        }
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        send(intent);
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Play or pause, and stop; a tap opens the screen that owns the playlist. The notification can
     * only be swiped away while paused.
     */
    private Notification buildNotification(String title) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        if (isPlaying()) {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_pause),
                    PendingIntent.getService(this, 1, new Intent(ACTION_PAUSE, null, this, AudioService.class), 0));
        } else if (isPaused()) {
            Intent play = new Intent(ACTION_PLAY, null, this, AudioService.class);
            play.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_play),
                    PendingIntent.getService(this, 2, play, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_stop),
                PendingIntent.getService(this, 3, new Intent(ACTION_STOP, null, this, AudioService.class), 0));
        // While a deferred PLAY waits, the screen of the playlist being loaded.
        String owner = pendingPlaylistId != null ? pendingPlaylistId : playlist != null ? playlist.id : null;
        if (owner != null) {
            Intent screen = new Intent().setClassName(this, owner);
            screen.putExtra("fromNotification", true);
            screen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
