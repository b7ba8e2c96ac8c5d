package com.torvolix.gas;

/**
 * Shows the track info dialog once the track details have arrived.
 */
final class TrackInfoCallback implements TrackDetailsCallback {

    TrackInfoCallback(Audio564897 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio564897 activity;

    final AudioItem item;

    @Override
    public final void onTrackDetails(TrackDetails details) {

        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Null details still open dialog 2, with artist, album and year left blank and only
        // the item's title and description filled.
        if (details != null) {
            activity.trackInfoArtist = details.artist;
            activity.trackInfoAlbum = details.album;
            activity.trackInfoYear = details.year;

        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
