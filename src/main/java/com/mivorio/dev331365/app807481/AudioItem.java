/*
 * Describes one playlist track as an immutable uri, title, description and type plus mutable
 * artist, album and year, and carries it between components as a Parcelable. Sameness ignores the
 * description and the mutable fields. The uri's scheme decides whether the track can be shared or
 * downloaded.
 */
package com.mivorio.dev331365.app807481;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, or a remote uri.
 */
public class AudioItem implements Parcelable {
    /**
     * empty() always returns this one object, so assigning its artist, album or year is seen by
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, while a null and a non-null never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && trackType == other.trackType && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote file, as opposed to an asset or a live stream. */
    public boolean isDownloadable() {
        return hasShareableUri() && !trackType.isLiveStream();
    }

    /** Whether the uri means something outside the app, so that it can be shared. */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel: uri, title, description,
        // type name, artist, album, year.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill uri, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
