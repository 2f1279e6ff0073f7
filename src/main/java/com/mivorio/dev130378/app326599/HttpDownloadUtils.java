package com.mivorio.dev130378.app326599;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers for FileDownloader.
 */
public final class HttpDownloadUtils {

    public interface ProgressListener {
        // Bytes to copy between two progress reports.
        int getBufferSize();

        // Returns true when the download should stop.
        boolean reportProgress(long copiedBytes);

        // Called before the copy starts; 0 when the length is unknown.
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloadUtils() {
    }

    /**
     * Connects and reads the response status. Never returns null: a status of 400 or above
     * throws an IOException that names it.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        final int status = connection.getResponseCode();
        if (status >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + url);
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters, is one of types. A response
     * without a content type is accepted.
     */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return types.contains(contentType.trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the response body to toFile, reporting progress every getBufferSize() bytes and at
     * the end. When the listener asks to stop, or the copy fails, the partial file is deleted; a
     * stop returns normally, a failure rethrows.
     */
    public static void download(HttpURLConnection connection, File toFile, ProgressListener listener) throws IOException {
        try {
            final long length = connection.getContentLength();
            listener.setTotalBytes(length >= 0 ? length : 0);
            final File parent = toFile.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(toFile);
            boolean copiedAll = false;
            try {
                final byte[] buffer = new byte[8192];
                long copied = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    copied += count;
                    if (copied - reported >= listener.getBufferSize()) {
                        reported = copied;
                        if (listener.reportProgress(copied)) {
                            return;
                        }
                    }
                }
                copiedAll = !listener.reportProgress(copied);
            } finally {
                out.close();
                in.close();
                if (!copiedAll) {
                    //noinspection ResultOfMethodCallIgnored
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
