/*
 * Static HTTP helpers used in order: openConnection resolves redirects and returns a connection
 * whose status is already read, hasContentType checks its media type, and downloadToFile streams
 * its body to disk while reporting to a DownloadCallback that can stop it. downloadToFile always
 * disconnects the connection it is given.
 */
package com.mivorio.dev628657.app615407;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader: open a connection (following redirects, also between http and
 * https), check its content type, and stream its body to a file with progress and cancel.
 */
public final class HttpDownloads {

    private static final int MAX_REDIRECTS = 5;

    /**
     * Told the total size first (0 or less when unknown), then asked for the buffer size, then
     * given the bytes transferred so far after each read.
     */
    public interface DownloadCallback {
        public void setTotalBytes(long totalBytes);

        /**
         * Returns true to stop the download.
         */
        public boolean onProgress(long transferredBytes);

        public int getBufferSize();
    }

    private HttpDownloads() {
    }

    /**
     * Opens spec and reads the response status, following up to five redirects. accept and
     * userAgent are sent when not null.
     */
    public static HttpURLConnection openConnection(String spec, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL url = new URL(spec);
        for (int redirects = 0; ; redirects++) {
            URLConnection opened = url.openConnection();
            // Non-HTTP schemes such as file: are refused here.
            if (!(opened instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + spec);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // Redirects are followed by hand, since automatic following does not cross between
            // http and https.
            connection.setInstanceFollowRedirects(false);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Reading the code sends the request, so the timeouts and headers above must already
            // be set.
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            // Anything but a 3xx with a Location is returned as is; after five followed redirects,
            // the sixth response is returned even if it is itself a redirect.
            if (code < 300 || code >= 400 || code == HttpURLConnection.HTTP_NOT_MODIFIED || location == null || redirects >= MAX_REDIRECTS) {
                return connection;
            }
            connection.disconnect();
            // A relative Location is resolved against the URL that answered.
            url = new URL(url, location);
        }
    }

    /**
     * True when the response's media type, without parameters, is one of types (case ignored).
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Example: "audio/mpeg; charset=x" becomes "audio/mpeg"; the entries of types are cut the
        // same way, and null entries are skipped.
        String mediaType = contentType.split(";", 2)[0].trim();
        for (String type : types) {
            if (type != null && mediaType.equalsIgnoreCase(type.split(";", 2)[0].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the response body to target. Returns true when it is complete and false when the
     * callback stopped it; a stopped or failed download leaves no file behind. An HTTP error
     * status throws an IOException.
     */
    public static boolean downloadToFile(HttpURLConnection connection, File target, DownloadCallback callback) throws IOException {
        int code = connection.getResponseCode();
        // An error status is rejected before the target file is opened, so no file is created in
        // this case.
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        // getContentLength is -1 when the length is unknown or does not fit in an int.
        callback.setTotalBytes(connection.getContentLength());
        byte[] buffer = new byte[callback.getBufferSize()];
        boolean complete = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(target);
            long transferred = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                transferred += count;
                // Returning here still runs the finally block, where complete is false, so the
                // partial file is deleted.
                if (callback.onProgress(transferred)) {
                    return false;
                }
            }
            // Closed here so that a failing close throws and counts as incomplete; out is then
            // nulled so finally does not close it again.
            out.close();
            out = null;
            complete = true;
            return true;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            connection.disconnect();
            // Also reached when a read or write throws, so a failed download removes its partial
            // file before the exception propagates.
            if (!complete) {
                target.delete();
            }
        }
    }
}
