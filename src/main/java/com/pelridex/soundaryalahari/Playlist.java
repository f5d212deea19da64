/*
 * An immutable playlist with a read-only track list, plus two helpers that build one. Serializer
 * holds a playlist as a JSON object. Its no-argument constructor starts empty for read to fill
 * from a private file, and its playlist constructor fills the object for write to store.
 * Playlist(Serializer, Context) then turns a finished read into a playlist. Expander builds a
 * playlist from parallel string arrays. Both helpers keep a volatile state, which their loops
 * check between tracks for CANCELLED.
 */
package com.pelridex.soundaryalahari;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist and its tracks. It is read from and written to the app's private files as JSON by
 * Serializer, and built from string arrays by Expander.
 */
public class Playlist {

    final String id;
    final String title;
    final String description;
    final String artist;
    final String album;
    final String coverArt;
    final List<Track> tracks;

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String title, String description, String artist, String album,
                     String coverArt, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.coverArt = coverArt;
        // Wraps the given list without copying it. build passes a fresh copy, while the serializer
        // constructor passes the serializer's own list.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The playlist that the serializer read.
     */
    Playlist(Serializer serializer, Context context) {
        // Needs a finished read, because data is null before read and text would then throw
        // NullPointerException.
        this(text(serializer.data, "id"), text(serializer.data, "title"),
                text(serializer.data, "description"), text(serializer.data, "artist"),
                text(serializer.data, "album"), text(serializer.data, "coverArt"),
                serializer.tracks);
    }

    private static String text(JSONObject json, String name) {
        // isNull is true for a missing name and for JSON null, so both give null rather than the
        // empty string that optString returns for a missing name.
        return json.isNull(name) ? null : json.optString(name);
    }

    public static class Serializer {

        enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile so a CANCELLED set from another thread reaches the read loop.
         */
        volatile State state = State.PENDING;
        /** When the file was written, in milliseconds since the epoch. */
        long timestamp;
        private JSONObject data;
        private final List<Track> tracks = new ArrayList<>();

        /** To read a playlist. */
        Serializer() {
        }

        /** To write the playlist. */
        Serializer(Playlist playlist) {
            try {
                // JSONObject.put with a null value removes the name, so null fields are left out
                // of the file and come back as null through text.
                data = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("artist", playlist.artist)
                        .put("album", playlist.album)
                        .put("coverArt", playlist.coverArt);
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                data.put("tracks", array);
            } catch (JSONException e) {
                // Rethrown unchecked so the constructor needs no throws clause.
                throw new IllegalArgumentException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app's private file. A malformed file ends FAILED; a cancelled read stops
         * between tracks.
         */
        void read(Context context, String fileName) throws IOException {
            // A read cancelled before it starts stays CANCELLED and never opens the file.
            if (isCancelled()) return;
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole file is loaded into memory before parsing. A missing file throws
            // FileNotFoundException to the caller, and state stays RUNNING.
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when timestamp is missing, so a file without one ends FAILED,
                // just like malformed JSON.
                timestamp = data.getLong("timestamp");
                JSONArray array = data.getJSONArray("tracks");
                // A cancel between tracks stops the loop and keeps the tracks read so far.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(text(track, "file"), text(track, "title"),
                            text(track, "description"), text(track, "trackType")));
                }
            } catch (JSONException e) {
                state = State.FAILED;
                return;
            }
            // Only a read that was not cancelled reaches FINISHED, so callers check state rather
            // than relying on read returning.
            if (!isCancelled()) state = State.FINISHED;
        }

        /**
         * Writes the playlist to the app's private file, stamped with the time of writing.
         */
        void write(Context context, String fileName) throws IOException {
            // Needs data, which only the playlist constructor or a finished read supplies.
            state = State.RUNNING;
            try {
                timestamp = System.currentTimeMillis();
                // The timestamp goes into data itself, so it is part of the written JSON and is
                // what read later restores.
                data.put("timestamp", timestamp);
            } catch (JSONException e) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Set before the rethrow, so state matches the exception the caller gets.
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }
    }

    public static class Expander {

        enum State { PENDING, RUNNING, CANCELLED, FINISHED }

        volatile State state = State.PENDING;
        private final String id;
        private final String title;
        /**
         * Optional fields that the caller sets before build; they start null.
         */
        String description;
        String artist;
        String album;
        String coverArt;
        private final List<Track> tracks = new ArrayList<>();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * One track per file; a missing title, description or type is null.
         */
        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // If cancelled before it starts, no tracks are added and the state stays CANCELLED; it
            // still returns this, so calls can be chained.
            if (isCancelled()) return this;
            state = State.RUNNING;
            // Example: three files with a two-entry titles array give three tracks, the third with
            // a null title.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) state = State.FINISHED;
            return this;
        }

        private static String at(String[] values, int index) {
            // A null array, or one shorter than files, gives null at the missing positions instead
            // of throwing.
            return values != null && index < values.length ? values[index] : null;
        }

        Playlist build() {
            // Copies the track list, so later addTracks calls do not change a playlist already
            // built.
            return new Playlist(id, title, description, artist, album, coverArt, new ArrayList<>(tracks));
        }
    }
}
