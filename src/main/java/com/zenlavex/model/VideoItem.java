/*
 * Holds one video file's metadata and selection flags, and passes it between components as a
 * Parcelable. Identity is the path compared without regard to case, and hashCode folds case the
 * same way so equal items hash alike. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them. date is not written, so it comes back null after a round trip.
 */
package com.zenlavex.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class VideoItem implements Parcelable
{
    public String name;
    public String path;
    public String mimeType;

    public Date date;
    public long size;
    public long bitrate;
    public String duration;
    public String resolution;
    public int width;

    public String title;
    public String codec;
    public long lastModified;
    public String extra;
    public boolean selected;
    public boolean favorite;
    public String bucketId;
    public boolean hidden = false;

    @Override
    public boolean equals(Object o) {
        // Needs a non-null path on the other item; "A.MP4" and "a.mp4" compare equal.
        if(o instanceof VideoItem && ((VideoItem) o).path != null && ((VideoItem) o).path.equalsIgnoreCase(this.path)) {
            return true;
        }
        return false;
    }

    /**
     * Folds each character the way equalsIgnoreCase compares it, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        // A null path hashes to 0.
        int hash = 0;
        if (path != null) {
            for (char c : path.toCharArray()) {
                hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(c));
            }
        }
        return hash;
    }

    public VideoItem() { }

    /**
     * Reads must match writeToParcel in order and type. A new field has to be added at the same
     * place in both.
     */
    protected VideoItem(Parcel in) {
        name = in.readString();
        path = in.readString();
        size = in.readLong();
        title = in.readString();
        mimeType = in.readString();
        duration = in.readString();
        bucketId = in.readString();
        resolution = in.readString();
        codec = in.readString();
        width=in.readInt();
        bitrate = in.readLong();
        lastModified = in.readLong();
        extra = in.readString();
        hidden = in.readByte() != 0;
        selected=in.readByte()!=0;
        favorite=in.readByte()!=0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeString(title);
        dest.writeString(mimeType);
        dest.writeString(duration);
        dest.writeString(bucketId);
        dest.writeString(resolution);
        dest.writeString(codec);
        dest.writeInt(width);
        dest.writeLong(bitrate);
        dest.writeLong(lastModified);
        dest.writeString(extra);
        // Booleans travel as single bytes and are read back as true when nonzero.
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (favorite ?1:0));
    }

    /**
     * Lets Parcel and Intent extras rebuild items through the Parcel constructor.
     */
    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
