/*
 * Closes the getting-track-info dialog on the given activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev331365.app807481;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final MivorioActivity audio;

    TrackInfoErrorRunnable(Audio326859 audio_) {
        audio = audio_;
    }

    TrackInfoErrorRunnable(Audio326869 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio326859.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
