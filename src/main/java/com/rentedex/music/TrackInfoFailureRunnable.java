/*
 * Ends the activity's pending track-info request and shows a long toast of
 * R.string.unable_to_get_track_info.
 */
package com.rentedex.music;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio539524 activity;

    TrackInfoFailureRunnable(Audio539524 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio539524.finishTrackInfoRequest(activity);
        // Removes dialog 3 and ends the request first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
