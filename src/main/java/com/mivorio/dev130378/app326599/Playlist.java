package com.mivorio.dev130378.app326599;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station's list of tracks with the current position and the play modes. Screens build it from
 * their R.array.RadioNNNNN_track_* arrays with a PlaylistExpander; their PlaylistManager expands
 * the playlist entries in it and saves and loads it with a PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    // MANUAL is a user's skip, AUTOMATIC the audio service moving on at the end of a track.
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /** Class name of the screen that owns the playlist. */
    public String id;
    /** Asset folder; an asset track is opened as folder + "/" + uri. */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public ExpandMode expandMode = ExpandMode.AUTOMATIC;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String link;

    private final List<AudioItem> items;
    private int currentIndex;
    private List<Integer> shuffleOrder;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = new ArrayList<AudioItem>(items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    // Nothing needs setting up before a playlist is handed to the audio service.
    public static void prepare() {
    }

    /**
     * Whether the playlist from these arrays holds a playlist entry, so it has to be loaded or
     * expanded by the PlaylistManager instead of being built at once.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesResId);
        String[] files = res.getStringArray(filesResId);
        if (types.length == files.length) {
            for (int i = 0; i < types.length; i++) {
                if (AudioItem.TrackType.parse(types[i], files[i]) == AudioItem.TrackType.PLAYLIST) {
                    return true;
                }
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // Set from outside a move, e.g. a tapped track: the shuffle order starts again from it.
    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
            shuffleOrder = null;
        }
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    // Returns the new current item, or null (index unchanged) when the end stops playback.
    public AudioItem next(AdvanceMode advanceMode) {
        if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return getCurrentItem();
        }
        return move(1);
    }

    // Returns the new current item, or null (index unchanged) at the start unless repeating all.
    public AudioItem previous() {
        return move(-1);
    }

    /**
     * Steps through the list, or in shuffle mode through a random order that starts at the
     * current item, so each track plays once before the end is reached. Only ALL_TRACKS wraps.
     * A move in sequential mode drops the order, so shuffle turned on again starts a new one.
     */
    private AudioItem move(int step) {
        int count = items.size();
        if (count == 0) {
            return null;
        }
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        if (!shuffled) {
            shuffleOrder = null;
        } else if (shuffleOrder == null) {
            shuffleOrder = new ArrayList<Integer>();
            for (int i = 0; i < count; i++) {
                if (i != currentIndex) {
                    shuffleOrder.add(i);
                }
            }
            Collections.shuffle(shuffleOrder);
            if (isValidIndex(currentIndex)) {
                shuffleOrder.add(0, currentIndex);
            }
        }
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        if (position == -1 && step < 0) {
            position = count;
        }
        position += step;
        if (position < 0 || position >= count) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return null;
            }
            position = (position + count) % count;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return items.get(currentIndex);
    }

    // Same logical playlist: the same owner, e.g. a reloaded copy of the service's playlist.
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    // The very same object.
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * Builds a playlist. A screen fills in path and ownerClassName and reads its arrays with
     * fromResources; its PlaylistManager gives the id and folder of the screen's empty playlist and
     * expands the arrays on its worker thread, where cancel() stops it between entries.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLISECS = 15000;

        /** Becomes the playlist's folder. */
        public String path;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String link;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            ownerClassName = id;
            path = folder;
        }

        // Adds the tracks as they are; nothing is fetched, so this may run on the main thread.
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            addItems(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId), false);
            return this;
        }

        /**
         * Adds the tracks, replacing each playlist entry by the streams its .pls or .m3u file
         * names. An entry whose file can't be fetched stays as it is. Runs on a worker thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistLoader.LoaderState.RUNNING);
            addItems(files, titles, descriptions, types, expandMode == ExpandMode.AUTOMATIC);
            setState(PlaylistLoader.LoaderState.FINISHED);
            return this;
        }

        private void addItems(String[] files, String[] titles, String[] descriptions, String[] types,
                boolean fetch) {
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i], files[i]);
                List<String> streams = null;
                if (fetch && type == AudioItem.TrackType.PLAYLIST) {
                    streams = fetchStreams(files[i]);
                }
                if (streams == null || streams.isEmpty()) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                } else {
                    for (String stream : streams) {
                        items.add(new AudioItem(stream, titles[i], descriptions[i], AudioItem.TrackType.STREAM));
                    }
                }
            }
        }

        // The http(s) URLs in a .pls ("File1=http://...") or .m3u file, or null if it can't be read.
        private static List<String> fetchStreams(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                List<String> streams = new ArrayList<String>();
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.regionMatches(true, 0, "File", 0, 4) && line.indexOf('=') > 0) {
                        line = line.substring(line.indexOf('=') + 1).trim();
                    }
                    if (line.startsWith("http://") || line.startsWith("https://")) {
                        streams.add(line);
                    }
                }
                reader.close();
                return streams;
            } catch (IOException ex) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        // The playlist built so far, or null when cancelled.
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(ownerClassName, path, items);
            playlist.expandMode = expandMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            return playlist;
        }

        private void setState(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. The player
     * state is not saved: a loaded playlist is Stopped.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        // Set to CANCELLED from the main thread; the loader then leaves it so.
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        // A missing file throws FileNotFoundException, an unreadable one IOException.
        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            boolean done = false;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                    playlist = fromJson(json);
                    done = true;
                }
            } catch (JSONException ex) {
                throw new IOException(ex);
            } catch (IllegalArgumentException ex) {
                // an unknown mode or track type name
                throw new IOException(ex);
            } finally {
                setState(done ? LoaderState.FINISHED : LoaderState.FAILED);
            }
        }

        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            boolean done = false;
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                done = true;
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                setState(done ? LoaderState.FINISHED : LoaderState.FAILED);
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("link", playlist.link);
            json.put("expandMode", playlist.expandMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("type", item.type.name());
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null),
                        AudioItem.TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("folder", null), items);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.link = json.optString("link", null);
            playlist.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            return playlist;
        }

        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
