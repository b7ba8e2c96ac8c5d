/*
 * Fills the activity's track-info fields from the item's title and description only, blanks
 * artist, album, year and shoutcast, and resets the scroll position before swapping dialog 3 for
 * dialog 2.
 */
package com.torvolix.gas;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class PrepareTrackRunnable implements Runnable {

    PrepareTrackRunnable(Audio564897 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    final Audio564897 activity;

    final AudioItem item;

    /*
     * (non-Javadoc)
	 *
	 * @see java.lang.Runnable#run()
	 */
    @Override
    public final void run() {
        activity.removeDialog(3);
        // Both are cleared so the activity no longer refers to the earlier lookup or its item.
        activity.trackInfoTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
