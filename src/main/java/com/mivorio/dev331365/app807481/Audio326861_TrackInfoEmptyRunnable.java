/*
 * Shows the track-info dialog for an Audio326861 item that has no fetched metadata. It removes the
 * getting-info dialog, resets and prepares the dialog, then copies the item's title and
 * description into the activity's shared fields, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev331365.app807481;

final class Audio326861_TrackInfoEmptyRunnable implements Runnable {

    final Audio326861 activity;
    final AudioItem item;

    Audio326861_TrackInfoEmptyRunnable(Audio326861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(AudioScreen.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        // Prepared before the fields are set, unlike the listener path.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
