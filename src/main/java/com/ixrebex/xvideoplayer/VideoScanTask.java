/*
 * Background scan that reads all rows of the external MediaStore video collection, looks up a
 * thumbnail for each and groups the rows into albums by folder name. execute refuses to start
 * while a scan is running, and doInBackground clears the running flag when the scan ends.
 * collectAlbums reaches the ContentResolver through the callback, which must be a
 * ContentResolverProvider. queryVideos then fills the album list row by row through buildFileData
 * and addToAlbum. Videos in an album are kept newest first, and albums are sorted by name once all
 * rows are added.
 */
package com.ixrebex.xvideoplayer;

import common.base.util.BaseTask;
import common.base.util.LogUtil;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Task to scan videos.
 */
public class VideoScanTask extends BaseTask {
    private static final String TAG = "VideoScanTask";

    @Override
    protected Object doInBackground(Object[] os) {
        try {
            // Returns the album list, or null when no callback is set.
            return scanVideos(os);
        } finally {
            // Lets the next execute start a new scan, also after a scan that failed.
            running.set(false);
        }
    }

    public VideoScanTask(ContentResolverProvider task) {
        super(task);
    }

    /**
     * Keeps a second scan from starting while one is running. It is set in execute and cleared when
     * doInBackground ends.
     */
    AtomicBoolean running = new AtomicBoolean(false);

    @Override
    public void execute(boolean surrendered, Object... os) {
        // A call made while a scan runs is dropped, so its caller gets no separate result.
        if (running.get()) return;
        running.set(true);

        super.execute(surrendered, os);
    }

    /**
     * The parameters are ignored; the scan always covers the external video collection.
     */
    protected List<VideoAlbumData> scanVideos(Object... params) {
        return collectAlbums();
    }

    private List<VideoAlbumData> collectAlbums() {
        // Without a callback there is no ContentResolver to query, so no scan is made and the
        // result is null.
        if (getCallback() == null) {
            return null;
        }

        // The start and end times only feed the logged duration in seconds; for example, 2500 ms
        // logs as 2.5.
        long stime = System.currentTimeMillis();

        List<VideoAlbumData> folderList = new ArrayList<VideoAlbumData>();
        // Fills folderList in place; it stays empty when the query yields no rows.
        queryVideos(folderList, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);

        long etime = System.currentTimeMillis();
        long duration = etime - stime;
        LogUtil.log("duration: " + duration / 1000f);

        return folderList;
    }

    private void queryVideos(List<VideoAlbumData> folderList, Uri uri) {
        // The column order here fixes the cursor indices read below: 0 is the path, 4 the album
        // and 7 the row id.
        String[] dataProjection = {
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.ALBUM, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media._ID};

        // Rows come ordered by MediaStore album, but they are regrouped by the corrected folder
        // name, so the album list is sorted again at the end.
        final String orderBy = MediaStore.Video.Media.ALBUM;
        Cursor cursor = ((ContentResolverProvider) getCallback()).getContentResolver()
                .query(uri, dataProjection, null, null, orderBy);
        // A null or empty cursor leaves folderList unchanged, and only the cursor is closed.
        if (cursor != null && cursor.getCount() > 0){
            LogUtil.log("video Count: " + cursor.getCount());
            cursor.moveToFirst();
            // i is only a running row number for the log lines.
            int i = 0;
            do {
                i++;

                String path = cursor.getString(0);
                String name = cursor.getString(1);
                String dateModified = cursor.getString(2);
                String type = cursor.getString(3);
                String folderName = cursor.getString(4);
                long duration = cursor.getLong(5);
                long size = cursor.getLong(6);
                long fileId = cursor.getLong(7);

                String thumbnailPath = "";
                final String videoIdWhere = MediaStore.Video.Thumbnails.VIDEO_ID + "=?";
                // Makes one extra query per video: the first matching thumbnail row gives the
                // thumbnail file path, and otherwise the path stays empty.
                Cursor cur = ((ContentResolverProvider) getCallback()).getContentResolver().query(
                        MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Thumbnails.DATA}, videoIdWhere, new String[]{fileId + ""}, null);
                if (cur != null && cur.getCount() > 0) {
                    cur.moveToFirst();
                    thumbnailPath = cur.getString(0);
                }
                // Closed whether or not it had rows, so each per-video query releases its cursor.
                if (cur != null) {
                    cur.close();
                }

                // When MediaStore gives no usable album, the folder name is taken from the file's
                // parent directory.
                if (TextUtils.isEmpty(folderName) || folderName.equals("<unknown>")) {
                    String currentAlbumName = parseAlbumName(path);
                    folderName = currentAlbumName;
                    LogUtil.log("[" + i + "] currentAlbumName is null and parsed is:" + " currentAlbumName: " + currentAlbumName);
                }

                // A path that yields no name ends up in the Directness album; for example,
                // '/clip.mp4' parses to an empty name and lands here.
                if (TextUtils.isEmpty(folderName)){
                    folderName = "Directness";
                } else if (folderName.equals("0") || folderName.equals("1")){
                    if (isInRootDir(path)) folderName = "Directness";
                }

                VideoFileData videoData = buildFileData(path, name, dateModified, type, folderName, duration, size, fileId, thumbnailPath);
                addToAlbum(folderList, folderName, videoData);
            } while (cursor.moveToNext());

            cursor.close();
            sortAlbumsByName(folderList);
        }else {
            LogUtil.log("cursor is null or size is zero");
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Takes the name of the file's parent directory: '/storage/emulated/0/Movies/clip.mp4' is cut
     * to '/storage/emulated/0/Movies', which gives 'Movies'. A path without a separator makes
     * substring(0, -1) throw, and a null path throws too; both cases return null.
     */
    private String parseAlbumName(String path) {
        String currentAlbumName = "";
        try {
            int index = path.lastIndexOf(File.separator);
            path = path.substring(0, index);
            currentAlbumName = path.substring(path.lastIndexOf(File.separator) + 1);
        } catch (Throwable e) {
            currentAlbumName = null;
        }
        return currentAlbumName;
    }

    /**
     * Strips the storage root prefix and checks whether any separator is left. With root
     * '/storage/emulated/0', the path '/storage/emulated/0/clip.mp4' leaves 'clip.mp4' and counts
     * as in the root, while '/storage/emulated/0/Movies/clip.mp4' leaves 'Movies/clip.mp4' and
     * does not.
     */
    private boolean isInRootDir(String path) {
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String value = path.replace(rootPath + File.separator, "");
        if (!value.contains(File.separator)){
            LogUtil.log("isRootDir: ");
            return true;
        }

        return false;
    }

    /**
     * Albums are matched by exact, case-sensitive name in a linear search, so each distinct name
     * gets one album. The album's list is sorted again after every added video.
     */
    private void addToAlbum(List<VideoAlbumData> folderList, String folderName, VideoFileData video) {
        boolean isExist = false;
        for (int i = 0; i < folderList.size(); i++) {
            VideoAlbumData folder = folderList.get(i);
            if (folder.albumName.equals(folderName)) {
                folder.videos.add(video);
                sortByDateDesc(folder.videos);

                isExist = true;
                break;
            }
        }
        if (!isExist) {
            VideoAlbumData folder = new VideoAlbumData();
            List<VideoFileData> list = new ArrayList<VideoFileData>();
            list.add(video);
            folder.albumName = folderName;
            folder.videos = list;
            sortByDateDesc(folder.videos);
            folderList.add(folder);
        }
    }

    /**
     * Sorts newest first: for dates '200' and '100' the difference is 100, the comparator returns
     * -1, and '200' comes first. Each date must parse as a long, which buildFileData helps with by
     * turning an empty date into '0'.
     */
    private void sortByDateDesc(List<VideoFileData> list) {
        // Sort by last modified desc
        Collections.sort(list, (o1, o2) -> {
            long diff = Long.parseLong(o1.dateModified) - Long.parseLong(o2.dateModified);

            if (diff < 0) {
                return 1;
            }
            return diff == 0 ? 0 : -1;
        });
    }

    /**
     * Uses String.compareTo, which is case-sensitive, so names starting with an uppercase letter
     * sort before those starting with a lowercase one.
     */
    private void sortAlbumsByName(List<VideoAlbumData> folderList) {
        Collections.sort(folderList, (o1, o2) -> o1.albumName.compareTo(o2.albumName));
    }

    /**
     * Copies one cursor row into a new VideoFileData, replacing an empty date and repairing the
     * display name when it does not match the path.
     */
    private VideoFileData buildFileData(String path, String name, String dateModified, String type, String folderName, long duration, long size, long fileId, String thumbnailPath) {
        VideoFileData data = new VideoFileData();

        data.albumName = folderName;
        data.mimeType = type;
        // A row without a date sorts and shows as time 0.
        data.dateModified = TextUtils.isEmpty(dateModified) ? "0" : dateModified;
        data.displayName = name;

        // When the name is empty or is not the end of the path, the last path segment is used
        // instead: path '/a/b/clip.mp4' with name 'Clip' gives 'clip.mp4'. A path without a
        // separator keeps the given name.
        if (!TextUtils.isEmpty(name) && path.endsWith(name)) {

        } else {
            LogUtil.log("【path not end with name】=" + name);

            try {
                int index = path.lastIndexOf(File.separator);
                if (index != -1) {
                    name = path.substring(index + 1);
                    data.displayName = name;
                } else {
                    data.displayName = name;
                }
            } catch (Throwable e) {
                e.printStackTrace();
                data.displayName = name;
            }
        }

        data.path = path;
        data.duration = duration;
        data.size = size;
        data.id = fileId;
        data.thumbnailPath = thumbnailPath;

        LogUtil.log("fillData: " + data.toString());

        return data;
    }
}
