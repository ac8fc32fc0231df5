package com.ixrebex.xvideoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.ixrebex.xvideoplayer.player.PlaybackManager;
import com.ixrebex.xvideoplayer.player.VideoPlayerActivity;
import com.ixrebex.xvideoplayer.services.MediaPlayerService;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.ArrayList;

import mediastore.standin.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for runs under Robolectric: the media store stand-in, filled as the device's
 * media scanner would, and each video's length registered with the platform player.
 */
public class MediaHost {

    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * Inserts the media store row of one video file and registers its length with the player.
     */
    public static Uri addVideo(File file, long durationMs) {
        String path = file.getAbsolutePath();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
        values.put(MediaStore.Video.Media.MIME_TYPE, type != null ? type : "video/" + extension);
        values.put(MediaStore.Video.Media.SIZE, file.length());
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        values.put(MediaStore.Video.Media.ALBUM, "");
        registerLength(path, durationMs);
        return resolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static void registerLength(String path, long durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }

    /**
     * Sends a broadcast as the system would: a new instance of each manifest receiver whose
     * filter (action and data scheme) matches gets it. Robolectric itself registers those
     * receivers by action alone, so a broadcast with data would not reach them.
     */
    public static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor()
                        .newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Lets background work finish and runs what it posted to the main thread.
     */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A video of album "Movies" in the media store, as the list hands it to the player.
     */
    public static VideoFileData video(String name, long durationMs) {
        File file = new File(Environment.getExternalStorageDirectory(), "Movies/" + name);
        VideoFileData video = new VideoFileData();
        video.id = ContentUris.parseId(addVideo(file, durationMs));
        video.path = file.getAbsolutePath();
        video.displayName = name;
        video.albumName = "Movies";
        return video;
    }

    /**
     * Opens the player on the video at index of its album, as the list does, and lets it prepare.
     */
    public static ActivityController<VideoPlayerActivity> openPlayer(VideoFileData video, int index) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra(pkg + ".videoData", video).putExtra(pkg + ".positionInAlbum", index);
        ActivityController<VideoPlayerActivity> player =
                Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        settle();
        return player;
    }

    /**
     * Forgets what the player classes keep in statics from an earlier run in this process.
     */
    public static void resetPlayback() throws ReflectiveOperationException {
        Field instance = PlaybackManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PlaybackManager.albums = new ArrayList<>();
        MediaPlayerService.setMediaPlayer(null);
        MediaPlayerService.playing.set(false);
    }

    /**
     * A finger put down on the view at (x1, y1), moved to (x2, y2) in ten moves 30 ms apart, and
     * lifted.
     */
    public static void drag(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 11; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 10) / 10f;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, action, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f, 0));
        }
    }
}
