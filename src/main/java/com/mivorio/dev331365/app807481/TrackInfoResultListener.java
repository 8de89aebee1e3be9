package com.mivorio.dev331365.app807481;

final class TrackInfoResultListener implements RemoteMetadataTask.ItemResultListener {
    final Audio326859 audio;
    final AudioItem item;

    TrackInfoResultListener(Audio326859 audio_, AudioItem item_) {
        audio = audio_;
        item = item_;
    }

    @Override
    public final void onResult(AudioResult res) {
        audio.showTrackInfo(item, res);
    }

    @Override
    public final void onError(String html, int errCause) {
        // Only error causes -3 and -1 keep the returned html in lastBadHtml; any other error is
        // dropped.
        if (-3 == errCause || -1 == errCause) {
            audio.lastBadHtml = html;
        }
    }
}
