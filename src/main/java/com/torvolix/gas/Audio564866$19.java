package com.torvolix.gas;

import android.widget.Toast;

final class Audio564866$19 implements Runnable
{
    final Audio564866 owner;

    Audio564866$19(Audio564866 audio564866)
    {
        owner = audio564866;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
