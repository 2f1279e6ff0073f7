package com.mivorio.dev130378.app326599;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a bundled asset, a file on the web, a live stream, or a .pls/.m3u
 * playlist entry that the playlist manager expands into its streams.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named in the R.array.RadioNNNNN_track_types arrays as "asset", "url",
     * "stream" or "playlist".
     */
    public enum TrackType {
        ASSET, URL, STREAM, PLAYLIST;

        // A playlist entry that could not be expanded still leads to a live stream.
        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        // Any other name counts as an asset when the file has no scheme, else as a URL.
        static TrackType parse(String name, String uri) {
            for (TrackType type : values()) {
                if (name != null && type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
            return uri != null && uri.contains("://") ? URL : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Asset path relative to the playlist's folder, or the http(s) URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // Only files on the web can be cached; streams never end.
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    // An asset path means nothing outside the app, a URL can be shared.
    public boolean hasShareableUri() {
        return !isAsset();
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
