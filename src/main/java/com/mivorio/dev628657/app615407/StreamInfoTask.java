/*
 * Fetches the ICY details of one remote URL on a background thread and returns them as a
 * ShoutcastInfo, which TrackInfoTask stores for its callback. It sends Icy-MetaData: 1 and takes
 * the bitrate from the response headers. When the server names an icy-metaint interval, it skips
 * that much audio, reads one metadata block and pulls the StreamTitle out of it. The connection is
 * always disconnected, and a non-200 answer or any I/O error, including a stream that ends early,
 * gives ShoutcastInfo.empty().
 */
package com.mivorio.dev628657.app615407;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a remote stream for its ICY metadata: the bitrate from the icy-br header and the first
 * StreamTitle sent inside the stream. A failure gives ShoutcastInfo.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> implements CancelableRequest {
    /**
     * Non-greedy, so the title stops at the first "'; " and any zero padding after it is ignored.
     */
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        try {
            // Only urls[0] is used, so the caller must pass at least one URL.
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Icy-MetaData", "1");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ShoutcastInfo.empty();
                }

                ShoutcastInfo info = new ShoutcastInfo();
                // The server answered, so the stream counts as online.
                info.status = 1;
                info.bitrate = connection.getHeaderFieldInt("icy-br", 0);

                // Every icy-metaint bytes of audio come a length byte (times 16) and that much
                // metadata text.
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                if (metaInt > 0) {
                    DataInputStream in = new DataInputStream(connection.getInputStream());
                    // skipBytes may stop short on a network stream; readFully does not.
                    in.readFully(new byte[metaInt]);
                    // Example: with icy-metaint 16 and a length byte of 2, 16 bytes are skipped
                    // and 32 are read; a length byte of 0 gives no text and no title.
                    byte[] meta = new byte[in.readUnsignedByte() * 16];
                    in.readFully(meta);

                    Matcher matcher = STREAM_TITLE.matcher(new String(meta, "UTF-8"));
                    if (matcher.find()) {
                        info.songTitle = matcher.group(1);
                    }
                }

                return info;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return ShoutcastInfo.empty();
        }
    }
}
