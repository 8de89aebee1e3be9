package com.mivorio.dev331365.app807481;

final class Audio326861$18 implements Runnable {

    final Audio326861 activity;
    final AudioItem item;

    Audio326861$18(Audio326861 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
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
        activity.showDialog(2);
    }
}
