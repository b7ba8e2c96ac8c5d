package com.torvolix.gas;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audio564862 this_1;
  UnableToGetTrackInfoRunnable(Audio564862 this1) {
    this_1 = this1;
  }
  @Override
  public void run() {
    // Dialog 3 is removed first so it does not stay on screen behind the toast.
    this_1.removeDialog(3);
    Toast.makeText(this_1, R.string.unable_to_get_track_info, 
        Toast.LENGTH_LONG).show();
  }

}
