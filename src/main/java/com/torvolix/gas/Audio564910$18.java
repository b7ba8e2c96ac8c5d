package com.torvolix.gas;

final class Audio564910$18
implements Runnable {
    final Audio564910 outer;
    final AudioItem item;

    Audio564910$18(Audio564910 audio564910, AudioItem audioItem) {
        this.outer = audio564910;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same display as the callback in Audio564910$17, but with no details. access$5500 runs
        // here before the fields are set.
        this.outer.removeDialog(3);
        Audio564910.access$5300(this.outer);
        Audio564910.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // Empty strings rather than null, clearing any earlier track's values.
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio564910.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
