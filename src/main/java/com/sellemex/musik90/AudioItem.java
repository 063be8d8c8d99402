/*
 * Holds one playlist track's text fields and Type, with helpers that tell how it is played, and
 * travels between components as a Parcelable. Two notions of sameness exist: equals and hashCode
 * compare every field exactly, while isSame compares only normalized locations, ignoring case.
 */
package com.sellemex.musik90;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Track kinds, named as in R.array.Audio201110_track_types. */
    public enum Type {
        /** Bundled file in the assets, relative to the playlist's folder. */
        ASSET,
        /** Remote audio file (downloadable). */
        REMOTE,
        /** Live Shoutcast stream. */
        STREAM,
        /** Remote M3U list, replaced by its tracks when the playlist is expanded. */
        M3U;

        /**
         * Only STREAM counts; a REMOTE file or an M3U list does not.
         */
        public boolean isStream() {
            return this == STREAM;
        }
    }

    public String title, artist, album, year, location, description;
    public Type type;

    /**
     * Package-private, so outside code creates items through empty(), Builder or CREATOR.
     */
    AudioItem() {
    }

    public boolean hasLocation() {
        // An empty string counts as no location; whitespace alone does not.
        return location != null && location.length() > 0;
    }

    public boolean hasLocalAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True when both are the same object or have the same (normalized) location. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Also covers two nulls.
        if (a == b) {
            return true;
        }
        // Example: " Song%20One.mp3" and "song one.MP3" both normalize, trimmed and with %20
        // decoded to a space, and then match ignoring case. Items without a location never match
        // another object.
        return a != null && b != null && a.location != null && b.location != null
                && normalize(a.location).equalsIgnoreCase(normalize(b.location));
    }

    /** A location trimmed and URL-decoded, "" for null, for comparing locations. */
    public static String normalize(String location) {
        // Trimming happens before decoding, so an encoded space at either end survives as a space.
        return location == null ? "" : Uri.decode(location.trim());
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
        // Exact and case-sensitive, unlike isSame; hashCode uses the same fields, so equal items
        // hash alike.
        return Objects.equals(title, other.title) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && Objects.equals(location, other.location)
                && Objects.equals(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, artist, album, year, location, description, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here is the read order in createFromParcel; adding a field means
        // changing both.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(location);
        out.writeString(description);
        // The enum travels by name, null kept as null; a name no constant has makes valueOf throw
        // IllegalArgumentException when read.
        out.writeString(type == null ? null : type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.location = in.readString();
            item.description = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        /**
         * Only these four fields are carried over; artist, album and year stay null in the built
         * item.
         */
        public String location, title, description;
        public Type type;

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.location = location;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
