/*
 * Pairs one AudioItem with a RemoteMetadataTask for Audio326866. It forwards results together with
 * that item and leaves every dialog untouched on error.
 */
package com.mivorio.dev331365.app807481;

/**
 * Passes the item and its result to showTrackInfo.
 */
final class Audio326866_TrackInfoResultListener implements RemoteMetadataTask.ItemResultListener {
    final Audio326866 activity;
    final AudioItem item;

    Audio326866_TrackInfoResultListener(Audio326866 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onResult(AudioResult result) {
      // Uses the item captured at construction, not one looked up when the result arrives.
      this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
      // Only the two statistics errors record the HTML. Any other code is ignored.
      if ((code == RemoteMetadataTask.ERROR_BAD_STATS) || (code == RemoteMetadataTask.ERROR_NOT_STATS))
        this.activity.lastBadHtml = html;
    }
  }
