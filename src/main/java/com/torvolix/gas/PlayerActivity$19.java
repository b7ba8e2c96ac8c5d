package com.torvolix.gas;

import android.widget.Toast;

final class PlayerActivity$19 implements Runnable
{
  final PlayerActivity this$0;

  PlayerActivity$19(PlayerActivity activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // The duration argument 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
