/*
 * Runs playlist loading, expansion from string-array resources, and saving on an IntentService
 * worker thread, one queued intent at a time, and reports each outcome as a local broadcast. Every
 * step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so the
 * static isLoading, isExpanding and isSaving checks can read progress from any context. The loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE read, so both
 * need a LOAD or setCurrentPlaylist first or they end in an error status. A CANCEL intent acts at
 * once in onStartCommand on the main thread, flagging the running serializer and expander and then
 * stopping the service.
 */
package com.pelridex.soundaryalahari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1578711739_467331c4a0_PlaylistManager extends IntentService {

    /**
     * Preferences file holding the single status entry under PREF_STATUS; persistStatus writes it
     * and readStatus reads it, so status set by the service is visible to the static checks from
     * other components.
     */
    private static final String PREFS_NAME = "com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String EXTRA_FILENAME = "com.pelridex.soundaryalahari.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelridex.soundaryalahari.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.pelridex.soundaryalahari.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelridex.soundaryalahari.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelridex.soundaryalahari.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelridex.soundaryalahari.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelridex.soundaryalahari.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.pelridex.soundaryalahari.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.pelridex.soundaryalahari.PlaylistManager.extra.PLAYLIST_ID";

    private static final String ACTION_PLAYLIST_LOADED = "com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.broadcast.ERROR";

    /**
     * Mirrors the last status passed to setStatus; onDestroy and the broadcasts read it, and
     * volatile lets the main thread see writes made on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand on the main thread and polled by onHandleIntent on the worker; once
     * set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives one service run; it is replaced by each LOADED or EXPANDED
     * broadcast and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Whichever serializer the latest load or save created, kept so a cancel from another thread
     * can mark it CANCELLED.
     */
    private volatile Playlist.Serializer serializer;
    private volatile Playlist.Expander expander;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1578711739_467331c4a0_PlaylistManager() {
        super("Audioplayer_1578711739_467331c4a0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the serializer is not touched, so a save under way is not marked
        // cancelled; a load still PENDING or RUNNING is.
        if (this.status != PlaylistStatus.SAVING) {
            Playlist.Serializer serializer = this.serializer;
            if (serializer != null
                    && (serializer.state == Playlist.Serializer.State.PENDING ||
                    serializer.state == Playlist.Serializer.State.RUNNING)) {
                serializer.state = Playlist.Serializer.State.CANCELLED;
            }
        }
        // An expander still pending or running is cancelled whatever the status.
        Playlist.Expander exp = this.expander;
        if (exp != null && (exp.state == Playlist.Expander.State.PENDING ||
                exp.state == Playlist.Expander.State.RUNNING)) {
            exp.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued for onHandleIntent, so a CANCEL
        // takes effect while an earlier intent is still being worked on; the CANCEL intent itself
        // is still queued by the super call and ignored there.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                Playlist.Serializer serializer = this.serializer;
                if (serializer != null)
                    serializer.state = Playlist.Serializer.State.CANCELLED;
                Playlist.Expander exp = this.expander;
                if (exp != null)
                    exp.cancel();
                // Stopping the service leads to onDestroy, which cancels whatever is still
                // pending.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The maximum age of 0 makes loadPlaylist skip the age check, so any readable saved playlist
     * is accepted.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent("com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1578711739_467331c4a0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a saved playlist older than one day counts as stale.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            final Playlist newPlaylist;
            // A null or empty name ends with ERROR_LOADING and an error broadcast before any read
            // is attempted.
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            } else {
                newPlaylist = loadPlaylist(fileName, maxAge);
                // Cancellation is checked after the read returns, through the flag, the
                // serializer, or an expander left from an earlier EXPAND, so a cancelled load
                // reports CANCELLED_LOADING even when a playlist was read.
                if ((cancelled) ||
                        (this.serializer != null && this.serializer.isCancelled()) ||
                        (this.expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(fileName, null);
                } else {
                    // A null playlist here means the file was missing, unreadable or stale, or the
                    // serializer failed; the broadcast carries the matching status, which stays
                    // LOADING when the serializer failed without an exception.
                    if (newPlaylist != null) {
                        this.broadcastPlaylistLoaded(newPlaylist, fileName);
                    } else {
                        this.broadcastPlaylistNotLoaded(fileName);
                    }
                }
            }
        } else if ("com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist != null) {
                Resources res;
                final String id = playlist.id;
                Playlist newPlaylist = null;
                // Each resource id defaults to 0 when its extra is absent.
                final int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off; a missing name leaves it to the extra, and
                // savePlaylist then rejects the null name with ERROR_SAVING.
                final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    // Reported once, as cancelled, below.
                } else if ((res = this.getResources()) != null) {
                    // A new expander replaces any earlier one and takes the current playlist's id,
                    // title and metadata; the four arrays are handed to addTracks together.
                    this.expander = new Playlist.Expander(playlist.id, playlist.title);
                    String[] files = res.getStringArray(filesResource);
                    String[] titles = res.getStringArray(titlesResource);
                    String[] descriptions = res.getStringArray(descriptionsResource);
                    String[] trackTypes = res.getStringArray(trackTypesResource);
                    this.expander.description = playlist.description;
                    this.expander.artist = playlist.artist;
                    this.expander.album = playlist.album;
                    this.expander.coverArt = playlist.coverArt;
                    newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
                // Cancellation takes priority over a successfully built playlist.
                if (cancelled || (this.expander != null && expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, id);
                } else if (newPlaylist != null) {
                    // The optional save runs afterwards on the same worker thread, so status moves
                    // on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; the broadcast below then makes it
                    // currentPlaylist.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    this.broadcastPlaylistExpanded(newPlaylist);
                    if (saveAfter) this.savePlaylist(newPlaylist, filename);
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, id);
                }
            } else {
                // With no current playlist there is no id to report, so both extras are left out
                // of the error broadcast.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        } else if ("com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; when it is null savePlaylist
            // ends with ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if ("com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.action.CANCEL".equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * Common prefix of this service's action strings (such as "action.LOAD") and of its broadcast
     * actions.
     */
    public static String getActionPrefix() {
        return "com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager.";
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, and as saving in isSaving, since an expansion can end
     * in a save when SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns a playlist only when the read succeeds, is not cancelled and is fresh enough; the
     * playlist is also handed to AudioService before returning. Age is the read's start time minus
     * the saved timestamp: started at 10,000 with a timestamp of 4,000 gives 6,000, fresh for
     * maxAge 8,000 and stale for 5,000.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist playlist = null;
        PlaylistStatus errorStatus = null;
        this.serializer = new Playlist.Serializer();
        try {
            final long startTime = System.currentTimeMillis();
            this.serializer.read(this, fileName);
            if (!this.serializer.isCancelled() &&
                    (this.serializer.state != Playlist.Serializer.State.FAILED)) {
                final long age = startTime - this.serializer.timestamp;
                // A timestamp later than the start time gives a negative age, which counts as
                // stale unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = new Playlist(this.serializer, this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    this.setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (final FileNotFoundException ex) {
            // FileNotFoundException is caught before IOException because it is a subclass; it maps
            // to NOT_FOUND.
            errorStatus = PlaylistStatus.NOT_FOUND;
        } catch (final IOException ex) {
            ex.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // FRESH or STALE was already set inside the try; errorStatus only overrides for an
        // exception, so a cancelled or FAILED read leaves LOADING.
        if (errorStatus != null) this.setStatus(errorStatus);
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on without running a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name ends with ERROR_SAVING before anything is written.
     * The serializer is kept in its field while status is SAVING, so onDestroy leaves it running.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.serializer = new Playlist.Serializer(playlist);
        try {
            this.serializer.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
        } catch (final IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * UNKNOWN when nothing is stored; the stored text is an enum name written by persistStatus and
     * turned back into a constant by valueOf.
     */
    private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Field first, then preferences, so the broadcasts that follow and the static checks agree on
     * the status.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before sending, so a receiver calling getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status lets receivers tell NOT_FOUND, STALE, ERROR_LOADING or a failed read (still
        // LOADING) apart.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is always included; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
}
