/*
 * Value object for one playlist track that can be passed between components as a Parcelable.
 * Identity is the uri plus the type, and title, description and tags do not count. writeToParcel
 * writes seven strings in a fixed order, and CREATOR reads them back in that same order, storing
 * the type by enum name.
 */
package com.mivorio.dev546104.app987706;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: where it is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {
    /** The values of the track type arrays: an asset, a remote file, a live stream or a remote playlist. */
    enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Only STREAM is live; a PLAYLIST is not.
         */
        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    String uri;
    String title;
    String description;
    String artist;
    String album;
    String year;
    Type type;

    /**
     * Leaves every field null.
     */
    AudioItem() {
    }

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    static AudioItem empty() {
        // Its uri is null, so isSameAs is false for it, even against another empty item.
        return new AudioItem();
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls match, but null and an item never do.
        return a == null ? b == null : a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        // A different title or description does not matter, because the same uri and type make the
        // same track.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file can be downloaded into the cache. */
    boolean isCacheable() {
        return type == Type.FILE;
    }

    /** The uri is a web address worth sharing. */
    boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // A null type is written as a null string.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the three reads fill uri, title and
            // description in write order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // An empty or null name gives a null type, and an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.type = TextUtils.isEmpty(type) ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
