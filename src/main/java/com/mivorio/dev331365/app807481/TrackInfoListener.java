/*
 * Callback through which TrackInfoLoader hands over the tags it read.
 */
package com.mivorio.dev331365.app807481;

public interface TrackInfoListener {
    /** Called on the main thread with the tags read, or null when there are none. */
    void onTrackInfo(TrackInfo info);
}
