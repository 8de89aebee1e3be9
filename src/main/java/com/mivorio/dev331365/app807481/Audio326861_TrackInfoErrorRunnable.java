/*
 * Runs when an Audio326861 track-info lookup fails. Unlike the other callbacks, it leaves
 * showingTrackInfo unset, so no track-info dialog follows.
 */
package com.mivorio.dev331365.app807481;

import android.widget.Toast;

final class Audio326861_TrackInfoErrorRunnable implements Runnable {

    final Audio326861 activity;

    Audio326861_TrackInfoErrorRunnable(Audio326861 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Drops dialog 3 and shows a long toast. No track-info field changes.
        activity.removeDialog(AudioScreen.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
