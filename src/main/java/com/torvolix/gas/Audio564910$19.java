package com.torvolix.gas;

import android.widget.Toast;

final class Audio564910$19
implements Runnable {
    final Audio564910 outer;

    Audio564910$19(Audio564910 audio564910) {
        this.outer = audio564910;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Removes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
