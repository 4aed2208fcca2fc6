package com.calvonor.ahsanstudio.app354;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: a file bundled in the assets, a remote audio file or a live stream.
 * Parcelable, so it can travel in an Intent or a Bundle.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the _track_types arrays. Blank or unknown values fall back to REMOTE for an
     * http(s) URL and to ASSET otherwise.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        static TrackType parse(String value, String url) {
            if (value != null) {
                try {
                    return valueOf(value.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // falls back below
                }
            }
            return isHttpUrl(url) ? REMOTE : ASSET;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Asset file name or http(s) URL; also the cache key. */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The shared "no item"; it matches no real item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    static boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean matches(AudioItem other) {
        return other != null && (other == this || (TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)));
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isRemote() {
        return trackType != TrackType.ASSET;
    }

    public boolean isCacheable() {
        return trackType == TrackType.REMOTE && isHttpUrl(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(trackType.name());
    }
}
