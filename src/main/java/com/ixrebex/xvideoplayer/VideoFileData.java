/*
 * Carries one video's media store values between screens as a Parcelable; CREATOR rebuilds it on
 * the receiving side through the protected Parcel constructor.
 */
package com.ixrebex.xvideoplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video from the media store. The Parcel constructor must read fields in the same order
 * writeToParcel writes them.
 */
public class VideoFileData implements Parcelable {
    /**
     * Media store row id; PlayPositionStore keeps it as the playing video's id.
     */
    public long id;
    public String path;
    public String displayName;
    public String albumName;
    public long size;
    public String mimeType;
    /**
     * Kept as text, unlike size and duration.
     */
    public String dateModified;
    public long duration;
    public String thumbnailPath;

    /**
     * Empty object whose fields are filled in one by one by its creator.
     */
    public VideoFileData() {
    }

    protected VideoFileData(Parcel in) {
        id = in.readLong();
        path = in.readString();
        displayName = in.readString();
        albumName = in.readString();
        size = in.readLong();
        mimeType = in.readString();
        dateModified = in.readString();
        duration = in.readLong();
        thumbnailPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(displayName);
        dest.writeString(albumName);
        dest.writeLong(size);
        dest.writeString(mimeType);
        dest.writeString(dateModified);
        dest.writeLong(duration);
        dest.writeString(thumbnailPath);
    }

    @Override
    public int describeContents() {
        // Zero because none of the fields is a file descriptor.
        return 0;
    }

    public static final Creator<VideoFileData> CREATOR = new Creator<VideoFileData>() {

        @Override
        public VideoFileData createFromParcel(Parcel source) {
            return new VideoFileData(source);
        }

        @Override
        public VideoFileData[] newArray(int size) {
            // Typed array that Parcel uses when it reads a whole array of videos.
            return new VideoFileData[size];
        }
    };
}
