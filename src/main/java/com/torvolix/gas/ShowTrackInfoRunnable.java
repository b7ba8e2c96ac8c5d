package com.torvolix.gas;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio564862 activity;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio564862 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  @Override
  public void run() {
    // The progress dialog is removed and the pending request cancelled, so a late reply cannot
    // replace this fallback.
    activity.removeDialog(Audio564862.DIALOG_GETTING_TRACK_INFO);
    activity.infoTask = null; activity.pendingTrackItem = null;
    activity.trackInfoTitle = item.title;
    // Only title and description are known here. The other fields are cleared so values from an
    // earlier track do not remain.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio564862.DIALOG_TRACK_INFO);
  }

}
