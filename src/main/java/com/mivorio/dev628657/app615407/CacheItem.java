/*
 * A plain mutable record of one URI's cache state, read and written directly through its public
 * fields. Each call of empty() returns a new instance, so callers may change it without affecting
 * any other item.
 */
package com.mivorio.dev628657.app615407;

/**
 * What the audio cache knows about one URI: whether its file is on disk, the file's name inside
 * the cache directory, its download or play status and its stored progress.
 */
public class CacheItem {

    /**
     * Per-item state of a cached, downloading or playing audio URI.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    public boolean cached;
    public String fileName;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    /**
     * A blank item: not cached, no file name, status NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
