/*
 * Configures the shared AudioScreen base for this screen. It supplies its own title, resource
 * arrays and row layout, and keeps the current playlist in Audio326862_PlaylistManager through
 * static get and set calls. Each track-info factory returns an Audio326862_ callback bound to this
 * activity, and to the item where the base passes one.
 */
package com.mivorio.dev331365.app807481;

/**
 * The Chimes screen.
 */
public class Audio326862 extends AudioScreen {
    @Override
    protected int getTitleId() {
        return R.string.Audio326862_activity_title;
    }

    @Override
    protected int[] getTrackArrays() {
        // The base receives these arrays by position in the order files, titles, descriptions,
        // types, so any reordering must be matched there.
        return new int[] {R.array.Audio326862_track_files, R.array.Audio326862_track_titles,
                R.array.Audio326862_track_descriptions, R.array.Audio326862_track_types};
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio326862;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio326862_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio326862_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio326862_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected RemoteMetadataTask.ItemResultListener newResultListener(AudioItem item) {
        return new Audio326862_TrackInfoResultListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio326862_TrackInfoReadyListener(this, item);
    }

    @Override
    protected Runnable newEmptyInfoRunnable(AudioItem item) {
        return new Audio326862_TrackInfoEmptyRunnable(this, item);
    }

    @Override
    protected Runnable newErrorRunnable() {
        return new Audio326862_TrackInfoErrorRunnable(this);
    }
}
