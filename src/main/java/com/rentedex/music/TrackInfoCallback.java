/*
 * When track info arrives for an item, removes dialog 3 and ends the activity's pending request.
 * It then fills the activity's track-info fields from the item and the info, refreshes and resets
 * the view, and shows dialog 2.
 */
package com.rentedex.music;

final class TrackInfoCallback implements TrackInfoListener {
    final Audio539524 activity;
    final AudioItem item;

    TrackInfoCallback(Audio539524 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio539524.finishTrackInfoRequest(activity);
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year rather than leaving the previous track's
        // values.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio539524.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        Audio539524.resetTrackInfoView(activity);
        activity.showDialog(2);
    }
}
