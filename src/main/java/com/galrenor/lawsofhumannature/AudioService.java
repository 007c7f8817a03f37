package com.galrenor.lawsofhumannature;

/**
 * The audio player itself is not part of this project. Only the two hooks the playlist manager
 * calls are here: they keep the latest playlist for the player to pick up.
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
