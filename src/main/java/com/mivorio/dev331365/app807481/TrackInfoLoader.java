/*
 * doInBackground points a MediaMetadataRetriever at the first source through the subclass's
 * setSource, reads three tags and releases the retriever on every path. The tags and a failure
 * flag stay in fields for onPostExecute, which routes them according to the constructor that built
 * the task. Sources after the first are ignored.
 */
package com.mivorio.dev331365.app807481;

import android.media.MediaMetadataRetriever;

/**
 * Reads a track's tags in the background, and hands them to a TrackInfoListener, or to a
 * MetadataListener as an empty result. A source that cannot be read runs the failure action when
 * there is one, and otherwise reports no tags.
 */
public abstract class TrackInfoLoader<P> extends MetadataTask<P> {
    private final TrackInfoListener trackInfoListener;
    private final Runnable onFailure;
    private TrackInfo trackInfo;
    private boolean failed;

    protected TrackInfoLoader(MetadataListener listener) {
        super(listener);
        trackInfoListener = null;
        onFailure = null;
    }

    protected TrackInfoLoader(TrackInfoListener listener, Runnable onFailure) {
        super(null);
        trackInfoListener = listener;
        this.onFailure = onFailure;
    }

    /**
     * Subclasses attach the retriever to their own kind of source; any exception they throw counts
     * as a failed read.
     */
    protected abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @SafeVarargs
    @Override
    protected final AudioResult doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            trackInfo = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (Exception e) {
            failed = true;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing was opened
            }
        }
        // The result is empty whether or not tags were read, because the tags travel only through
        // trackInfo, so a MetadataListener never receives them.
        return AudioResult.empty();
    }

    @Override
    protected void onPostExecute(AudioResult result) {
        if (trackInfoListener == null) {
            super.onPostExecute(result);
        } else if (failed && onFailure != null) {
            onFailure.run();
        } else {
            trackInfoListener.onTrackInfo(trackInfo);
        }
    }
}
