package com.melsano.blackpink;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset, a remote audio file or a live stream. Parcelable, so
 * saved state and intents can carry it.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, as named in the track types array ("asset", "file", "stream", "podcast")
     */
    public enum Type {
        ASSET,      // file name relative to the playlist folder in the app's assets
        FILE,       // remote audio file URL, may be downloaded
        STREAM,     // live stream URL
        PODCAST;    // RSS feed URL; the expander replaces it with one FILE track per episode

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type for a track types array value; throws on a value that names no type.
         */
        public static Type fromString(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    /** The "no item" sentinel; it matches no real track */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String title;
    public final String description;
    /** File or stream URL, or asset file name; also the key of the track in the audio cache */
    public final String uri;
    public final Type type;
    /**
     * artist, album and year may be null; writeString carries null through the parcel.
     */
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them; the two must change together.
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        type = Type.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /** Returns the non-null "no item" sentinel */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true; areSame(null, item) and areSame(item, null) are
        // false.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is a web URL worth sharing */
    public boolean hasShareUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a remote audio file: not a live stream and not an asset */
    public boolean isDownloadable() {
        // Only FILE; a PODCAST feed URL is a web URL too but is not downloadable.
        return type == Type.FILE && hasShareUrl();
    }

    /** Same uri and same kind of track */
    public boolean isSameTrack(AudioItem other) {
        // Title and description are ignored; one URL as FILE and as STREAM makes two different
        // tracks.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
