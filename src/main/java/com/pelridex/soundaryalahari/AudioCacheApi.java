/*
 * Declares the operations a bound client may call on the audio cache: updating an entry's
 * progress, status and downloaded flag, asking for or deleting downloads, and querying entries by
 * key. StatusListener is the callback for status changes.
 */
package com.pelridex.soundaryalahari;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setProgress(String key, int progress);

    void setProgress(String key, int progress, CacheItem.Status status);

    void setStatus(String key, CacheItem.Status status);

    void setFlag(String key, boolean value);

    boolean download(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String uri);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean isAvailable(String key);

    boolean isCached(String key);

    String getPath(String key);

    String getFileName(String key);
}
