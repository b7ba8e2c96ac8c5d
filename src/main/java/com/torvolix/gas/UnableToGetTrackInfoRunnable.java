package com.torvolix.gas;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audio564862 activity;
  UnableToGetTrackInfoRunnable(Audio564862 activity) {
    this.activity = activity;
  }
  @Override
  public void run() {
    // The progress dialog is removed first so it does not stay on screen behind the toast.
    activity.removeDialog(Audio564862.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }

}
