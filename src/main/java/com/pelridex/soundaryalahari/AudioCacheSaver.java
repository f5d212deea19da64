/*
 * Writes a registered cache map to disk on the IntentService worker thread. Each request names a
 * file; the map is looked up with AudioCacheService.getCacheMap and written with
 * AudioCacheMap.write. The outcome goes out as a local broadcast: the prefix plus SAVED, CANCELLED
 * or ERROR. The service runs in the foreground while it works, and AudioCacheUpdater shares its
 * notification builder.
 */
package com.pelridex.soundaryalahari;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.pelridex.soundaryalahari.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.pelridex.soundaryalahari.extra.FILENAME";
    private static final int NOTIFICATION_ID = 2;

    /** Set once the service is destroyed; a save that has not begun writing is cancelled. */
    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache's helper services, on the audio cache's channel.
     */
    static Notification foregroundNotification(Context context) {
        // "audio_cache" is the notification channel id. It is not created here, so the channel
        // must already exist on platforms that use channels.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before the request is queued, so the service is in the foreground before
        // onHandleIntent starts. The fixed id makes repeated calls update one notification.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // This default covers both a map that is not registered and a write that throws.
        String result = "ERROR";
        // Checked only before writing; once write has started it runs to the end even if the
        // service is destroyed.
        if (stopped) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The FILENAME extra lets receivers match the outcome to their request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
    }
}
