package com.mivorio.dev331365.app807481;

import android.widget.Toast;

final class Audio326866$19 implements Runnable {
    final Audio326866 this$0;

    Audio326866$19(Audio326866 audio326866) {
      this.this$0 = audio326866;
    }
    
    @Override
    public final void run() {
      // Dialog 3 is removed before the unable_to_get_track_info toast is shown.
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
  }
