package com.rentedex.music;

/**
 * Gets the tags of a file track, or null when the file has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
