/*
 * Writes a finished lookup for one item into the Audio326866 track-info fields and opens dialog 2,
 * after first closing dialog 3 and stopping the status blink. The item gives title and
 * description, and trackInfo, when present, gives artist, album and year.
 */
package com.mivorio.dev331365.app807481;

final class Audio326866_TrackInfoReadyListener implements TrackInfoListener {
    final Audio326866 activity;
    final AudioItem item;

    Audio326866_TrackInfoReadyListener(Audio326866 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // A null trackInfo clears artist, album and year, so values from an earlier track are not
      // shown. Shoutcast is always cleared. All fields are set before showDialog(2).
      this.activity.removeDialog(3);
      this.activity.stopStatusBlink();
      this.activity.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
        this.activity.trackInfoArtist = trackInfo.artist;
        this.activity.trackInfoAlbum = trackInfo.album;
        this.activity.trackInfoYear = trackInfo.year;
      }
      else {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
      }
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.refreshPlaylistView();
      this.activity.showingTrackInfo = true;
      // The scroll is zeroed after the refresh here, while the empty runnable zeroes it first.
      // Either way it is 0 before showDialog(2).
      this.activity.trackInfoScrollY = 0;
      this.activity.showDialog(2);
    }
  }
