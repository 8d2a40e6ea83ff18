/*
 * A background task that turns a stream URL into its status page URL, fetches that page with a
 * browser User-Agent and extracts the body text for ShoutcastInfo.parse. Every failure path gives
 * ShoutcastInfo.empty() rather than throwing.
 */
package com.mivorio.dev628657.app615407;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port, and parses
 * its body into a ShoutcastInfo. A failure or a page without a body gives ShoutcastInfo.empty().
 */
public class HtmlLoadTask extends TrackInfoTask<String> implements CancelableRequest {
    /**
     * The page is a single short line; a server that answers with the stream instead is not read
     * past this many chars.
     */
    private static final int MAX_CHARS = 16384;

    public HtmlLoadTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            URL stream = new URL(urls[0]);
            // Keeps protocol, host and port; a stream URL without a port has -1, which makes the
            // page URL use the protocol's default port too.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            // A SHOUTcast server sends the page only to browsers; other clients get the stream.
            HttpURLConnection connection = HttpDownloads.openConnection(page.toString(), "text/html", "Mozilla/5.0", 15000, 15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }

                // ISO-8859-1 maps every byte to one char, so any bytes decode without error.
                String body = readBody(new InputStreamReader(connection.getInputStream(), "ISO-8859-1"));
                return (body != null) ? ShoutcastInfo.parse(body) : ShoutcastInfo.empty();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }

    /**
     * The text between "<body>" and "</body>", found by keeping the last chars read in a ring
     * buffer; null when there is no complete body.
     */
    private String readBody(Reader in) throws IOException {
        // Eight chars hold the longest tag matched, "</body>" at seven.
        CharRingBuffer recent = new CharRingBuffer(8);
        StringBuilder body = null;
        int c;

        // Stops at MAX_CHARS, on cancel or at the end of the stream, and each of these ends in
        // null.
        for (int n = 0; (n < MAX_CHARS) && !isCancelled() && ((c = in.read()) != -1); n++) {
            // Only the copy used for matching is lowercased, so tags match in any case while the
            // body keeps the original chars.
            recent.addLast(Character.toLowerCase((char) c));
            if (body == null) {
                if (recent.endsWith("<body>")) {
                    body = new StringBuilder();
                }
            } else {
                body.append((char) c);
                if (recent.endsWith("</body>")) {
                    // The closing tag's chars were appended before it was recognised, so they are
                    // cut off here.
                    body.setLength(body.length() - "</body>".length());
                    return body.toString();
                }
            }
        }

        return null;
    }
}
