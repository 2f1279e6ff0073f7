/*
 * Reads the tags of a remote track off the main thread. doInBackground points a
 * MediaMetadataRetriever at the URL and builds a TrackInfo from it. onPostExecute passes the
 * result to the callback given at construction, and that result is null when the read failed.
 */
package com.mivorio.dev130378.app326599;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at an http(s) URL.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A RuntimeException from setDataSource or the tag reads ends up here as a null
            // result.
            return null;
        } finally {
            // This runs after the success path and after the failure path alike, so the retriever
            // is released either way.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
