/*
 * Holds one immutable snapshot of a stream's listener counts, status, bitrate and song title, with
 * a single shared instance standing for no statistics.
 */
package com.mivorio.dev331365.app807481;

/**
 * A live stream's statistics, as its server's page /7.html gives them.
 */
public class AudioResult {
    /**
     * A result built with all zeros and an empty title matches this in every field but is not it
     * by identity.
     */
    private static final AudioResult EMPTY = new AudioResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Not 0 while the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * There are six int parameters in a row, so swapping two still compiles; callers must keep
     * this order.
     */
    AudioResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No statistics; compared by identity. */
    public static AudioResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
