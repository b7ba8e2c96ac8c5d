/*
 * Failure path for a track-info lookup on Audio564924: it removes progress dialog 3 and shows a
 * long toast with the unable_to_get_track_info text.
 */
package com.torvolix.gas;

import android.widget.Toast;

final class Audio564924_UnableToGetTrackInfoRunnable implements Runnable {
	final Audio564924 audio;

	Audio564924_UnableToGetTrackInfoRunnable(Audio564924 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// No track-info fields or showingTrackInfo are changed here; only dialog 3 is removed
		// before the toast.
		this.audio.removeDialog(3);
		// The activity itself serves as the toast's Context.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
