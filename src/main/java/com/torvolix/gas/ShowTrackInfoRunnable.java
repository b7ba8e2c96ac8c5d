package com.torvolix.gas;

final class ShowTrackInfoRunnable implements Runnable {
  final Audio564862 this_1;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio564862 this1, AudioItem item) {
    this_1 = this1;
    this.item = item;
  }
  @Override
  public void run() {
    // Dialog 3 is removed and the pending request cancelled, so a late reply cannot replace this
    // fallback.
    this_1.removeDialog(3);
    this_1.infoTask = null; this_1.pendingTrackItem = null;
    this_1.trackInfoTitle = item.title;
    // Only title and description are known here. The other fields are cleared so values from an
    // earlier track do not remain.
    this_1.trackInfoArtist = "";
    this_1.trackInfoAlbum = "";
    this_1.trackInfoYear = "";
    this_1.trackInfoShoutcast = "";
    this_1.trackInfoDescription = item.description;
    this_1.trackInfoScrollY = 0;
    this_1.showingTrackInfo = true;
    this_1.showDialog(2);
  }

}
