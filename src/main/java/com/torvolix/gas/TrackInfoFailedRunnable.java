package com.torvolix.gas;

/**
 * Tells the user that the track info could not be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Audio564897 activity) {
        this.activity = activity;
    }

    final Audio564897 activity;

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
	 */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the success paths.
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
