package com.mivorio.dev331365.app807481;

final class Audio326866$18 implements Runnable {
    final Audio326866 this$0;
    final AudioItem item;

    Audio326866$18(Audio326866 audio326866, AudioItem audioItem) {
      this.this$0 = audio326866;
      this.item = audioItem;
    }

    @Override
    public final void run() {
      // Shows only the item's title and description, with every other field empty. Unlike the
      // listener version, the scroll is reset before the fields are set.
      this.this$0.removeDialog(3);
      this.this$0.stopStatusBlink();
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.refreshPlaylistView();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
    }
  }
