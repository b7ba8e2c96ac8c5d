package com.torvolix.gas;

final class TrackDetailsCallbackHandler implements TrackDetailsCallback {

  final AudioItem item;
  final Audio564862 activity;
  
  TrackDetailsCallbackHandler(final Audio564862 activity, final AudioItem item) {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public void onTrackDetails(TrackDetails trackDetails) {
    // The progress dialog is removed before the track info dialog is shown, so both are never up
    // together.
    activity.removeDialog(Audio564862.DIALOG_GETTING_TRACK_INFO);
    activity.infoTask = null; activity.pendingTrackItem = null;
    activity.trackInfoTitle = this.item.title;
    // A null result clears artist, album and year, so values from a previous track are not shown.
    if (trackDetails != null) {
      activity.trackInfoArtist = trackDetails.artist;
      activity.trackInfoAlbum = trackDetails.album;
      activity.trackInfoYear = trackDetails.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    // All fields are set before the view update and the track info dialog, so both show this item.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio564862.DIALOG_TRACK_INFO);
  }

}
