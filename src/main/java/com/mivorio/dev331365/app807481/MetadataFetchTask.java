/*
 * Supplies the retriever's source for remote tracks by passing it the uri with an empty header
 * map; otherwise it only forwards its listeners to the base class.
 */
package com.mivorio.dev331365.app807481;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class MetadataFetchTask extends TrackInfoLoader<String> {
    public MetadataFetchTask(MetadataListener listener) {
        super(listener);
    }

    public MetadataFetchTask(TrackInfoListener listener, Runnable onFailure) {
        super(listener, onFailure);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String uri) {
        // The header-map overload is the one that takes a network uri; the map is empty, so no
        // extra headers are sent.
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
