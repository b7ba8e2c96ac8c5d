package com.torvolix.gas;

final class TrackFetchCallbackHandler implements TrackInfoFetcher.TrackInfoListenerCallback {

  final AudioItem item;
  final Audio564862 activity;
  
  TrackFetchCallbackHandler(Audio564862 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public void onTrackInfo(TrackData trackInfo) {
    activity.showTrackInfo(item, trackInfo);
  }

  @Override
  public void onError(String rawResponse, int errorCode) {
    // Only error codes -3 and -1 keep the HTML. Any other code leaves lastBadHtml as it was.
    if (errorCode == -3 || errorCode == -1) {
      activity.lastBadHtml = rawResponse;
    }
  }

}
