package com.torvolix.gas;

final class TrackFetchCallbackHandler implements TrackInfoFetcher.TrackInfoListenerCallback {

  final AudioItem item;
  final Audio564862 this_1;
  
  TrackFetchCallbackHandler(Audio564862 this1, AudioItem item) {
    this_1 = this1;
    this.item = item;
  }
  
  @Override
  public void onTrackInfo(TrackData trackInfo) {
    this_1.showTrackInfo(item, trackInfo);
  }

  @Override
  public void onError(String htmlContent, int lastCopyrightMode) {
    // Only modes -3 and -1 keep the HTML. Any other mode leaves lastBadHtml as it was.
    if (lastCopyrightMode == -3 || lastCopyrightMode == -1) {
      this_1.lastBadHtml = htmlContent;
    }
  }

}
