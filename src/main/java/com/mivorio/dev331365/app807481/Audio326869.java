/*
 * Configures the AudioScreen base for this screen with its own title, arrays and row layout, and
 * keeps the current playlist in Audio326869_PlaylistManager through static calls. Its track-info
 * callbacks come from TrackResultListener, TrackInfoLoadedListener, ShowTrackInfoRunnable and
 * TrackInfoErrorRunnable rather than Audio326869_-prefixed classes, each built with this activity
 * and, where given, the item.
 */
package com.mivorio.dev331365.app807481;

/**
 * The Bells screen.
 */
public class Audio326869 extends AudioScreen {
    @Override
    protected int getTitleId() {
        return R.string.Audio326869_activity_title;
    }

    @Override
    protected int[] getTrackArrays() {
        // The base receives these by position in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio326869_track_files, R.array.Audio326869_track_titles,
                R.array.Audio326869_track_descriptions, R.array.Audio326869_track_types};
    }

    @Override
    protected int getRowLayout() {
        return R.layout.audio_list_row_audio326869;
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audio326869_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio326869_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio326869_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected RemoteMetadataTask.ItemResultListener newResultListener(AudioItem item) {
        return new TrackResultListener(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadedListener(this, item);
    }

    @Override
    protected Runnable newEmptyInfoRunnable(AudioItem item) {
        return new ShowTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }
}
