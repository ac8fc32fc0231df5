/*
 * Parcelable album of videos, holding a name and its list of video file entries, written to and
 * rebuilt from a Parcel.
 */
package com.ixrebex.xvideoplayer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class VideoAlbumData implements Parcelable {
    public String albumName;
    public List<VideoFileData> videos;

    /**
     * Empty constructor for callers that fill albumName and videos directly.
     */
    protected VideoAlbumData() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one order without the
     * other corrupts the data.
     */
    protected VideoAlbumData(Parcel in) {
        albumName = in.readString();
        videos = in.createTypedArrayList(VideoFileData.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(albumName);
        dest.writeTypedList(videos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoAlbumData> CREATOR = new Creator<VideoAlbumData>() {

        @Override
        public VideoAlbumData createFromParcel(Parcel source) {
            return new VideoAlbumData(source);
        }

        @Override
        public VideoAlbumData[] newArray(int size) {
            return new VideoAlbumData[size];
        }
    };
}
