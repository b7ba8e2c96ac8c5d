package com.torvolix.gas;

final class Audio564910$17
implements TrackDetailsCallback {
    final Audio564910 outer;
    final AudioItem item;

    Audio564910$17(Audio564910 audio564910, AudioItem audioItem) {
        this.outer = audio564910;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.outer.removeDialog(3);
        Audio564910.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // With no details, the fields become "" rather than null, so nothing stale from a previous
        // track remains.
        if (trackDetails != null) {
            this.outer.trackInfoArtist = trackDetails.artist;
            this.outer.trackInfoAlbum = trackDetails.album;
            this.outer.trackInfoYear = trackDetails.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Cleared on every call because no value is available for it here.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio564910.access$5100(this.outer);
        // Set before the access$5500 call, which runs after it here.
        this.outer.showingTrackInfo = true;
        Audio564910.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
