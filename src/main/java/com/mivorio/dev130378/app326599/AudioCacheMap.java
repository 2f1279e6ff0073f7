package com.mivorio.dev130378.app326599;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URI. The methods are synchronized because the map is
 * used from the main thread and from worker threads. Setters create a missing entry and report
 * each real change to statusCallback. A null or empty key is ignored.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Loader, saver and updater run on separate worker threads; this keeps their file access apart.
    private static final Object FILE_LOCK = new Object();

    public volatile DeleteResultListener deleteCallback;
    public volatile PendingTask.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    // True when the map has an entry for key, whatever its state.
    public synchronized boolean isDownloaded(String key) {
        return key != null && items.containsKey(key);
    }

    // True when the entry's file was downloaded and is kept.
    public synchronized boolean isInCache(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned;
    }

    // Returns a copy, and CacheItem.empty() for a key with no entry.
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    /**
     * Returns the entry's file path for a key. Callers also pass a path read from a CacheItem, so
     * anything else that is an absolute path is returned as it is. Never null.
     */
    public synchronized String getFilePath(String key) {
        if (key == null) {
            return "";
        }
        final CacheItem item = items.get(key);
        if (item != null) {
            return item.filePath;
        }
        return new File(key).isAbsolute() ? key : "";
    }

    public synchronized CacheItem.CacheState getState(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        if (key != null && key.length() > 0) {
            final CacheItem item = entry(key);
            if (item.state != state) {
                item.state = state;
                changed(key, item);
            }
        }
    }

    public synchronized void setFlag(String key, boolean pinned) {
        if (key != null && key.length() > 0) {
            final CacheItem item = entry(key);
            if (item.pinned != pinned) {
                item.pinned = pinned;
                changed(key, item);
            }
        }
    }

    /**
     * A file left at the entry's old path is deleted, and the result goes to deleteCallback.
     */
    public synchronized void setPath(String key, String path) {
        if (key != null && key.length() > 0) {
            final CacheItem item = entry(key);
            if (!item.filePath.equals(path)) {
                final File oldFile = new File(item.filePath);
                if (item.filePath.length() > 0 && oldFile.exists()) {
                    final boolean deleted = oldFile.delete();
                    final DeleteResultListener callback = deleteCallback;
                    if (callback != null) {
                        callback.onDeleteResult(key, item.filePath, deleted);
                    }
                }
                item.filePath = path;
                changed(key, item);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        if (key != null && key.length() > 0) {
            final CacheItem item = entry(key);
            if (item.progress != progress) {
                item.progress = progress;
                changed(key, item);
            }
        }
    }

    /**
     * A path in the cache directory where no file exists yet, e.g. "<dir>/5e0a8c2f_0.mp3". The
     * extension comes from the URI, "mp3" when it has none.
     */
    public String newFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        if (extension == null || extension.length() == 0) {
            extension = "mp3";
        }
        final String name = Integer.toHexString(key.hashCode());
        File file;
        int i = 0;
        do {
            file = new File(getCacheDir(), name + "_" + i++ + "." + extension);
        } while (file.exists());
        return file.getAbsolutePath();
    }

    // The app's external files directory while external storage is mounted, else its files directory.
    public String getCacheDir() {
        final Context context = NetworkState.appContext;
        File dir = NetworkState.isStorageAvailable() ? context.getExternalFilesDir(null) : null;
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "audio_cache").getPath();
    }

    // Copies every entry of other into this map; other's entry wins for a key both hold.
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                items.put(entry.getKey(), copyOf(entry.getValue()));
            }
        }
    }

    /**
     * File format: the entry count, then per entry its key, file path, flag, state name and
     * progress, written with DataOutputStream. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap readFrom(File file) throws IOException {
        synchronized (FILE_LOCK) {
            final AudioCacheMap map = new AudioCacheMap(null);
            final DataInputStream in = new DataInputStream(new BufferedInputStream(new AtomicFile(file).openRead()));
            try {
                for (int n = in.readInt(); n > 0; n--) {
                    final String key = in.readUTF();
                    final CacheItem item = new CacheItem();
                    item.filePath = in.readUTF();
                    item.pinned = in.readBoolean();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.progress = in.readInt();
                    map.items.put(key, item);
                }
            } catch (IllegalArgumentException e) {
                throw new IOException(e);
            } finally {
                in.close();
            }
            return map;
        }
    }

    synchronized void writeTo(File file) throws IOException {
        synchronized (FILE_LOCK) {
            final AtomicFile atomicFile = new AtomicFile(file);
            final FileOutputStream stream = atomicFile.startWrite();
            try {
                final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filePath);
                    out.writeBoolean(item.pinned);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                }
                out.flush();
                atomicFile.finishWrite(stream);
            } catch (IOException e) {
                atomicFile.failWrite(stream);
                throw e;
            }
        }
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        final PendingTask.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(key, item.state);
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        final CacheItem copy = CacheItem.empty();
        copy.filePath = item.filePath;
        copy.pinned = item.pinned;
        copy.state = item.state;
        copy.progress = item.progress;
        return copy;
    }
}
