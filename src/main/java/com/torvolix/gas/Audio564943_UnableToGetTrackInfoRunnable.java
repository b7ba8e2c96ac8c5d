/*
 * Removes the activity's track-info progress dialog and then shows a long toast saying the track
 * info could not be got, as a Runnable the activity can post.
 */
package com.torvolix.gas;

import android.widget.Toast;

final class Audio564943_UnableToGetTrackInfoRunnable
	implements Runnable
{

	final Audio564943 activity;
	
	Audio564943_UnableToGetTrackInfoRunnable(Audio564943 activity)
	{
		super();
		this.activity = activity;
		
	}

	@Override
	public void run()
	{
		this.activity.removeDialog(Audio564943.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
