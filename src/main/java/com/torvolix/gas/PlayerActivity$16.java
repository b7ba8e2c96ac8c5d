package com.torvolix.gas;

final class PlayerActivity$16 implements StreamInfoTask.TrackInfoListenerCallback
{
  final PlayerActivity this$0;
  final AudioItem val$item;

  PlayerActivity$16(PlayerActivity activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }

  @Override
  public final void onBadHtmlReceived(String html, int status)
  {
    // Only statuses -3 and -1 record the html; any other status keeps the earlier lastBadHtml.
    if ((status == -3) || (status == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void trackInfoReady(StreamMetadata metadata)
  {
    PlayerActivity.access$3300(this.this$0, this.val$item, metadata);
  }
}
