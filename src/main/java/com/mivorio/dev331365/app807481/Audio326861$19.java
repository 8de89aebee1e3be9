package com.mivorio.dev331365.app807481;

import android.widget.Toast;

final class Audio326861$19 implements Runnable {

    final Audio326861 activity;

    Audio326861$19(Audio326861 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Drops dialog 3 and shows a long toast. No track-info field changes.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
