/*
 * A plain holder of one track's cache status whose public fields callers read and write directly;
 * empty() hands out one shared instance.
 */
package com.mivorio.dev331365.app807481;

/**
 * The cache entry of one track's uri: its download state, whether its file is kept, and where.
 */
public class CacheItem {
    /** Download states, and the player states that the screens mark the playing track with. */
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING }

    /**
     * Every empty() call returns this object, so writing its fields changes the empty item for
     * every caller.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String cachedPath;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
