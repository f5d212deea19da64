/*
 * Runs on the IntentService worker thread, one request at a time. It reads the named file with
 * AudioCacheMap.read and registers the result with AudioCacheService, unless the service was
 * destroyed meanwhile. The outcome goes out as a local broadcast whose action is the BROADCAST
 * prefix plus LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
 */
package com.pelridex.soundaryalahari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a map and registers it under that name. Each
 * broadcast carries FILENAME and MERGE_AND_DELETE back as they came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The outcome name is appended to this prefix to form each broadcast action, so receivers
     * filter on the full action string.
     */
    private static final String BROADCAST = "com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.";

    /** Set once the service is destroyed; a load that ends afterwards is cancelled. */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, because reading can take a while; a map read after
            // destruction is dropped rather than registered.
            if (stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.pelridex.soundaryalahari.extra.FILENAME", filename);
        broadcast.putExtra("com.pelridex.soundaryalahari.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
