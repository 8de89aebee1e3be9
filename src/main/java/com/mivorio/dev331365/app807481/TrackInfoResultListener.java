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
    public final void onError(String html, int code) {
        // Only the two statistics errors keep the returned html in lastBadHtml; any other error is
        // dropped.
        if (code == RemoteMetadataTask.ERROR_BAD_STATS || code == RemoteMetadataTask.ERROR_NOT_STATS) {
            audio.lastBadHtml = html;
        }
    }
}
