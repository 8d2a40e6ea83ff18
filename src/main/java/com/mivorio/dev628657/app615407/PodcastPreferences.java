/*
 * Reads the playback mode from the default shared preferences under the key "playback_mode", with
 * no instances.
 */
package com.mivorio.dev628657.app615407;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio preferences, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored playback mode for remote tracks; STREAM until one is stored.
     */
    public static PlaybackMode getPlaybackMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playback_mode", PlaybackMode.STREAM.name());
        // A stored string that is not a PlaybackMode name makes valueOf throw
        // IllegalArgumentException.
        return PlaybackMode.valueOf(mode);
    }
}
