/*
 * Keeps a map of cached audio entries for one selected cache file and coordinates four helper
 * services around it: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches uris, and AudioCacheUpdater records a finished download into a cache file
 * that is no longer current. Requests arrive through bound calls or onStartCommand actions, which
 * start those services with intents. Their results come back as local broadcasts to four inner
 * receivers, which update the current map and re-broadcast AudioCache.broadcast actions. A static
 * filename-to-map registry keeps maps reachable by name across file switches and saves. The
 * receivers share currentFile, loadingFile, savingFile, pendingDownloads and activeDownloads with
 * the request methods; the service enters the foreground when it starts a download, and when its
 * count reaches zero it saves if a status change is newer than the last completed save.
 */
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingTask {

    /**
     * Name of the cache file whose map is held in cache; it starts empty, so the first selectFile
     * call switches with fromStorage set, keeping state recorded before any file was selected.
     */
    private String currentFile = "";
    /**
     * A load deferred until the running save ends; each saver result for savingFile (SAVED,
     * CANCELLED or ERROR) loads it and clears it, and loadFile clears it when that same name is
     * loaded.
     */
    private String pendingLoadFile = "";
    /**
     * Name of the load in flight; loadFile refuses a second load for it, and the loader receiver
     * clears it on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR. It stays null
     * until onCreate sets it to an empty string.
     */
    private String loadingFile;
    /**
     * Name of the save in flight; startSaver skips a new save for the same name, and saver results
     * for any other name are ignored. Starting a save for a different name replaces it, so only
     * the latest save is followed.
     */
    private String savingFile;
    AudioCacheMap cache;
    /**
     * lastChangeTime is stamped on every status change and after a load is applied; lastSaveTime
     * takes savingTime when a save completes; savingTime is the start time of the tracked save.
     * hasUnsavedChanges compares the first two.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;
    /**
     * Receives each status change, when non-null, after the STATUS_CHANGE broadcast has been sent.
     */
    private PendingTask.StatusCallback listener;
    /**
     * Number of downloads started by download() whose end has not been seen; it is lowered only
     * for a key still in pendingDownloads and clamped at zero, and reaching zero triggers
     * saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys of downloads in flight; created on first add and set back to null whenever a removal
     * leaves it empty, so null means none.
     */
    private Set<String> pendingDownloads;

    public AudioCacheService() {
        super();
        // A map exists from construction so calls made before onCreate have one; onCreate keeps it
        // unless it is null or AudioCacheMap.EMPTY.
        cache = new AudioCacheMap(deleteCallback);
    }

    /**
     * Static, so entries outlive a single service instance and the cache reference cleared in
     * onDestroy; created lazily by registerCache as a ConcurrentHashMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Stores cache under filename, or removes the entry when cache is null; a null or empty
     * filename is ignored. For example registerCache("a", null) after registerCache("a", m) makes
     * getCache("a") return null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    /**
     * path must not be null; an empty path or the current file does nothing. With no current file,
     * the switch is made with fromStorage set so entries recorded so far are kept. Otherwise the
     * current map is registered under its name and saved, then the switch is made without
     * fromStorage, so an unregistered new file starts from a fresh map instead of inheriting the
     * old entries. With a null cache the switch is made directly without fromStorage.
     */
    public void selectFile(final String path) {
        if (path.length() > 0) {
            if (cache != null) {
                if (path.equals(currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchToFile(path, true);
                    return;
                }
                // Registering first keeps the old map reachable by name once switchToFile replaces
                // cache.
                registerCache(currentFile, cache);
                saveCache(currentFile);
            }
            switchToFile(path, false);
        }
    }

    /**
     * Saves only when a status change is newer than the last completed save; startSaver ignores an
     * empty currentFile or a null cache, so nothing starts before a file is selected.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            final long now = System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Installed on every map this service creates or adopts; a successful delete broadcasts
     * DELETED, a failed one broadcasts ERROR with a message naming the path and the key as FILE.
     */
    private final AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener() {
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Records a "notfound_" flag for path in the private "AudioCacheService" preferences;
     * preloadFile reads the same key and skips any file flagged this way. apply writes
     * asynchronously, so the call returns before the flag reaches disk.
     */
    private static void markFileNotFound(Context ctx, String path) {
        if (path != null && path.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + path, Boolean.TRUE);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Only a non-empty path with a map starts a save, and a path equal to savingFile is skipped so
     * repeated requests during one save do not start a second one.
     */
    private void startSaver(String path, AudioCacheMap cache) {
        if (path != null && path.length() > 0 && cache != null) {
            if (!path.equals(savingFile)) {
                final Intent intent = new Intent(this,
                        AudioCacheSaver.class);
                // The saver receives only the filename, so the map is put in the registry under
                // that name first.
                registerCache(path, cache);
                intent.putExtra(
                        "com.mivorio.dev130378.app326599.extra.FILENAME",
                        path);
                savingFile = path;
                // Taken as lastSaveTime when SAVED arrives for this file, so changes stamped after
                // this moment stay unsaved.
                savingTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService from API 26 and startService below it.
                ContextCompat.startForegroundService(AudioCacheService.this,
                        intent);
            }
        }
    }

    /**
     * Makes path the current cache file. If no map is registered for it, the current map (with
     * fromStorage) or an empty map is registered and an asynchronous load starts; the loader's
     * LOADED broadcast calls this again
     * with fromStorage set. If a map is registered, it takes over both callbacks. With
     * fromStorage, mergeFrom is called on it with the current map before it replaces that map, so
     * state recorded while the file was loading, or before any file was selected, is carried over.
     */
    private void switchToFile(String path, boolean fromStorage) {
        final AudioCacheMap fileCache = getCache(path);
        if (fileCache == null) {
            if (!fromStorage || cache == null) {
                cache = new AudioCacheMap(deleteCallback);
            }
            cache.statusCallback = statusListener;
            registerCache(path, cache);
            loadFile(path);
        } else {
            fileCache.deleteCallback = deleteCallback;
            fileCache.statusCallback = statusListener;
            if (fromStorage && cache != null && fileCache != cache) {
                fileCache.mergeFrom(cache);
            }
            cache = fileCache;
        }
        // The loader's LOADED result is applied only when its filename equals currentFile, so
        // setting it here is what lets the asynchronous load finish the switch.
        currentFile = path;
    }

    /**
     * Example: a change stamped at 1000 while a save started at 900 gives lastSaveTime 900 once
     * SAVED arrives, and 1000 > 900 still reports unsaved changes. Equal times count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused for the start notification and every PROGRESS update, so values set
     * earlier, such as the last progress, stay on it until changed; the channel id matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map whatever filename is given, so a SAVE_CACHE request for another name
     * writes the current entries under that name.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Plain request: no forced download, no autoplay and no autoplay intent.
     */
    public boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Lazily creates the set; the removal paths in the receivers null it again when it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Returns true when the key is already pending, when a non-forced request finds the file
     * present, or when a download was started; returns false for a null map, a null or empty key,
     * or when offline. Only the started case changes activeDownloads and the foreground state.
     * Example: download("u", false, false, null) for a cached "u" whose file exists sets READY and
     * broadcasts ALREADY_IN_CACHE without touching the network.
     */
    public boolean download(String key, boolean forceDownload, boolean autoplay, PendingIntent pendingIntent) {
        // A pending key returns true without a second download, even when forceDownload is set.
        if (isPending(key)) {
            return true;
        } else {
            if (cache != null && key != null && key.length() > 0) {
                // forceDownload skips this check, so a present file is fetched again to the path
                // newFilePath returns.
                if (!forceDownload) {
                    if (cache.isInCache(key)) {
                        final String path = cache.getFilePath(key);
                        // An entry with a recorded path but no file on disk falls through to a
                        // fresh download.
                        if (new File(path).exists()) {
                            cache.setState(key, CacheItem.CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", key);
                            intent.putExtra("com.mivorio.dev130378.app326599.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(intent);
                            return true;
                        }
                    }
                }
                // Offline requests return false without changing the entry's state.
                if (NetworkState.isOnline()) {
                    cache.setState(key, CacheItem.CacheState.QUEUED);
                    // The directory is created before the downloader needs it; mkdirs also returns
                    // false when it already exists, so its result is not checked.
                    final File cacheDir = new File(cache.getCacheDir());
                    //noinspection ResultOfMethodCallIgnored
                    cacheDir.mkdirs();
                    // The new path is stored before TO_PATH is read back from the map below.
                    final String newFile = cache.newFilePath(key);
                    cache.setPath(key, newFile);
                    final Intent intent = new Intent(this,
                            FileDownloader.class);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TO_PATH",
                            cache.getFilePath(key));
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.ACCEPT_HEADER",
                            "audio/*");
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY", autoplay);
                    // Lets the receiver tell whether a result still belongs to the current file
                    // after a switch, and names the file the updater should record it in
                    // otherwise.
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.AUDIO_CACHE_FILENAME",
                            currentFile);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                    }
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra(
                            "com.mivorio.dev130378.app326599.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);

                    // Text is cleared so a finished download's file name does not carry over from
                    // the shared builder.
                    final Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted before the service is started; the receivers lower the count only
                    // for keys added to pendingDownloads just below.
                    ++activeDownloads;
                    // Uses the same id as PROGRESS updates, so each update replaces this
                    // foreground notification.
                    startForeground(R.id.audio_download_notification,
                            notification);
                    startService(intent);
                    addPendingDownload(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sends a CANCEL action only for entries that are QUEUED or DOWNLOADING; pending and counter
     * bookkeeping is left to the receiver's CANCELLED branch.
     */
    public void cancelDownload(String key) {
        if (cache != null && key != null && key.length() > 0) {
            final CacheItem.CacheState state = cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED ||
                    state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent(
                        "com.mivorio.dev130378.app326599.FileDownloader.action.CANCEL",
                        null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev130378.app326599.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "com.mivorio.dev130378.app326599.extra.AUDIO_CACHE_FILENAME",
                        currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever key is in the cache, even when
     * there was no file to delete, and false otherwise. If the file exists, it is deleted
     * asynchronously and a DELETED or ERROR broadcast follows. If the file is missing, the entry
     * is reset at once with no broadcast.
     */
    public boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0) {
            if (cache.isInCache(key)) {
                final String path = cache.getFilePath(key);
                // An entry with a null or empty path still returns true, with its flag and state
                // left as they were.
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        final FileDeleteTask deleteTask =
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    // Runs when the task finishes and uses the cache field as it
                                    // is at that time.
                                    cache.setFlag(key, false);
                                    cache.setState(key, CacheItem.CacheState.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastFileError(key,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                        return true;
                    } else {
                        // No file to delete, so the entry is reset at once.
                        cache.setFlag(key, false);
                        cache.setState(key, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * DELETED carries the key as FROM_URI and the deleted path as TO_PATH.
     */
    void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure: FILE is sent empty and there is no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a key or uri as path; it is sent as FILE together with the message.
     */
    final void broadcastFileError(String path, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.FILE", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent with the same extras as ALREADY_IN_CACHE, so listeners read FROM_URI and TO_PATH the
     * same way.
     */
    void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached as statusCallback to every map this service creates or adopts.
     */
    private final StatusCallback statusListener = new StatusCallback() {

        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Every state change, including ones set by download and delete handling, marks the
            // cache as changed for hasUnsavedChanges.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by enum name and the key as FILE.
            intent.putExtra("com.mivorio.dev130378.app326599.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev130378.app326599.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Skips a null or empty name and a name already being loaded; loadingFile is set before
     * startService so a second request arriving meanwhile is refused.
     */
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            final Intent intent = new Intent(this,
                    AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev130378.app326599.extra.FILENAME",
                    filename);
            loadingFile = filename;
            startService(intent);
            // A deferred load for the same file is now satisfied, so it is dropped.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE, whose LOADED result folds that
     * file into the current map. Files flagged not found and the current file are skipped;
     * loadingFile is not touched, so this runs beside a normal load. filename must not be null.
     */
    public void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename,
                            false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                final Intent intent = new Intent(this,
                        AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev130378.app326599.extra.FILENAME",
                        filename);
                // Routes the result to the merge branch of the loader receiver, which also keeps
                // its FILE_NOT_FOUND and ERROR results from affecting a normal load.
                intent.putExtra(
                        "com.mivorio.dev130378.app326599.extra.MERGE_AND_DELETE",
                        true);
                startService(intent);
            }
        }
    }

    /**
     * Each accessor below falls back when no map exists: false, CacheItem.empty(), an empty path,
     * or no action.
     */
    public boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public boolean isInCache(String key) {
        if (cache != null) {
            return cache.isInCache(key);
        }
        return false;
    }

    public CacheItem getItem(String path) {
        if (cache != null) {
            return cache.getItem(path);
        } else
            return CacheItem.empty();
    }

    public String getFilePath(String path) {
        if (cache != null) {
            return cache.getFilePath(path);
        }
        return "";
    }

    public void setItemStatus(String path, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(path, status);
        }
    }

    public void setProgress2(String path, int progress) {
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }

    /**
     * LOADED names the cache file, both after a normal load and after a merge.
     */
    void broadcastLoaded(String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both cancelled saves and cancelled loads, so listeners see only the filename.
     */
    void broadcastCancelled(String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    public void setFlag(String path, boolean flag) {
        if (cache != null) {
            cache.setFlag(path, flag);
        }
    }

    /**
     * broadcastManager is set before any map or receiver can broadcast; each receiver registration
     * is guarded by a null check, so the fields mark what onDestroy has to unregister.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists from API 26; below that the builder's channel id is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with no badge, lights or vibration, and hidden on the lock screen.
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // An EMPTY map is replaced by a new one before the status callback is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusCallback = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev130378.app326599.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev130378.app326599.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev130378.app326599.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app326599.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(
                    downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver,
                    filter);
            // savingFile and loadingFile start as empty strings once their receivers are
            // registered.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(
                    loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver,
                    updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first so no result reaches this instance while it shuts down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(
                    downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is cleared because startSaver needs the map; the save's SAVED result
        // is no longer received here since the saver receiver is already gone.
        saveIfChanged();
        if (cache != null) {
            // Detaching the callbacks keeps a map still held in the static registry from calling
            // into this destroyed instance.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing and unknown actions are
     * ignored. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev130378.app326599.AudioCache.action.START")) {
            // nothing to do
        } else if (action
                .equals("com.mivorio.dev130378.app326599.AudioCache.action.SAVE_CACHE")) {
            String path = intent
                    .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty,
            // startSaver or loadFile ignores the request.
            if (path == null || path.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    path = currentFile;
                }
            }
            // ONLY_IF_CHANGED true skips the save when no change is newer than the last completed
            // save; absent or false saves unconditionally.
            if (!intent
                    .getBooleanExtra(
                            "com.mivorio.dev130378.app326599.extra.ONLY_IF_CHANGED",
                            false) || hasUnsavedChanges()) {
                saveCache(path);
            }
        } else if (action
                .equals("com.mivorio.dev130378.app326599.AudioCache.action.LOAD_CACHE")) {
            String path = intent
                    .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
            if (path == null || path.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    path = currentFile;
                }
            }
            loadFile(path);
        } else if (action.equals("com.mivorio.dev130378.app326599.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev130378.app326599.AudioCache.action.DOWNLOAD")) {
            // The intent's OVERWRITE extra is passed as forceDownload.
            PendingIntent pendingIntent = intent.getParcelableExtra(
                    "com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT");
            download(
                    intent.getStringExtra(
                            "com.mivorio.dev130378.app326599.extra.FROM_URI"),
                    intent.getBooleanExtra(
                            "com.mivorio.dev130378.app326599.extra.OVERWRITE",
                            false),
                    intent.getBooleanExtra(
                            "com.mivorio.dev130378.app326599.extra.AUTOPLAY",
                            false),
                    pendingIntent);
        } else if (action.equals("com.mivorio.dev130378.app326599.AudioCache.action.DELETE")) {
            // The boolean result is not reported back to the sender.
            deleteCachedFile(intent.getStringExtra(
                    "com.mivorio.dev130378.app326599.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    /**
     * Handles the downloader's DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and ERROR broadcasts;
     * pending bookkeeping is applied for CANCELLED and ERROR whether or not the uri belongs to the
     * current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            final String audioCacheFile = data.getStringExtra(
                    "com.mivorio.dev130378.app326599.extra.AUDIO_CACHE_FILENAME");
            // Events for another cache file are still handled when the current map reports the uri
            // as downloaded. Otherwise only the hand-off to the updater on DOWNLOADED and the
            // pending bookkeeping on CANCELLED and ERROR apply.
            final boolean isCurrentFile = audioCacheFile != null &&
                    audioCacheFile.equals(currentFile);
            if ("com.mivorio.dev130378.app326599.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                final String uri = data
                        .getStringExtra(
                                "com.mivorio.dev130378.app326599.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(uri)) {
                        final String path = data
                                .getStringExtra(
                                        "com.mivorio.dev130378.app326599.extra.TO_PATH");
                        cache.setState(uri,
                                CacheItem.CacheState.DOWNLOADING);
                        // Adds the uri even when download() did not start it, so later download
                        // calls for it return true at once.
                        addPendingDownload(uri);
                        broadcastDownloading(uri, path);

                    }
                }
            }
            if ("com.mivorio.dev130378.app326599.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                final String uri = data
                        .getStringExtra(
                                "com.mivorio.dev130378.app326599.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(uri)) {
                        final String path = data
                                .getStringExtra(
                                        "com.mivorio.dev130378.app326599.extra.TO_PATH");
                        cache.setFlag(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        if (data.getBooleanExtra(
                                "com.mivorio.dev130378.app326599.extra.AUTOPLAY",
                                false)) {
                            PendingIntent pendingIntent = data.getParcelableExtra(
                                    "com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Computed before the key is removed below.
                        boolean wasPending = isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        // Only a tracked download lowers the count; when it reaches zero the cache
                        // is saved if changed and the foreground notification is removed.
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map handled the uri above, so the other
                    // cache file also records the download.
                    if (!isCurrentFile) {
                        final String path = data
                                .getStringExtra(
                                        "com.mivorio.dev130378.app326599.extra.TO_PATH");
                        // the download belongs to another cache file, let the updater record it there
                        if (audioCacheFile != null
                                && audioCacheFile.length() > 0
                                && uri != null && uri.length() > 0
                                && path != null
                                && path.length() > 0) {
                            // Only with a named cache file, a uri and a destination path does the
                            // updater get the download.
                            Intent intent = new Intent(
                                    "com.mivorio.dev130378.app326599.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (data != null) {
                                // All downloader extras, including any AUTOPLAY_INTENT, are copied
                                // before the specific keys are set.
                                intent.putExtras(data.getExtras());
                            }
                            // Autoplay already ran above when the current map knows the uri.
                            if (cache.isDownloaded(uri)) {
                                intent.removeExtra("com.mivorio.dev130378.app326599.extra.AUTOPLAY");
                            }
                            intent.putExtra(
                                    "com.mivorio.dev130378.app326599.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFile);
                            intent.putExtra(
                                    "com.mivorio.dev130378.app326599.extra.KEY",
                                    uri);
                            intent.putExtra(
                                    "com.mivorio.dev130378.app326599.extra.PATH",
                                    path);
                            // The updater's outcome returns as an AudioCacheUpdater broadcast
                            // handled by AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, intent);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                final String uri = data
                        .getStringExtra(
                                "com.mivorio.dev130378.app326599.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(uri)) {
                        final long progressBytes = data
                                .getLongExtra(
                                        "com.mivorio.dev130378.app326599.extra.PROGRESS_BYTES",
                                        (long) 0);
                        final long totalBytes = data
                                .getLongExtra(
                                        "com.mivorio.dev130378.app326599.extra.TOTAL_BYTES",
                                        (long) 0);
                        final String path = data
                                .getStringExtra(
                                        "com.mivorio.dev130378.app326599.extra.TO_PATH");
                        // Keeps the part after the last '/' or, when there is none, after the last
                        // '\\'; "/music/a.mp3" gives "a.mp3" and a name without separators is
                        // shown whole.
                        String shortPath = "";
                        if (path != null) {
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                shortPath = path.substring(slash + 1);
                            } else {
                                shortPath = path;
                            }
                        }
                        // A missing TOTAL_BYTES gives setProgress(0, 0, false), which shows no
                        // progress bar.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(shortPath)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Same id as startForeground, so the foreground notification is updated in
                        // place.
                        notificationManager.notify(
                                R.id.audio_download_notification,
                                notification);
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                final String uri = data
                        .getStringExtra(
                                "com.mivorio.dev130378.app326599.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(uri)) {
                        cache.setState(uri,
                                CacheItem.CacheState.CANCELLED);
                    }
                    // Checked regardless of isCurrentFile, so a cancelled download of another file
                    // still frees its slot.
                    boolean wasPending = isPending(uri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                final String uri = data
                        .getStringExtra(
                                "com.mivorio.dev130378.app326599.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isDownloaded(uri)) {
                        cache.setState(uri, CacheItem.CacheState.ERROR);
                        // The downloader's ERROR_MESSAGE is forwarded with the uri as FILE. Without
                        // it, FILE is sent empty.
                        final String errorFile = data
                                .getStringExtra(
                                        "com.mivorio.dev130378.app326599.extra.ERROR_MESSAGE");
                        if (errorFile != null && errorFile.length() > 0) {
                            broadcastFileError(uri, errorFile);
                        } else {
                            broadcastError();
                        }
                    }
                    // Same bookkeeping as CANCELLED: the slot is freed even when the uri belongs
                    // to another file.
                    boolean wasPending = isPending(uri);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev130378.app326599.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }



    /**
     * Follows only the save named by savingFile. Every outcome clears savingFile and then starts a
     * deferred load, so a queued load waits for the save to finish whichever way it ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            if ("com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                final String filename = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // lastSaveTime is the time the save started, so changes stamped while it was
                    // writing still count as unsaved.
                    lastSaveTime = savingTime;
                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev130378.app326599.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev130378.app326599.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    savingFile = "";
                    // loadFile may already clear pendingLoadFile itself; clearing it here also
                    // covers a load that loadFile skipped because that name was already loading.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String filename = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles loads in two modes chosen by MERGE_AND_DELETE: a normal load of the current file, or
     * a preload of another file that is folded into the current map and then removed from storage
     * and the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            if ("com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
                boolean success = false;
                if (filename != null && filename.length() > 0) {
                    if (data.getBooleanExtra(
                            "com.mivorio.dev130378.app326599.extra.MERGE_AND_DELETE",
                            false)) {
                        // A merge is applied only for a file other than the current one that has a
                        // registered map; otherwise success stays false and nothing is broadcast.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusCallback = statusListener;
                                // mergeFrom is called on the loaded map with the current map, and
                                // the loaded map then becomes the current map, registered under
                                // currentFile's name.
                                if (newCache != cache && cache != null) {
                                    newCache.mergeFrom(cache);
                                }
                                cache = newCache;
                                registerCache(currentFile, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted; the delete
                                // result is not used.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask
                                            deleteTask = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                                @Override
                                                public void onFinished(boolean success) {
                                                    // result is ignored
                                                }
                                            });
                                    deleteTask.execute(path);
                                }
                                // Flagged so preloadFile will not request this file again, and its
                                // registry entry is dropped because its map now serves as the
                                // current one.
                                markFileNotFound(AudioCacheService.this,
                                        filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                success = true;
                            }
                        }
                        if (success) {
                            // Stamped so the merged entries count as unsaved and the next
                            // saveIfChanged writes them.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A result for a file that is no longer current is dropped and loadingFile
                        // stays set.
                        if (filename.equals(currentFile)) {
                            switchToFile(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            // Loaded entries count as unsaved, so the next saveIfChanged writes
                            // them back, including anything merged in from before the load.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String filename = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
                if (filename != null
                        && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String path = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
                // A missing preload file only gets flagged; for a normal load an error is
                // broadcast only when the name matches the load in flight.
                if (data.getBooleanExtra(
                        "com.mivorio.dev130378.app326599.extra.MERGE_AND_DELETE",
                        false)) {
                    markFileNotFound(AudioCacheService.this, path);
                } else if (path != null && path.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev130378.app326599.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.FILENAME");
                // Errors of preloads are ignored; a normal load's error is reported only for the
                // tracked load.
                if (!data.getBooleanExtra(
                        "com.mivorio.dev130378.app326599.extra.MERGE_AND_DELETE",
                        false) &&
                        filename != null &&
                        filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

    }

    /**
     * Handles the outcome of SET_DOWNLOADED hand-offs from FileDownloaderReceiver for cache files
     * that were not current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent data) {
            final String action = data.getAction();
            if ("com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                final String key = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = data
                            .getStringExtra("com.mivorio.dev130378.app326599.extra.PATH");
                    // AUTOPLAY is still present only when the current map did not already run
                    // autoplay for this uri.
                    if (data.getBooleanExtra(
                            "com.mivorio.dev130378.app326599.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = data.getParcelableExtra(
                                "com.mivorio.dev130378.app326599.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // When the downloader receiver has already removed this key, only the
                    // DOWNLOADED broadcast below is sent and the count stays as it is.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                // CANCELLED and ERROR from the updater only release a tracked slot; no status
                // change or broadcast is sent.
                final String key = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app326599.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                final String key = data
                        .getStringExtra("com.mivorio.dev130378.app326599.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

}
