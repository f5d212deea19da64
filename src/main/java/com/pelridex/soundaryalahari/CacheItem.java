/*
 * A mutable cache entry whose fields AudioCacheMap changes under its own lock. A new item starts
 * READY, with an empty path, not cached, and zero progress.
 */
package com.pelridex.soundaryalahari;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    private static final CacheItem EMPTY = new CacheItem("");

    final String key;
    String path = "";
    /** The file was downloaded. */
    boolean cached;
    Status status = Status.READY;
    int progress;

    CacheItem(String key) {
        this.key = key;
    }

    /** The shared item for unknown keys. */
    static CacheItem empty() {
        return EMPTY;
    }
}
