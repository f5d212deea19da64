/*
 * Holds the latest playlist in one static field. Both hooks simply replace it, and volatile makes
 * the new value visible to other threads.
 */
package com.pelridex.soundaryalahari;

/**
 * The playback service's hooks that the playlist manager calls. It keeps the playlist it is handed.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
