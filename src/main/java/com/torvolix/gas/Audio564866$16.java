package com.torvolix.gas;

/**
 * Callback for one item's metadata fetch; holds the owner and the item it was started for.
 */
final class Audio564866$16 implements StreamInfoTask.TrackFetchCallback
{
    final Audio564866 owner;

    final AudioItem item;

    Audio564866$16(Audio564866 audio564866, AudioItem audioitem)
    {
        owner = audio564866;
        item = audioitem;
    }

    @Override
    public final void onMetadataFetched(StreamMetadata streammetadata)
    {
        Audio564866.access$3300(owner, item, streammetadata);
    }

    @Override
    public final void onFetchFailed(String s, int i)
    {
        // Only failure codes -3 and -1 store the text in lastBadHtml; other codes leave its
        // previous value.
        if (i == -3 || i == -1)
        {
            owner.lastBadHtml = s;
        }
    }
}
