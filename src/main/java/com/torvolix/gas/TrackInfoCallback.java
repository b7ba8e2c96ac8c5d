package com.torvolix.gas;

/**
 * Shows the track info dialog once the track details have arrived.
 */
final class TrackInfoCallback implements TrackDetailsCallback {

    TrackInfoCallback(Audio564897 owner, AudioItem item) {
        _owner = owner;
        _item = item;
    }

    final Audio564897 _owner;

    final AudioItem _item;

    @Override
    public final void onTrackDetails(TrackDetails ti) {

        _owner.removeDialog(3);
        _owner.trackInfoTask = null; _owner.pendingTrackItem = null;
        _owner.trackInfoTitle = _item.title;
        // A null TrackInfo still opens dialog 2, with artist, album and year left blank and only
        // the item's title and description filled.
        if (ti != null) {
            _owner.trackInfoArtist = ti.artist;
            _owner.trackInfoAlbum = ti.album;
            _owner.trackInfoYear = ti.year;

        } else {
            _owner.trackInfoArtist = "";
            _owner.trackInfoAlbum = "";
            _owner.trackInfoYear = "";
        }

        _owner.trackInfoShoutcast = "";
        _owner.trackInfoDescription = _item.description;
        _owner.trackInfoScrollY = 0;
        _owner.showingTrackInfo = true;
        _owner.showDialog(2);
    }
}
