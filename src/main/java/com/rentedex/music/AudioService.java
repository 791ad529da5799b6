package com.rentedex.music;

/**
 * Where the playlist manager hands the playlists it loads and expands; it keeps the last one.
 * No playback is in scope.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
