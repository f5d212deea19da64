/*
 * Tests the playlist manager service. handle starts it once through Host and sends later intents
 * to the same instance, then waits for a new broadcast and treats the newest one as the answer.
 * The current playlist lives in static state that AudioService also sees, so each test sets it
 * first. Tests cover save then load, the not-loaded and error statuses, and expanding from array
 * resources with an optional save. They also cover cancelling and reading the stored status string
 * from shared preferences.
 */
package com.pelridex.soundaryalahari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions and broadcasts hang off the manager's own prefix while extras use a fixed string, so
     * both must match what the manager uses.
     */
    private static final String PREFIX = Audioplayer_1578711739_467331c4a0_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.pelridex.soundaryalahari.PlaylistManager.extra.";
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";

    private final Host host = new Host(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
    /**
     * Null until the first handle; later intents reuse this instance, so manager state such as a
     * cancel carries over between calls.
     */
    private Audioplayer_1578711739_467331c4a0_PlaylistManager service;

    @After
    public void tearDown() {
        host.close();
    }

    private static Intent action(String name, String fileName) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Delivers the intent to the manager, the same instance each time, and returns its one answer. */
    private Intent handle(Intent intent) throws InterruptedException {
        int before = host.broadcasts.size();
        // The explicit class lets both host.start and onStartCommand see the intent addressed to
        // the manager.
        intent.setClass(host.app, Audioplayer_1578711739_467331c4a0_PlaylistManager.class);
        if (service == null) {
            service = host.start(Audioplayer_1578711739_467331c4a0_PlaylistManager.class, intent);
        } else {
            service.onStartCommand(intent, 0, 99);
        }
        // Waits for any new broadcast, then takes the last one, so each intent is expected to
        // produce a single answer.
        host.pump(() -> host.broadcasts.size() > before);
        return host.broadcasts.get(host.broadcasts.size() - 1);
    }

    private static Playlist playlist(String id) {
        Playlist.Expander expander = new Playlist.Expander(id, "Title " + id);
        expander.description = "About " + id;
        expander.artist = "Artist";
        expander.album = "Album";
        expander.coverArt = "cover.png";
        // Four parallel arrays hold files, titles, descriptions and track types, one entry per
        // track, giving two tracks.
        return expander.addTracks(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"audio", "audio"}).build();
    }

    private Intent expandIntent() {
        // No file name: expand needs only the four array resource ids, whose entries are added to
        // the current playlist.
        return action("EXPAND", null)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadsWhatSaveWrote() throws Exception {
        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(playlist("p1"));
        assertEquals(SAVED, handle(action("SAVE", "p1.json")).getAction());
        assertTrue(host.app.getFileStreamPath("p1.json").exists());

        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(null);
        // A MAX_AGE of 60 seconds accepts a file saved moments ago.
        Intent loaded = handle(action("LOAD", "p1.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(LOADED, loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = Audioplayer_1578711739_467331c4a0_PlaylistManager.getCurrentPlaylist();
        assertEquals("Title p1", current.title);
        assertEquals("Artist", current.artist);
        assertEquals(2, current.tracks.size());
        assertEquals("two.mp3", current.tracks.get(1).file);
        assertEquals("Second", current.tracks.get(1).description);
        // Loading also hands an equal playlist to AudioService.playlist.
        assertEquals(current, AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingMalformedAndUnnamedFiles() throws Exception {
        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(playlist("p2"));
        handle(action("SAVE", "p2.json"));
        // Sleeping 20ms makes the saved file older than the 5ms MAX_AGE below, so the load is
        // refused as STALE.
        Thread.sleep(20);
        Intent stale = handle(action("LOAD", "p2.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(NOT_LOADED, stale.getAction());
        assertEquals("STALE", status(stale));

        // createLoadIntent builds a LOAD for a file that was never saved, which is reported as
        // NOT_FOUND rather than as an error.
        Intent missing = handle(Audioplayer_1578711739_467331c4a0_PlaylistManager.createLoadIntent(host.app, "none.json"));
        assertEquals(NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // An empty name gives an ERROR broadcast with ERROR_LOADING, not a not-loaded one.
        Intent unnamed = handle(action("LOAD", ""));
        assertEquals(ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));

        // Malformed JSON is written straight into app storage; Serializer.read then leaves FAILED
        // in state instead of throwing.
        try (FileOutputStream out = host.app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.read(host.app, "bad.json");
        assertEquals(Playlist.Serializer.State.FAILED, serializer.state);
    }

    @Test
    public void expandAddsResourceTracksKeepsDetailsAndCanSave() throws Exception {
        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        Intent noPlaylist = handle(expandIntent());
        assertEquals(ERROR, noPlaylist.getAction());
        assertEquals("ERROR_EXPANDING", status(noPlaylist));

        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(playlist("p3"));
        assertEquals(EXPANDED, handle(expandIntent()).getAction());
        Playlist expanded = Audioplayer_1578711739_467331c4a0_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded, AudioService.playlist);
        assertEquals("p3", expanded.id);
        assertEquals("Title p3", expanded.title);
        assertEquals("About p3", expanded.description);
        assertEquals("cover.png", expanded.coverArt);
        // The two saved tracks plus one from the array resources make three, while id, title,
        // description and cover come through unchanged.
        assertEquals(3, expanded.tracks.size());
        Playlist.Track track = expanded.tracks.get(2);
        assertEquals("verse_03.mp3", track.file);
        assertEquals("Verse 3", track.title);
        assertEquals("Third verse", track.description);
        assertEquals("audio", track.trackType);

        // With a file name and SAVE_AFTER_EXPANDING, expand ends in SAVED, and reading that file
        // back gives three tracks.
        Intent saveAfter = expandIntent().putExtra(EXTRA + "FILENAME", "p3.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        assertEquals(SAVED, handle(saveAfter).getAction());
        Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.read(host.app, "p3.json");
        assertEquals(3, new Playlist(serializer, host.app).tracks.size());
    }

    @Test
    public void saveWithoutPlaylistOrNameFails() throws Exception {
        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(null);
        Intent noPlaylist = handle(action("SAVE", "p4.json"));
        assertEquals(ERROR, noPlaylist.getAction());
        assertEquals("ERROR_SAVING", status(noPlaylist));

        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(playlist("p4"));
        // A null file name also fails with ERROR_SAVING, and no file is written.
        Intent noName = handle(action("SAVE", null));
        assertEquals("ERROR_SAVING", status(noName));
        assertFalse(host.app.getFileStreamPath("p4.json").exists());
    }

    @Test
    public void cancelEndsLaterLoadAndExpandAsCancelled() throws Exception {
        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(playlist("p5"));
        handle(action("SAVE", "p5.json"));
        Intent cancel = action("CANCEL", null).setClass(host.app, Audioplayer_1578711739_467331c4a0_PlaylistManager.class);
        // CANCEL is delivered without waiting, so the next LOAD and EXPAND both meet it and end as
        // cancelled.
        service.onStartCommand(cancel, 0, 98);

        Intent load = handle(action("LOAD", "p5.json"));
        assertEquals(ERROR, load.getAction());
        assertEquals("CANCELLED_LOADING", status(load));
        int before = host.broadcasts.size();
        Intent expand = handle(expandIntent());
        assertEquals("CANCELLED_EXPANDING", status(expand));
        // One more pump round brings no further broadcast, and the playlist keeps its two tracks
        // because the cancelled expand added none.
        host.pump(() -> true);
        assertEquals(before + 1, host.broadcasts.size());
        assertEquals(2, Audioplayer_1578711739_467331c4a0_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void statusChecksReadStoredStatus() throws Exception {
        Audioplayer_1578711739_467331c4a0_PlaylistManager.setCurrentPlaylist(playlist("p6"));
        handle(action("SAVE", "p6.json"));
        // Once a save has finished, the stored status no longer counts as saving.
        assertFalse(Audioplayer_1578711739_467331c4a0_PlaylistManager.isSaving(host.app));

        // Each case pairs a stored STATUS with the letters of the checks that should be true (L
        // loading, E expanding, S saving); EXPANDING, for example, reads true for all three.
        String[][] cases = {{"EXPANDING", "LES"}, {"LOADING", "L"}, {"SAVING", "S"}, {"SAVED", ""}};
        for (String[] c : cases) {
            // commit writes synchronously, so the status is stored before the checks read it.
            host.app.getSharedPreferences("com.pelridex.soundaryalahari.Audioplayer_1578711739_467331c4a0.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            // The status string is the assertion message, so a failure names its case.
            assertEquals(c[0], c[1].contains("L"), Audioplayer_1578711739_467331c4a0_PlaylistManager.isLoading(host.app));
            assertEquals(c[0], c[1].contains("E"), Audioplayer_1578711739_467331c4a0_PlaylistManager.isExpanding(host.app));
            assertEquals(c[0], c[1].contains("S"), Audioplayer_1578711739_467331c4a0_PlaylistManager.isSaving(host.app));
        }
    }
}
