/*
 * Opens the track-info dialog with fetched details for an item. The title and description come
 * from the item; artist, album and year come from the TrackInfo, or are blank when it is null; and
 * the shoutcast field is set to empty each time.
 */
package com.mivorio.dev331365.app807481;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio326859 audio;
    final AudioItem item;

    TrackInfoReadyListener(Audio326859 audio_, AudioItem item_) {
        audio = audio_;
        item = item_;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(Audio326859.DIALOG_GETTING_TRACK_INFO);
        audio.stopBlinking();

        audio.trackInfoTitle = item.title;
        
        if (null != ti) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackList();
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(Audio326859.DIALOG_TRACK_INFO);
    }
}
