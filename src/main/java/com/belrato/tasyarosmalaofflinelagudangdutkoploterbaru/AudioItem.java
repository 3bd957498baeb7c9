package com.belrato.tasyarosmalaofflinelagudangdutkoploterbaru;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file in the playlist's asset folder, a remote audio file that
 * can be downloaded into the cache, or a live stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, named by the words of the track-type arrays. */
    public enum StreamType {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static StreamType fromWord(String word) {
            // Locale.US makes upper-casing the same in every locale, so " url " becomes URL; an
            // unknown word throws IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    /**
     * A single shared instance, which isSameTrack compares by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public StreamType type;

    AudioItem(String uri, String title, String description, StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder for "no track". */
    static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == StreamType.ASSET;
    }

    /** A remote audio file, which can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == StreamType.URL;
    }

    /** The uri is a web address that others can open, so sharing adds it. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Same track as other, which must be a real track. */
    public boolean isSameTrack(AudioItem other) {
        // False whenever other is the placeholder, even when this is the placeholder too.
        return other != EMPTY && areSame(this, other);
    }

    /** Same object, or both have the same uri. */
    static boolean areSame(AudioItem a, AudioItem b) {
        // Different objects with null uris never count as the same track.
        return a == b || (a != null && b != null && a.uri != null && a.uri.equals(b.uri));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order field for field.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by name so that valueOf in CREATOR reads it back.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // type stays null until it is read last, keeping the parcel order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
