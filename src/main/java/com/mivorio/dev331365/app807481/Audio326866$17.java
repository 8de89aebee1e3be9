package com.mivorio.dev331365.app807481;

final class Audio326866$17 implements TrackInfoListener {
    final Audio326866 this$0;
    final AudioItem item;

    Audio326866$17(Audio326866 audio326866, AudioItem audioItem) {
      this.this$0 = audio326866;
      this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // A null trackInfo clears artist, album and year, so values from an earlier track are not
      // shown. Shoutcast is always cleared. All fields are set before showDialog(2).
      this.this$0.removeDialog(3);
      this.this$0.stopStatusBlink();
      this.this$0.trackInfoTitle = this.item.title;
      if (trackInfo != null) {
        this.this$0.trackInfoArtist = trackInfo.artist;
        this.this$0.trackInfoAlbum = trackInfo.album;
        this.this$0.trackInfoYear = trackInfo.year;
      }
      else {
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
      }
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.refreshPlaylistView();
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showDialog(2);
    }
  }
