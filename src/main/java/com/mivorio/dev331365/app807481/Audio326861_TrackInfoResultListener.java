/*
 * Ties one AudioItem to a RemoteMetadataTask callback for Audio326861. A result goes to
 * showTrackInfo together with the captured item, while an error at most records HTML in
 * lastBadHtml and closes no dialog.
 */
package com.mivorio.dev331365.app807481;

/**
 * Forwards a metadata lookup result for one item to the activity, and keeps the returned HTML for
 * some errors.
 */
final class Audio326861_TrackInfoResultListener implements RemoteMetadataTask.ItemResultListener {

    final Audio326861 activity;
    final AudioItem item;

    Audio326861_TrackInfoResultListener(Audio326861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult result) {
        // The item from construction is used, so a late result stays paired with the item that was
        // requested.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only the two statistics errors keep the HTML on the activity; every other code is ignored.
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
