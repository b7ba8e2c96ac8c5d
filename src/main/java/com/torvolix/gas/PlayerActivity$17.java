package com.torvolix.gas;

final class PlayerActivity$17 implements TrackInfoCallback
{
  final PlayerActivity this$0;
  final AudioItem val$item;

  PlayerActivity$17(PlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * A null trackInfo still opens the dialog, with artist, album and year blank; title and
   * description always come from the item.
   */
  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    PlayerActivity.access$5300(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    PlayerActivity.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    PlayerActivity.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
