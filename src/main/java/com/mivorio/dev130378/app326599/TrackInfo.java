package com.mivorio.dev130378.app326599;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags. Any of them is null when the track has no such tag.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
