/*
 * Closes dialog 3, stops the status blink and fills the Audio326866 track-info fields for an item
 * that has no metadata. It then refreshes the playlist view and opens dialog 2.
 */
package com.mivorio.dev331365.app807481;

final class Audio326866_TrackInfoEmptyRunnable implements Runnable {
    final Audio326866 activity;
    final AudioItem item;

    Audio326866_TrackInfoEmptyRunnable(Audio326866 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      // Shows only the item's title and description, with every other field empty. Unlike the
      // listener version, the scroll is reset before the fields are set.
      this.activity.removeDialog(3);
      this.activity.stopStatusBlink();
      this.activity.trackInfoScrollY = 0;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The view is refreshed only after every track-info field holds its new value.
      this.activity.refreshPlaylistView();
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
    }
  }
