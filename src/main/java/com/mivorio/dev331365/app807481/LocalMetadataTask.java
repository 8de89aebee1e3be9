/*
 * Supplies the retriever's source for asset tracks by reading from the descriptor's byte range,
 * then closes the descriptor whether or not that worked. Its constructors only pass their listener
 * on to the base class.
 */
package com.mivorio.dev331365.app807481;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset through the AssetFileDescriptor the screen opens.
 */
public class LocalMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {
    public LocalMetadataTask(MetadataListener listener) {
        super(listener);
    }

    public LocalMetadataTask(TrackInfoListener listener) {
        super(listener, null);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) throws Exception {
        try {
            // Offset and length are needed because an asset can sit inside a larger file such as
            // the APK; without them the retriever would read from the start of that file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed here, so the caller must not use it after handing it over.
            fd.close();
        }
    }
}
