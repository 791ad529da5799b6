/*
 * Passes stream stats to handleStreamInfo together with the item, and keeps a status message as
 * the activity's stream error text only for codes -3 and -1.
 */
package com.rentedex.music;

final class TrackLoadCallback implements StreamInfoLoader.Callback {
    final Audio539524 activity;
    final AudioItem item;

    TrackLoadCallback(Audio539524 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamStats stats) {
        Audio539524.handleStreamInfo(activity, item, stats);
    }

    @Override
    public final void onStatus(String message, int code) {
        if ((code == -3) || (code == -1)) {
            activity.streamErrorText = message;
        }
    }
}
