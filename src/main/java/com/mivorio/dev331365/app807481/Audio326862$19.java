package com.mivorio.dev331365.app807481;

import android.widget.Toast;

final class Audio326862$19 implements Runnable {

    final Audio326862 activity;

    Audio326862$19(Audio326862 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. No track-info field is touched.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
