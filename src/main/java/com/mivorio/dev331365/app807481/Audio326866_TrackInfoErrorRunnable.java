/*
 * Handles a failed Audio326866 lookup. Unlike the empty and ready callbacks, it neither stops the
 * status blink nor touches showingTrackInfo or the track-info fields.
 */
package com.mivorio.dev331365.app807481;

import android.widget.Toast;

final class Audio326866_TrackInfoErrorRunnable implements Runnable {
    final Audio326866 activity;

    Audio326866_TrackInfoErrorRunnable(Audio326866 activity) {
      this.activity = activity;
    }
    
    @Override
    public final void run() {
      // Dialog 3 is removed before the unable_to_get_track_info toast is shown.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
