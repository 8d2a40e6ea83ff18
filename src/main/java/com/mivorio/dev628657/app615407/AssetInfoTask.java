/*
 * Runs as the background step of a TrackInfoTask and builds a fresh ShoutcastInfo from the tags of
 * the first descriptor given. Any runtime failure inside the try becomes an empty result, and the
 * finally block releases the native retriever even then.
 */
package com.mivorio.dev628657.app615407;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track with MediaMetadataRetriever: "artist - title" (or the title
 * alone) as the song title, and the bitrate in kbps. A file that cannot be read gives
 * ShoutcastInfo.empty(). The descriptor is closed when done.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected ShoutcastInfo doInBackground(AssetFileDescriptor... files) {
        // Exactly one descriptor is expected; any further ones are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());

            ShoutcastInfo info = new ShoutcastInfo();
            // The file could be read, so it counts as online.
            info.status = 1;

            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if ((title != null) && (title.length() > 0)) {
                // For artist "A" and title "T" the result is "A - T"; with no artist it is just
                // "T", and with no title songTitle keeps the value new ShoutcastInfo() gave it.
                info.songTitle = ((artist != null) && (artist.length() > 0)) ? (artist + " - " + title) : title;
            }

            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate != null) {
                // The tag is in bits per second, so "128000" becomes 128. A non-numeric tag throws
                // NumberFormatException, which the RuntimeException catch turns into an empty
                // result.
                info.bitrate = Integer.parseInt(bitrate) / 1000;
            }

            return info;
        } catch (RuntimeException e) {
            return ShoutcastInfo.empty();
        } finally {
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
