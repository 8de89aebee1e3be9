/*
 * Shows the track-info dialog when no extra details exist. It closes the progress dialog, stops
 * blinking, fills in the item's title and description with blank artist, album, year and shoutcast
 * fields, refreshes the list and opens the dialog.
 */
package com.mivorio.dev331365.app807481;

final class TrackInfoEmptyRunnable implements Runnable {
    final Audio326859 audio;
    final AudioItem item;

    TrackInfoEmptyRunnable(Audio326859 audio_, AudioItem item_) {
        audio = audio_;
        item = item_;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio326859.DIALOG_GETTING_TRACK_INFO);
        audio.stopBlinking();
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio326859.DIALOG_TRACK_INFO);
    }
}
