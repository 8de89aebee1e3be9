/*
 * Names the kinds of track and parses them from text.
 */
package com.mivorio.dev331365.app807481;

import java.util.Locale;

/**
 * The kind of a track, as named in a screen's track-types array: an asset sound, a remote file,
 * a live stream, a podcast feed (RSS) or a stream playlist (.pls / .m3u). Feeds and stream
 * playlists are expanded into the items they list.
 */
public enum TrackType {
    ASSET, FILE, STREAM, PODCAST, PLAYLIST;

    static TrackType parse(String name) {
        // Surrounding spaces and letter case are ignored, so " podcast " parses to PODCAST; an
        // unknown name throws IllegalArgumentException and a null name throws
        // NullPointerException.
        return valueOf(name.trim().toUpperCase(Locale.US));
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
