/*
 * Binds one AudioItem to a RemoteMetadataTask callback for Audio326862. A result reaches
 * showTrackInfo together with that item, and an error can only set lastBadHtml, leaving any open
 * dialog alone.
 */
package com.mivorio.dev331365.app807481;

/**
 * Passes a metadata lookup result for one item to the activity, and keeps the returned HTML for
 * some errors.
 */
final class Audio326862_TrackInfoResultListener implements RemoteMetadataTask.ItemResultListener {

    final Audio326862 activity;
    final AudioItem item;

    Audio326862_TrackInfoResultListener(Audio326862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // The item captured at construction is passed, so a result arriving late is still shown
        // for the item that was requested.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // The two statistics errors store the HTML on the activity. Any other code leaves it
        // unchanged.
        switch (errorCode) {
            default:
                break;
            case RemoteMetadataTask.ERROR_BAD_STATS:
            case RemoteMetadataTask.ERROR_NOT_STATS:
                activity.lastBadHtml = html;
                break;
        }
    }
}
