package com.rentedex.music;

/**
 * One track: its file or stream address, title, description and track type ("file" or
 * "stream"), as the app's arrays give it.
 */
final class AudioItem {
    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    boolean isStream() {
        return "stream".equals(trackType);
    }

    /**
     * The title, as the track list shows it.
     */
    @Override
    public String toString() {
        return title;
    }
}
