package com.mivorio.dev130378.app326599;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Gets a live stream's listener statistics from the status page its server keeps at /7.html, on
 * the stream's host and port. The page's body is one line, e.g. "3,1,10,100,2,128,Artist - Song":
 * current listeners, stream status, peak listeners, max listeners, unique listeners, bitrate and
 * the song on the air (which may itself hold commas).
 */
final class MetadataTask extends TrackInfoTask<String, ShoutcastInfo> {

    interface DownloadCallback {

        /** Called once: with the statistics, or with ShoutcastInfo.empty() after onError. */
        void onMetadata(ShoutcastInfo info);

        /**
         * url is the stream URL the task was given. -1: the server has no status page; -3: what it
         * sent is not a status line; either way there is no point in asking again. -2: the page
         * could not be had this time.
         */
        void onError(String url, int code);
    }

    private static final int ERROR_NO_STATUS_PAGE = -1;
    private static final int ERROR_NOT_REACHED = -2;
    private static final int ERROR_NOT_STATUS_LINE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // The page is a few hundred bytes; a server that sends its stream instead is cut off here.
    private static final int MAX_PAGE_BYTES = 8192;

    private final DownloadCallback callback;
    private String url;
    private int error;

    MetadataTask(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = readStatusPage(url);
        } catch (MalformedURLException e) {
            // A URL that names no server has no status page either.
            page = null;
        } catch (IOException e) {
            e.printStackTrace();
            error = ERROR_NOT_REACHED;
            return ShoutcastInfo.empty();
        }
        if (page == null) {
            error = ERROR_NO_STATUS_PAGE;
            return ShoutcastInfo.empty();
        }

        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length == 7) {
            try {
                return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                        Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            } catch (NumberFormatException e) {
                // Falls through: a page with commas in it, but not the status line.
            }
        }
        error = ERROR_NOT_STATUS_LINE;
        return ShoutcastInfo.empty();
    }

    /** Returns the status page's text, or null when the server answers without one. */
    private static String readStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the page to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int count;
            while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) != -1) {
                length += count;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onMetadata(info);
    }
}
