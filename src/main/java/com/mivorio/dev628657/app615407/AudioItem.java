/*
 * Immutable description of one playlist track, passed between components as a Parcelable. The uri
 * decides how the track is played: no scheme means an asset, and http or https means a remote file
 * that can be shared, and downloaded unless the item is a live stream. equals and hashCode compare
 * every field, while isSame compares only the normalized uri, ignoring case.
 */
package com.mivorio.dev628657.app615407;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file (a uri with no scheme, under the playlist's assetFolder),
 * a remote file or a live stream.
 */
public final class AudioItem implements Parcelable {

    /**
     * The kinds of track; R.array.Audio149656_track_types holds these names.
     */
    public enum Type {
        ON_DEMAND,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null uri makes isAsset, hasShareableUri and isDownloadable all false.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ON_DEMAND, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String uri, String title, String description, Type type, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // type is never null afterwards, which writeToParcel's type.name() relies on.
        this.type = type != null ? type : Type.ON_DEMAND;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared "no item": no uri, no title.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The uri trimmed and without trailing slashes, for comparisons; null only for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String result = uri.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * True when both name the same track by normalized uri (case ignored), or are both null.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    /**
     * True for an http or https uri, one that means something outside the app.
     */
    public boolean hasShareableUri() {
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        // Calling equalsIgnoreCase on the constants handles a null scheme, and "HTTPS" counts too.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * A remote file can be downloaded into the cache; a live stream never ends, so it cannot.
     */
    public boolean isDownloadable() {
        return hasShareableUri() && !type.isLiveStream();
    }

    /**
     * A uri with no scheme names a file in the APK assets, under the playlist's assetFolder.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && Uri.parse(uri).getScheme() == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtil.areEqual(uri, other.uri) && ObjectUtil.areEqual(title, other.title)
                && ObjectUtil.areEqual(description, other.description) && type == other.type
                && ObjectUtil.areEqual(artist, other.artist) && ObjectUtil.areEqual(album, other.album)
                && ObjectUtil.areEqual(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return Arrays.hashCode(new Object[] {uri, title, description, type, artist, album, year});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR; the type goes by its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order; an
            // unknown type name makes valueOf throw IllegalArgumentException.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Collects a track's fields; a null type builds an ON_DEMAND item.
     */
    public static final class Builder {
        public String uri;
        public String title;
        public String description;
        public Type type;

        public AudioItem build() {
            // Items built here carry no artist, album or year.
            return new AudioItem(uri, title, description, type, null, null, null);
        }
    }
}
