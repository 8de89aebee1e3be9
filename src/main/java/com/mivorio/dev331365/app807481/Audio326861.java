/*
 * Configures the shared AudioScreen base for one screen. It returns this screen's title, resource
 * arrays and row layout, and reads and writes the current playlist through static calls on
 * Audio326861_PlaylistManager. It also creates the four Audio326861_ callback objects, each bound
 * to this activity and, where one is passed in, to the item.
 */
package com.mivorio.dev331365.app807481;

/**
 * The Tones screen.
 */
public class Audio326861 extends AudioScreen {
    @Override
    protected int getTitleId() {
        return R.string.Audio326861_activity_title;
    }

    @Override
    protected int[] getTrackArrays() {
        // The order is files, titles, descriptions, types, and the base receives the arrays by
        // position, so reordering them hands it the wrong array.
        return new int[] {R.array.Audio326861_track_files, R.array.Audio326861_track_titles,
                R.array.Audio326861_track_descriptions, R.array.Audio326861_track_types};
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio326861;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio326861_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio326861_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio326861_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected RemoteMetadataTask.ItemResultListener newResultListener(AudioItem item) {
        return new Audio326861_TrackInfoResultListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio326861_TrackInfoReadyListener(this, item);
    }

    @Override
    protected Runnable newEmptyInfoRunnable(AudioItem item) {
        return new Audio326861_TrackInfoEmptyRunnable(this, item);
    }

    @Override
    protected Runnable newErrorRunnable() {
        return new Audio326861_TrackInfoErrorRunnable(this);
    }
}
