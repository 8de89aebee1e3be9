package com.mivorio.dev331365.app807481;

/**
 * Passes the item and its result to showTrackInfo.
 */
final class Audio326866$16 implements RemoteMetadataTask.ItemResultListener {
    final Audio326866 this$0;
    final AudioItem item;

    Audio326866$16(Audio326866 audio326866, AudioItem audioItem) {
      this.this$0 = audio326866;
      this.item = audioItem;
    }
    
    @Override
    public final void onResult(AudioResult result) {
      this.this$0.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int status) {
      // Only statuses -3 and -1 record the HTML. Any other status is ignored.
      if ((status == -3) || (status == -1))
        this.this$0.lastBadHtml = html;
    }
  }
