package com.torvolix.gas;

final class Audio564866$18 implements Runnable
{
    final Audio564866 owner;

    final AudioItem item;

    Audio564866$18(Audio564866 audio564866, AudioItem audioitem)
    {
        owner = audio564866;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Same steps as a lookup with no track info, but access$5500 runs before the fields are
        // filled rather than after access$5100.
        owner.removeDialog(3);
        Audio564866.access$5300(owner);
        Audio564866.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio564866.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
