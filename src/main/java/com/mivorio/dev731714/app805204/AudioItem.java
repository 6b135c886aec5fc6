package com.mivorio.dev731714.app805204;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The url is an http(s) URL or an asset name under Playlist.folder, and
 * is the track's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * One shared instance: a change to its public fields shows in every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, "", "");

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String url;
    public TrackType type;

    AudioItem(String url, TrackType type, String title, String description) {
        this.url = url;
        this.type = type;
        this.title = title;
        this.description = description;
    }

    /**
     * The read order must match writeToParcel exactly.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        url = in.readString();
        String typeName = in.readString();
        // The type travels by name; an unknown name throws IllegalArgumentException.
        type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    /** A blank item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file (not a live stream) that may be cached. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** A web URL, worth adding to share text. */
    public boolean hasUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Same track: same url and type. */
    public boolean matches(AudioItem other) {
        // A null url never matches, not even another null url, so empty() matches nothing, itself
        // included.
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a or a null b gives false.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
