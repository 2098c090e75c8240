package com.zalvadex.koplopalapa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source, as written in a screen's track types array.
     */
    public enum Type {
        ASSET("asset"),
        FILE("file"),
        LINK("link"),
        STREAM("stream");

        final String tag;

        Type(String tag) {
            this.tag = tag;
        }

        /**
         * A live stream has no end and no size: it can't be downloaded, tagged or set as a sound.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Unknown tags are taken for a remote link.
         */
        static Type fromTag(String tag) {
            for (Type type : values()) {
                if (type.tag.equalsIgnoreCase(tag == null ? "" : tag.trim())) {
                    return type;
                }
            }
            return LINK;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.LINK);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * One shared instance that no playlist item matches.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A link's address is part of the text shared for it.
     */
    public boolean isLink() {
        return type == Type.LINK;
    }

    /**
     * Remote items can be fetched into the download cache.
     */
    public boolean isDownloadable() {
        return type == Type.LINK || type == Type.STREAM;
    }

    /**
     * The same source of the same kind; titles and tags may differ.
     */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
