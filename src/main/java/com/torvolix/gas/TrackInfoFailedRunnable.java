package com.torvolix.gas;

/**
 * Tells the user that the track info could not be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {

    TrackInfoFailedRunnable(Audio564897 owner) {
        _owner = owner;
    }

    final Audio564897 _owner;

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
	 */
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast, as in the success paths.
        _owner.removeDialog(3);
        android.widget.Toast.makeText(_owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
