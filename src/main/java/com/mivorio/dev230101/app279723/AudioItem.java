/*
 * Holds one playlist entry as a parcelable value: text fields for display, a stream URI, and a
 * track type that decides where the player reads the sound from, what may be cached and what may
 * be shared. equals compares every field, while isSameTrack matches two items by location alone.
 */
package com.mivorio.dev230101.app279723;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One sound of a playlist. streamUri is the asset's file name for a bundled sound (type FILE),
 * and a URL for a remote audio file (AUDIO) or a live stream (STREAM).
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE, AUDIO, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** "file", "audio" or "stream", as the track type arrays name them. */
        static TrackType fromName(String name) {
            // Example: " Audio " gives AUDIO, and null or "" gives FILE; an unknown name makes
            // valueOf throw IllegalArgumentException.
            return name == null || name.length() == 0 ? FILE : valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * One instance is shared, so changing a field of empty() changes it for every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    /**
     * The fields start as "" rather than null, but the constructor and the parcel can still put
     * null in them.
     */
    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String description = "";
    String streamUri = "";
    TrackType trackType = TrackType.FILE;

    AudioItem() {
    }

    AudioItem(String title, String description, String streamUri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.streamUri = streamUri;
        this.trackType = trackType;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** A bundled sound, read from the app's assets. */
    boolean isFile() {
        return trackType == TrackType.FILE;
    }

    /** Anything but a bundled sound has a location of its own worth sharing. */
    boolean hasPath() {
        // A bundled sound has only an asset name, so it never counts as having a path.
        return !isFile() && streamUri != null && streamUri.length() > 0;
    }

    /** Only a remote audio file can be downloaded into the cache. */
    boolean isCacheable() {
        return trackType == TrackType.AUDIO && streamUri != null && streamUri.length() > 0;
    }

    /** Trims the URI and drops trailing slashes, so that "http://a/b/" and "http://a/b" match. */
    static String normalize(String uri) {
        String normalized = uri == null ? "" : uri.trim();
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Case is ignored after normalizing, and a null URI on either side never matches, not even
        // another null.
        return a != null && b != null && a.streamUri != null && b.streamUri != null
                && normalize(a.streamUri).equalsIgnoreCase(normalize(b.streamUri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(streamUri, other.streamUri) && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Only streamUri is hashed; items that are equal under equals always have equal URIs, so
        // equal items still hash alike.
        return streamUri != null ? streamUri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match the read order in createFromParcel.
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(album);
        parcel.writeString(year);
        parcel.writeString(description);
        parcel.writeString(streamUri);
        // The type is written as its name, which valueOf reads back.
        parcel.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel parcel) {
            AudioItem item = new AudioItem();
            item.title = parcel.readString();
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            item.description = parcel.readString();
            item.streamUri = parcel.readString();
            item.trackType = TrackType.valueOf(parcel.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
