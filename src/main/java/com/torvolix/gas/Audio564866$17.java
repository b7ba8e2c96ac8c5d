package com.torvolix.gas;

final class Audio564866$17 implements TrackInfoCallback
{
    final Audio564866 owner;

    final AudioItem item;

    Audio564866$17(Audio564866 audio564866, AudioItem audioitem)
    {
        owner = audio564866;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio564866.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blanked rather than
        // left over from an earlier track.
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every call; only title and description come from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio564866.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio564866.access$5500(owner);
        owner.showDialog(2);
    }
}
