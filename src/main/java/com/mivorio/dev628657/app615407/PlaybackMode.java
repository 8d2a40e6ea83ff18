/*
 * Only these two modes exist; PodcastPreferences reads the stored choice back by constant name.
 */
package com.mivorio.dev628657.app615407;

/**
 * How remote tracks are played: streamed, or downloaded into the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
