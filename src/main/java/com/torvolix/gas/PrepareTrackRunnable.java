package com.torvolix.gas;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class PrepareTrackRunnable implements Runnable {

    PrepareTrackRunnable(Audio564897 owner, AudioItem item) {
        _owner = owner;
        _item = item;
    }

    final Audio564897 _owner;

    final AudioItem _item;

    /*
     * (non-Javadoc)
	 *
	 * @see java.lang.Runnable#run()
	 */
    @Override
    public final void run() {
        _owner.removeDialog(3);
        _owner.trackInfoTask = null; _owner.pendingTrackItem = null;
        // Artist, album and year are always blank here. Only the item's own title and description
        // are shown.
        _owner.trackInfoTitle = _item.title;
        _owner.trackInfoArtist = "";
        _owner.trackInfoAlbum = "";
        _owner.trackInfoYear = "";

        _owner.trackInfoShoutcast = "";
        _owner.trackInfoDescription = _item.description;
        _owner.trackInfoScrollY = 0;
        _owner.showingTrackInfo = true;
        _owner.showDialog(2);
    }
}
