/*
 * Checks how VideoScanTask groups media store video rows into albums, and that a failed execute
 * does not block the next one. Rows go straight into the media store through MediaHost.resolver(),
 * with external storage pointed at root so paths can lie under it or outside it. scan() calls
 * scanVideos() directly on a task whose provider returns that resolver and ignores results.
 */
package com.ixrebex.xvideoplayer;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoScanTaskTest {
    private final String root = new File("storage/emulated/0").getAbsolutePath();

    @Before
    public void setUp() {
        MediaHost.registerMediaStore();
        ShadowEnvironment.setExternalStorageDirectory(new File(root).toPath());
    }

    /**
     * modified is an Integer so null can be stored, which tests undated rows.
     */
    private static void row(String path, String name, String album, Integer modified) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.ALBUM, album);
        values.put(MediaStore.Video.Media.DATE_MODIFIED, modified);
        MediaHost.resolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static List<VideoAlbumData> scan() {
        return new VideoScanTask(new ContentResolverProvider() {
            @Override
            public ContentResolver getContentResolver() {
                return MediaHost.resolver();
            }

            @Override
            public void onTaskResult(List<VideoAlbumData> result) {
            }
        }).scanVideos();
    }

    /**
     * A negative album lists the album names; otherwise it lists the video names of the album at
     * that index.
     */
    private static List<String> names(List<VideoAlbumData> albums, int album) {
        return album < 0 ? albums.stream().map(a -> a.albumName).collect(Collectors.toList())
                : albums.get(album).videos.stream().map(v -> v.displayName).collect(Collectors.toList());
    }

    @Test
    public void albumsComeFromTheMediaStoreOrTheParentFolderSortedByName() {
        row(root + "/Movies/a.mp4", "a.mp4", "", 1);
        row(root + "/Clips/b.mp4", "b.mp4", "<unknown>", 1);
        row(root + "/x/c.mp4", "c.mp4", "Trips", 1);
        row(root + "/y/d.mp4", "d.mp4", "apple", 1);
        row(root + "/top.mp4", "top.mp4", null, 1);
        row("bare.mp4", "bare.mp4", "", 2);
        row(root + "/sub/0/e.mp4", "e.mp4", "", 1);
        List<VideoAlbumData> albums = scan();
        // Empty or "<unknown>" albums take the parent folder name: Movies, Clips and 0. Given
        // albums are kept as they are: Trips and apple. top.mp4, whose parent is root, and
        // bare.mp4, which has no parent folder, both land in "Directness". The sort is
        // case-sensitive, so "apple" comes after "Trips".
        assertEquals(Arrays.asList("0", "Clips", "Directness", "Movies", "Trips", "apple"), names(albums, -1));
        // Inside "Directness", bare.mp4 (modified 2) comes before top.mp4 (modified 1), newest
        // first.
        assertEquals(Arrays.asList("bare.mp4", "top.mp4"), names(albums, 2));
        // Each video carries the album name derived for it, not the empty stored value.
        assertEquals("Movies", albums.get(3).videos.get(0).albumName);
    }

    @Test
    public void videosAreNewestFirstNamedFromThePathWhenTheNameDoesNotEndIt() {
        row(root + "/Movies/kept.mp4", "kept.mp4", "", 100);
        row(root + "/Movies/real.mp4", "Old title", "", 300);
        row(root + "/Movies/unnamed.mkv", null, "", 200);
        row(root + "/Movies/undated.mp4", "undated.mp4", "", null);
        List<VideoAlbumData> albums = scan();
        // Order follows date_modified descending: 300, 200, then 100, with the null date last.
        // "Old title" does not end its path and unnamed.mkv has no name, so both are named from
        // the path.
        assertEquals(Arrays.asList("real.mp4", "unnamed.mkv", "kept.mp4", "undated.mp4"), names(albums, 0));
        assertEquals(root + "/Movies/real.mp4", albums.get(0).videos.get(0).path);
        assertEquals(1, albums.size());
    }

    @Test
    public void aFailedScanLetsTheNextOneRun() {
        row(root + "/Movies/a.mp4", "a.mp4", "", 1);
        List<List<VideoAlbumData>> results = new ArrayList<>();
        // An array so the anonymous class can flip the flag.
        boolean[] refused = {false};
        VideoScanTask task = new VideoScanTask(new ContentResolverProvider() {
            @Override
            public ContentResolver getContentResolver() {
                if (!refused[0]) {
                    refused[0] = true;
                    throw new SecurityException("storage permission revoked");
                }
                return MediaHost.resolver();
            }

            @Override
            public void onTaskResult(List<VideoAlbumData> result) {
                results.add(result);
            }
        });
        // The first run throws in getContentResolver; the second must still run and deliver.
        task.execute(false);
        MediaHost.settle();
        task.execute(false);
        MediaHost.settle();
        // Exactly one result means the failed run delivered nothing.
        assertEquals(1, results.size());
        assertEquals("a.mp4", results.get(0).get(0).videos.get(0).displayName);
    }
}
