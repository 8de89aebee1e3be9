/*
 * Applies a finished lookup for one item to the Audio326862 track-info dialog. Title and
 * description always come from the item, artist, album and year come from trackInfo, and shoutcast
 * is cleared. The assignments go straight to the activity's shared fields, so the callback that
 * runs last sets what is shown.
 */
package com.mivorio.dev331365.app807481;

final class Audio326862_TrackInfoReadyListener implements TrackInfoListener {

    final Audio326862 activity;
    final AudioItem item;

    Audio326862_TrackInfoReadyListener(Audio326862 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed, then the fields are reset and refilled before dialog 2 opens.
        activity.removeDialog(AudioScreen.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // When trackInfo is null the dialog still opens, with these three fields as empty strings.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // Here the dialog is prepared after the views are populated.
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(AudioScreen.DIALOG_TRACK_INFO);
    }
}
