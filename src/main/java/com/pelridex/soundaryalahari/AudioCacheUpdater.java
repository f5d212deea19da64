/*
 * Updates one entry in a cache file on disk without using a registered map. It reads the file with
 * AudioCacheMap.read, or starts a new map of the default size when the file is missing. It then
 * sets the key's path, downloaded flag and DOWNLOADED status and writes the whole map back.
 * Requests with any other action are ignored. It runs in the foreground with the saver's
 * notification and broadcasts SAVED, CANCELLED or ERROR with all the request's extras copied in.
 */
package com.pelridex.soundaryalahari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME and writes the file back.
 * Each broadcast carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.pelridex.soundaryalahari.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;

    /** Set once the service is destroyed; an update not yet written is cancelled. */
    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.pelridex.soundaryalahari.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelridex.soundaryalahari.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map;
            try {
                map = AudioCacheMap.read(this, filename);
            } catch (FileNotFoundException e) {
                // A missing file is not an error: the entry becomes the first in a new map, and
                // write then creates the file.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Setting a new key can evict the least recently used entry of a full map, which
            // deletes that entry's downloaded file. The map has no status listener, so setStatus
            // notifies no one.
            map.setPath(key, intent.getStringExtra("com.pelridex.soundaryalahari.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Checked after the in-memory change but before writing, so a cancelled update leaves
            // the file on disk unchanged.
            if (stopped) {
                result = "CANCELLED";
            } else {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // A failed read or write leaves the result as ERROR.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
