/*
 * Handles a failed Audio326862 lookup. It leaves showingTrackInfo unset, so, unlike the empty and
 * ready callbacks, it opens no track-info dialog.
 */
package com.mivorio.dev331365.app807481;

import android.widget.Toast;

final class Audio326862_TrackInfoErrorRunnable implements Runnable {

    final Audio326862 activity;

    Audio326862_TrackInfoErrorRunnable(Audio326862 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. No track-info field is touched.
        activity.removeDialog(AudioScreen.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
