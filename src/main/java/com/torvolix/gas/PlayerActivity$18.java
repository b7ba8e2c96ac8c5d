package com.torvolix.gas;

final class PlayerActivity$18 implements Runnable
{
  final PlayerActivity this$0;
  final AudioItem val$item;

  PlayerActivity$18(PlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  /**
   * Opens the same dialog as a received result, but with only the item's title and description;
   * the other fields are blank.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    PlayerActivity.access$5300(this.this$0);
    PlayerActivity.access$5500(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    PlayerActivity.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
