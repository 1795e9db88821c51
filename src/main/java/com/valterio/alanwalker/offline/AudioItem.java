/*
 * Describes one playlist track by URI, display text, optional tags and a Type, and travels through
 * Parcels as a Parcelable. For playback, identity is type plus URI, so two items with different
 * titles but the same file are the same track. isRemote and isDownloadable are derived from the
 * URI's scheme and the type.
 */
package com.valterio.alanwalker.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a feed that expands into
 * remote files.
 */
public class AudioItem implements Parcelable {

    /** The names, in lower case, are the values of the track type arrays. */
    public enum Type {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** An unknown or missing name is an asset. */
        public static Type fromName(String name) {
            for (Type type : values()) {
                // The match ignores case, so "stream" and "Stream" both give STREAM, and null
                // matches nothing.
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Its fields are public, so a change to it shows in every later none() result.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Type.ASSET);

    public String fileUri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String fileUri, String title, String description, Type type) {
        this.fileUri = fileUri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem none() {
        return NONE;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false, even when the second is null too.
        return a != null && a.isSameAs(b);
    }

    /** Two items are the same track when they have the same type and file. */
    public boolean isSameAs(AudioItem other) {
        return other != null && type == other.type && equal(fileUri, other.fileUri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for an item played from an http(s) URI. */
    public boolean isRemote() {
        return fileUri != null && (fileUri.startsWith("http://") || fileUri.startsWith("https://"));
    }

    /** A remote file, which the cache can download; streams and feeds are not. */
    public boolean isDownloadable() {
        // For example, an https STREAM is remote but not downloadable.
        return type == Type.FILE && isRemote();
    }

    static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel.
        out.writeString(fileUri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is written last, so the constructor gets ASSET and the real type is set
            // after the last read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.ASSET);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // A null or unknown name becomes ASSET.
            item.type = Type.fromName(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
