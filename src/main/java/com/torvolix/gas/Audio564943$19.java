package com.torvolix.gas;

import android.widget.Toast;

final class Audio564943$19
	implements Runnable
{

	final Audio564943 this$0;
	
	Audio564943$19(Audio564943 audio564943)
	{
		super();
		this.this$0 = audio564943;
		
	}

	@Override
	public void run()
	{
		this.this$0.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG; this runs after dialog 3 has been removed.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
