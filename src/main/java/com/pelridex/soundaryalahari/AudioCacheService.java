/*
 * Runs the audio cache as an Android service. It keeps the current AudioCacheMap and passes
 * downloads, loads, saves and per-file updates to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services by intent. It hears their local broadcasts
 * through four inner receivers and rebroadcasts each outcome under its own AudioCache broadcast
 * actions. A static registry maps cache file names to maps, so any code in the process can reach a
 * map by file name. A running-download counter keeps the service in the foreground, and a
 * pending-key set ties each counted download to the reply that releases it; a load asked for
 * during a save waits until the saver answers.
 */
package com.pelridex.soundaryalahari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the cache file the current map belongs to. openCache sets it, and download sends it
     * along so replies from FileDownloader can be matched against it. It stays empty until a cache
     * is opened.
     */
    String currentFilename = "";
    /**
     * Name of the file whose load is in flight. loadCache skips a repeat request for this name,
     * and the loader replies clear it.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is in flight. It blocks a second save of the same name and makes
     * loadCache defer its work.
     */
    private String savingFilename;
    /**
     * Holds at most one deferred load; a newer request made during the same save replaces the
     * older one.
     */
    private String pendingFilename = "";
    /**
     * Wall-clock milliseconds, as is lastSaveTime. Both start at 0, so a fresh service reports no
     * unsaved changes.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    /**
     * Keys whose download has been counted in activeDownloads but not yet released. The field is
     * null rather than empty when no key is pending.
     */
    private Set<String> pendingKeys;
    /**
     * Count of started downloads that have not yet been paid back through finishDownload; while it
     * is above 0 the service stays in the foreground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static, so entries outlive this service instance. It is created lazily as a
     * ConcurrentHashMap, which refuses null keys and values; registerCacheMap guards against both.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives each status change after the local broadcast, but only when this field has been
     * set.
     */
    private AudioCacheApi.StatusListener listener;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Must stay declared above cacheMap, whose initializer passes it in. A successful deletion
     * becomes a DELETED broadcast; a failed one becomes an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
                return;
            }
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The initial map gets only the delete listener here. The status listener is attached in
     * onCreate, so status changes made before onCreate are neither broadcast nor counted as
     * updates.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
    /**
     * Bridges map status changes to the outside. Each change refreshes lastUpdateTime so
     * saveIfModified will write it, then sends STATUS_CHANGE with the status enum name and the
     * key.
     */
    private AudioCacheApi.StatusListener cacheItemListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            markUpdated();
            Intent intent = new Intent();
            intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelridex.soundaryalahari.extra.STATUS", status.name());
            intent.putExtra("com.pelridex.soundaryalahari.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Size passed to each AudioCacheMap this class creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call must be matched by exactly one finishDownload. It reuses the notification id that
     * progress updates post under, so those updates replace this notification in place.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markUpdated() {
        lastUpdateTime = System.currentTimeMillis();
    }

    // Lets the updater record a download that belongs to a cache file other than the current one.
    private void startUpdater(String filename, String key, String path, Intent source) {
        // All three values must be non-empty; otherwise no updater is started and the download is
        // not recorded in its own cache file.
        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.pelridex.soundaryalahari.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            // The source extras are copied first, so the three explicit extras below override any
            // same-named values. Anything else the downloader sent, such as the autoplay extras,
            // travels along.
            if (source != null) {
                updaterIntent.putExtras(source.getExtras());
            }
            updaterIntent.putExtra("com.pelridex.soundaryalahari.extra.AUDIO_CACHE_FILENAME", filename);
            updaterIntent.putExtra("com.pelridex.soundaryalahari.extra.KEY", key);
            updaterIntent.putExtra("com.pelridex.soundaryalahari.extra.PATH", path);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * A null map removes the entry for the name, and an empty or null name is ignored.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Records a file-not-found flag for the key in the "AudioCacheService" preferences. apply()
     * writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + key, true);
            editor.apply();
        }
    }

    /**
     * The saver intent carries only the file name, so the map is put into the static registry
     * under that name before the saver starts. Only a repeat of the file already being saved is
     * dropped; a different name starts another save and takes over savingFilename.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map == null) return;
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FILENAME", filename);
        savingFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    // Merges a loaded cache file into the current map and deletes that file.
    private boolean mergeAndDelete(String filename) {
        // The name must differ from the current file, so the file backing the current cache is
        // never deleted here.
        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
            AudioCacheMap map = getCacheMap(filename);
            if (map != null) {
                map.deleteListener = cacheListener;
                map.statusListener = cacheItemListener;
                // Merge direction: the loaded map receives the current entries and then becomes
                // the current map. For example, a loaded file holding A and a current map holding
                // B end as one map holding both, stored under currentFilename.
                if (map != cacheMap && cacheMap != null) {
                    map.mergeFrom(cacheMap);
                }
                cacheMap = map;
                // Registering the merged map under the current name makes the next save of
                // currentFilename write the merged entries.
                registerCacheMap(currentFilename, cacheMap);
                File f = getFileStreamPath(filename);
                String path = f.getAbsolutePath();
                // The cache file is deleted asynchronously and the callback ignores the result. A
                // failed delete is not reported.
                if (f.exists()) {
                    CacheFileDeleter deleterTask = new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                        @Override
                        public void onFinished(boolean success) {
                        }
                    });
                    deleterTask.execute(path);
                }
                markNotFound(this, filename);
                // The loaded file's own registry entry goes; its entries now stand under the
                // current file name.
                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                    cacheMaps.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves under currentFilename only when an update is newer than the last save.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FROM_URI", uri);
        intent.putExtra("com.pelridex.soundaryalahari.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * The comparison is strict. An update and a save stamped in the same millisecond count as
     * saved; for example, an update at 1005 after a save at 1000 is unsaved.
     */
    private boolean hasUnsavedChanges() {
        return (lastUpdateTime > lastSaveTime);
    }

    /**
     * The builder is created once and shared, so text and progress set for one notification remain
     * for the next unless overwritten. download resets only the text. The "audio_cache" channel id
     * must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Drops the set when it empties, which keeps isPending's null check meaningful.
     */
    private void removePendingKey(String key) {
        if (pendingKeys != null) {
            pendingKeys.remove(key);
            if (pendingKeys.isEmpty()) {
                pendingKeys = null;
            }
        }
    }

    // Leaves the foreground state once no download is running any more.
    private void finishDownload() {
        // Clamping keeps an unmatched extra release from driving the count below zero and making
        // later downloads leave the foreground early.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // Pending changes are saved when the last download ends, before the notification is
            // removed.
            saveIfModified();
            stopForeground(true);
        }
    }

    /**
     * Cuts at the last '/' and falls back to '\' only when no '/' exists. For example "/a/b/c.mp3"
     * gives "c.mp3", "dir\x.mp3" gives "x.mp3", "name" is returned unchanged, "a/" gives "" and
     * null gives "".
     */
    static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int i = path.lastIndexOf('/');
        if (i < 0) {
            i = path.lastIndexOf('\\');
        }
        if (i >= 0) {
            i++;
            path = path.substring(i);
        }
        return path;
    }

    /**
     * A set, so repeated DOWNLOADING replies for one key leave a single entry.
     */
    private void addPendingKey(String key) {
        if (pendingKeys == null) {
            pendingKeys = new ArraySet<String>();
        }
        pendingKeys.add(key);
    }

    /**
     * Saves the current map under the given name whatever map was registered there, because
     * startSaving re-registers the current map under that name.
     */
    final void save(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * This and the setters below do nothing once onDestroy has nulled cacheMap.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sent for a fresh download and again when the updater confirms it, so listeners may see
     * DOWNLOADED twice for one key.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FROM_URI", uri);
        intent.putExtra("com.pelridex.soundaryalahari.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * With no registered map, a fresh empty map is registered under the name and filled
     * asynchronously by the loader. Otherwise the registered map is reused with this service's
     * listeners attached. The current entries are merged in only when merge is true and the two
     * maps differ.
     */
    final void openCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            cacheMap.statusListener = cacheItemListener;
            registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = cacheListener;
            map.statusListener = cacheItemListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last in both branches. The loader's LOADED handler accepts only a file equal to
        // currentFilename, so a load started here is accepted when it returns.
        currentFilename = filename;
    }

    /**
     * Returns true when the file is already cached, already pending or queued. It returns false
     * only when there is no map, the uri is empty or storage is not writable.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A download already counted is not counted again.
        if (isPending(uri)) {
            return true;
        }
        // The count is raised before any check, so each exit below either pays it back through
        // finishDownload or leaves the key pending for a receiver to release.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry whose file has vanished falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String path = cacheMap.getPath(uri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, path);
                    finishDownload();
                    return true;
                }
            }
            if (StorageHelper.isWritable()) {
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.FROM_URI", uri);
                downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.TO_PATH", cacheMap.getPath(uri));
                downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it started. The
                // receivers compare this tag with currentFilename when the reply arrives, which
                // may be after a switch.
                downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.pelridex.soundaryalahari.extra.OVERWRITE", overwrite);
                // An HTML response is not accepted as audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.pelridex.soundaryalahari.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(downloadIntent);
                // From here the count is released by a DOWNLOADED, CANCELLED or ERROR reply, or by
                // the updater.
                addPendingKey(uri);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Returns an empty string when no map exists.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * An empty name is ignored, and a load of the name already loading is skipped.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // A load asked for while a save is in flight waits until the saver's result arrives.
            if (savingFilename != null && savingFilename.length() > 0) {
                pendingFilename = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.pelridex.soundaryalahari.extra.FILENAME", filename);
            // Marked as loading before the start, so a repeat request in the meantime is skipped.
            loadingFilename = filename;
            startService(intent);
            // A deferred load that is now running no longer waits.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FROM_URI", uri);
        intent.putExtra("com.pelridex.soundaryalahari.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setFlag(String key, boolean value) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, value);
        }
    }

    /**
     * A generic error with an empty FILE extra and no message, used when no message is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.soundaryalahari.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPending(String key) {
        return pendingKeys != null && key != null && pendingKeys.contains(key);
    }

    /**
     * Plain download: no overwrite, no autoplay.
     */
    public final boolean download(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true whenever the key is cached and storage is writable, even if the path is empty
     * and nothing happens. The outcome of the deletion itself arrives later through the callback
     * as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCached(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0 && StorageHelper.isWritable() && cacheMap.isCached(uri)) {
            final String path = cacheMap.getPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new CacheFileDeleter(new CacheFileDeleter.DeleteCallback() {
                        @Override
                        public final void onFinished(boolean success) {
                            // On success the entry is kept but unflagged and set READY, so the key
                            // stays known while its file is gone.
                            if (success) {
                                cacheMap.setFlag(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                                return;
                            }
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // The file is already missing, so the entry is reset the same way without a
                    // DELETED broadcast.
                    cacheMap.setFlag(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * This and the lookups below return false or "" when there is no map.
     */
    public final boolean isAvailable(String key) {
        if (cacheMap != null) {
            return cacheMap.isAvailable(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Reports a finished load by file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by loader and saver cancellations, so the name alone does not say which one was
     * cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelridex.soundaryalahari.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance with a secret lockscreen
        // visibility and no badge, lights or vibration keeps the download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally created the map already. This replaces a missing map or
        // the shared EMPTY_MAP so listeners are never attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        cacheMap.statusListener = cacheItemListener;
        // Each receiver is registered only while its field is null, so a repeated onCreate does
        // not register twice. The in-flight file names are reset as their receivers are
        // registered.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelridex.soundaryalahari.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.pelridex.soundaryalahari.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.pelridex.soundaryalahari.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.pelridex.soundaryalahari.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.pelridex.soundaryalahari.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelridex.soundaryalahari.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.pelridex.soundaryalahari.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.pelridex.soundaryalahari.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelridex.soundaryalahari.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.pelridex.soundaryalahari.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.pelridex.soundaryalahari.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here; the start itself is what runs the service.
        String action = intent.getAction();
        if (action.equals("com.pelridex.soundaryalahari.AudioCache.action.START")) {
        } else if (action.equals("com.pelridex.soundaryalahari.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
            // Without a file name the current one is used. If neither exists, the name stays empty
            // and startSaving ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when an update is newer than the
            // last save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }
        } else if (action.equals("com.pelridex.soundaryalahari.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            if (filename != null && filename.length() > 0) {
                // An explicit load does not merge the current entries into the file being opened.
                openCache(filename, false);
            }
        } else if (action.equals("com.pelridex.soundaryalahari.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.pelridex.soundaryalahari.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.pelridex.soundaryalahari.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FROM_URI");
            deleteCached(uri);
        }
        // The system does not recreate the service after killing it unless a new start arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // The receivers go first, so no reply can reach this instance while it shuts down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename before saveIfModified keeps startSaving's same-name check
            // from skipping the final save. Because the saver receiver is already gone, markSaved
            // is not called for it.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        // The map stays in the static registry after the service ends, so its listeners are
        // detached to stop it calling back into this instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Turns FileDownloader replies into map updates, AudioCache broadcasts and releases of the
     * download count. A reply tagged with another cache file changes the current map only if that
     * map reports the key as available.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.AUDIO_CACHE_FILENAME");
            // False when the reply has no cache file name or was started under a file that is no
            // longer current.
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.pelridex.soundaryalahari.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!isCurrent && !cacheMap.isAvailable(uri)) return;
                final String file = intent.getStringExtra("com.pelridex.soundaryalahari.extra.TO_PATH");
                cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                // Marks the key pending even for a download this instance did not start, so a
                // later release finds it.
                addPendingKey(uri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.pelridex.soundaryalahari.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.pelridex.soundaryalahari.extra.TO_PATH", file);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.pelridex.soundaryalahari.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // The entry is flagged as present and marked DOWNLOADED before listeners hear of
                // it.
                if (isCurrent || cacheMap.isAvailable(uri)) {
                    final String file = intent.getStringExtra("com.pelridex.soundaryalahari.extra.TO_PATH");
                    cacheMap.setFlag(uri, true);
                    cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // An autoplay intent that was cancelled is ignored; the download
                                // still counts as complete.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A reply for another cache file releases the count only if this instance
                    // still holds the key as pending. This keeps foreign downloads from lowering a
                    // count they never raised.
                    boolean complete = true;
                    if (!isCurrent && !isPending(uri)) {
                        complete = false;
                    }
                    removePendingKey(uri);
                    broadcastDownloaded(uri, file);
                    if (complete) {
                        finishDownload();
                    }
                }
                // A download made for another cache file is also recorded in that file through the
                // updater, whether or not the current map took it. If the key is still pending,
                // the updater's reply releases the count.
                if (!isCurrent) {
                    String file = intent.getStringExtra("com.pelridex.soundaryalahari.extra.TO_PATH");
                    startUpdater(filename, uri, file, intent);
                }
            }
            if ("com.pelridex.soundaryalahari.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!isCurrent && !cacheMap.isAvailable(uri)) return;
                // Sizes default to 0 when absent and are cast to int for the notification progress
                // bar.
                long progress = intent.getLongExtra("com.pelridex.soundaryalahari.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.pelridex.soundaryalahari.extra.TOTAL_BYTES", 0);
                String file = intent.getStringExtra("com.pelridex.soundaryalahari.extra.TO_PATH");
                String f = file != null ? baseName(file) : "";
                Notification notification = getNotificationBuilder()
                    .setContentText(f)
                    .setProgress((int)total, (int)progress, false)
                    .build();
                // Posting under the foreground notification id updates that notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.pelridex.soundaryalahari.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!isCurrent && !cacheMap.isAvailable(uri)) return;
                // The status becomes CANCELLED, but the count is released only for the current
                // file or a pending key.
                cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                if (isCurrent || isPending(uri)) {
                    removePendingKey(uri);
                    finishDownload();
                }
            }
            if ("com.pelridex.soundaryalahari.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                if (!isCurrent && !cacheMap.isAvailable(uri)) return;
                // A message from the downloader is passed on when present; otherwise a generic
                // ERROR is sent.
                cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.pelridex.soundaryalahari.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(uri, errorMessage);
                } else {
                    broadcastError();
                }
                if (isCurrent || isPending(uri)) {
                    removePendingKey(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads in cache files other than
     * the current one. These replies never change map status; they only release counts and
     * announce downloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelridex.soundaryalahari.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                final String file = intent.getStringExtra("com.pelridex.soundaryalahari.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.pelridex.soundaryalahari.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A key still pending means the DOWNLOADED handler did not release it, so the
                // count is released here. Either way DOWNLOADED is broadcast.
                if (isPending(uri)) {
                    removePendingKey(uri);
                    broadcastDownloaded(uri, file);
                    finishDownload();
                } else {
                    broadcastDownloaded(uri, file);
                }
            }
            if ("com.pelridex.soundaryalahari.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                // A cancelled or failed update releases a pending key without any status change or
                // error broadcast.
                if (isPending(uri)) {
                    removePendingKey(uri);
                    finishDownload();
                }
            }
            if ("com.pelridex.soundaryalahari.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.pelridex.soundaryalahari.extra.KEY");
                if (uri == null || uri.length() <= 0) return;
                if (isPending(uri)) {
                    removePendingKey(uri);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Those flagged MERGE_AND_DELETE fold another file into the
     * current map; the others finish an ordinary load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                boolean merge = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    // A successful merge changes the current map, so it is marked updated and
                    // counted as unsaved.
                    if (mergeAndDelete(filename)) {
                        markUpdated();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load for a file that is no longer current is ignored.
                    if (filename.equals(currentFilename)) {
                        // Merging keeps entries that were added to the current map while the file
                        // was loading.
                        openCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        markUpdated();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            }
            if ("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
                // Only a cancellation of the load in flight is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if ("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is only flagged in preferences, with no error
                // broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if ("com.pelridex.soundaryalahari.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.pelridex.soundaryalahari.extra.MERGE_AND_DELETE", false);
                // A failed merge is ignored; only a failed ordinary load of the file in flight is
                // reported.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply for the file in flight counts, and each
     * outcome ends the save and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelridex.soundaryalahari.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime; a cancelled or failed save leaves
                    // the changes counted as unsaved.
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.pelridex.soundaryalahari.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.pelridex.soundaryalahari.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // savingFilename must be cleared before loadCache runs, or loadCache would
                    // defer the pending load again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.pelridex.soundaryalahari.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
                // A cancelled save still lets the deferred load run.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.pelridex.soundaryalahari.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelridex.soundaryalahari.extra.FILENAME");
                // A failed save is reported only as a generic error, and the deferred load still
                // runs.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
}
