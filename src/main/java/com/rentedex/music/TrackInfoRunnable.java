/*
 * Shows dialog 2 for an item without fetched info: the title and description come from the item,
 * and artist, album, year and shoutcast are blanked.
 */
package com.rentedex.music;

final class TrackInfoRunnable implements Runnable {
    final Audio539524 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio539524 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio539524.finishTrackInfoRequest(activity);
        // Unlike TrackInfoCallback, the view is reset before the fields are set.
        Audio539524.resetTrackInfoView(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio539524.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
