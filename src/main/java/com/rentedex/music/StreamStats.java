package com.rentedex.music;

/**
 * What a stream's server tells of it: its name, genre, bitrate and current title.
 */
final class StreamStats {
    final String name;
    final String genre;
    final String bitrate;
    final String title;

    StreamStats(String name, String genre, String bitrate, String title) {
        this.name = name;
        this.genre = genre;
        this.bitrate = bitrate;
        this.title = title;
    }
}
