/*
 * Keeps cache entries in an access-ordered LinkedHashMap, so each get or put moves a key to the
 * most recent end and the eldest entry is the least recently used. The setters create an entry for
 * an unknown key through item(), and that insert can evict the eldest entry once the size limit is
 * passed. Most methods lock the map object; setStatus calls its status listener outside the lock.
 * read and write share one binary layout: an int count, then key, path and cached flag per entry.
 */
package com.pelridex.soundaryalahari;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by key, least recently used first. Once it holds more than its size, the
 * least recently used entry is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {

    interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * With a size of zero, every insert evicts the entry just added, so this map always stays
     * empty and has no delete listener.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Volatile so a thread reading a listener sees one that was set from another thread.
     */
    volatile DeleteListener deleteListener;
    volatile AudioCacheApi.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order, so reads count as use. 16 and 0.75 are the
        // library's default capacity and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put that adds a key. Example: with maxSize 2, adding a third key
                // gives size 3 > 2, so the least recently used of the three is removed.
                if (size() <= maxSize) return false;
                CacheItem item = eldest.getValue();
                DeleteListener listener = AudioCacheMap.this.deleteListener;
                // Only a downloaded entry with a non-empty path has a file to delete, and only
                // then is the listener told. The entry is dropped either way. The file is deleted
                // on the calling thread, inside the map lock when a synchronized setter triggered
                // the eviction.
                if (item.cached && item.path.length() > 0) {
                    boolean deleted = new File(item.path).delete();
                    if (listener != null) listener.onDeleted(item.key, item.path, deleted);
                }
                return true;
            }
        };
    }

    /** Takes in other's entries, which replace entries of the same key. */
    void mergeFrom(AudioCacheMap other) {
        List<CacheItem> entries;
        // Copies other's values under its lock, then puts them under this map's lock, so the two
        // locks are never held together. The CacheItem objects themselves are shared, not copied,
        // so later changes through either map show in both. Merged puts pass through this map's
        // size limit and may evict entries.
        synchronized (other) {
            entries = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : entries) {
                items.put(item.key, item);
            }
        }
    }

    /**
     * Creating on lookup means setters never fail for an unknown key, but the put may evict the
     * eldest entry. Callers hold the map lock, except read, which works on a map no one else has
     * yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** Sets the status, creating the entry for a new key, and tells the status listener of a change. */
    void setStatus(String key, CacheItem.Status status) {
        // The old status is captured inside the lock, so the comparison sees the exact value this
        // call replaced. The listener then runs after the lock is released, and only on a real
        // change: DOWNLOADING to DOWNLOADED notifies, DOWNLOADED to DOWNLOADED does not.
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = item(key);
            old = item.status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * These are two separately locked steps, so another thread may see the new progress before the
     * new status.
     */
    void setProgress(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** The key is known. */
    synchronized boolean isAvailable(String key) {
        // containsKey does not count as an access, so this check leaves the eviction order alone,
        // unlike the lookups below that use get.
        return items.containsKey(key);
    }

    /** The key's file was downloaded. */
    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives the empty string, never null.
        return item != null ? item.path : "";
    }

    String getFileName(String key) {
        // For an unknown key, baseName is handed the empty string rather than null.
        return AudioCacheService.baseName(getPath(key));
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Every unknown key gets the same shared object, so callers must not change its fields.
        return item != null ? item : CacheItem.empty();
    }

    /** The cache folder on external storage. */
    String getDirectory() {
        // Only builds the path; no folder is created here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** A file in the cache folder, named from the uri. */
    String createPath(String uri) {
        String name = AudioCacheService.baseName(Uri.parse(uri).getPath());
        // The hex hash of the whole uri comes first, so two uris whose paths end in the same file
        // name still get different paths. A negative hash prints unsigned: hashCode -1 gives
        // "ffffffff_" followed by the base name.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getAbsolutePath();
    }

    /** Reads the app's private cache file of that name into a new map of the default size. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        // No delete listener is attached. If the file holds more entries than the default size,
        // the first ones read are evicted as later ones are put, and their downloaded files are
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // Entries go in in file order, and write stores them least recently used first, so the
            // restored map keeps the same access order. Status is not stored: it is derived from
            // the cached flag, and progress starts at zero.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = item.cached ? CacheItem.Status.DOWNLOADED : CacheItem.Status.READY;
            }
        }
        return map;
    }

    /** Writes the entries, least recently used first, to the app's private file of that name. */
    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // The count comes first so read knows how many records follow.
            out.writeInt(items.size());
            // Iterating the values does not count as access, so writing leaves the order
            // unchanged.
            for (CacheItem item : items.values()) {
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
            }
        }
    }
}
