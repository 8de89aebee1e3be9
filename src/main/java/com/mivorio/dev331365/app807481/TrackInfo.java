/*
 * Holds the artist, album and year read from a track; any of them is null when the track lacks
 * that tag.
 */
package com.mivorio.dev331365.app807481;

/**
 * A track's tags.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
