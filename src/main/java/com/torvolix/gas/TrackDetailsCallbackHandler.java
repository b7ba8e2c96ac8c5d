package com.torvolix.gas;

final class TrackDetailsCallbackHandler implements TrackDetailsCallback {

  final AudioItem item;
  final Audio564862 this_1;
  
  TrackDetailsCallbackHandler(final Audio564862 this_1, final AudioItem item) {
    this.this_1 = this_1;
    this.item = item;
  }
  
  @Override
  public void onTrackDetails(TrackDetails trackDetails) {
    // Dialog 3 is removed before dialog 2 is shown, so both are never up together.
    this_1.removeDialog(3);
    this_1.infoTask = null; this_1.pendingTrackItem = null;
    this_1.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so values from a previous track are not shown.
    if (trackDetails != null) {
      this_1.trackInfoArtist = trackDetails.artist;
      this_1.trackInfoAlbum = trackDetails.album;
      this_1.trackInfoYear = trackDetails.year;
    } else {
      this_1.trackInfoArtist = "";
      this_1.trackInfoAlbum = "";
      this_1.trackInfoYear = "";
    }
    this_1.trackInfoShoutcast = "";
    this_1.trackInfoDescription = this.item.description;
    // All fields are set before the view update and dialog 2, so both show this item.
    this_1.trackInfoScrollY = 0;
    this_1.showingTrackInfo = true;
    this_1.showDialog(2);
  }

}
