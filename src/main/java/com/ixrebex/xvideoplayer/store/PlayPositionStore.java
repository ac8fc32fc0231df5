package com.ixrebex.xvideoplayer.store;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixrebex.xvideoplayer.VideoFileData;

import java.io.File;

/**
 * Remembers the playing video, the position it was left at and the subtitle chosen for a video,
 * in the "Pref" preferences.
 */
public class PlayPositionStore {
    private static final String[] SUBTITLE_EXTENSIONS = {".srt", ".ass", ".ssa"};

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
    }

    /**
     * Does nothing when the context is gone or there is no file.
     */
    public static void saveFile(Context context, VideoFileData file) {
        if (context == null || file == null) {
            return;
        }
        prefs(context).edit()
                .putLong("playing_video_id", file.id)
                .putString("playing_album", file.albumName)
                .apply();
    }

    /**
     * Stores the position for the video that is playing now.
     */
    public static void savePosition(Context context, long position) {
        if (context == null) {
            return;
        }
        long id = prefs(context).getLong("playing_video_id", -1);
        prefs(context).edit()
                .putLong("pause_video_id", id)
                .putLong("pause_position", position)
                .apply();
    }

    public static boolean isSubtitleEnabled(Context context) {
        return prefs(context).getBoolean("subtitle_enabled", false);
    }

    public static void setSubtitleEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("subtitle_enabled", enabled).apply();
    }

    public static void saveSubtitlePath(Context context, String videoPath, String subtitlePath) {
        prefs(context).edit().putString("subtitle:" + videoPath, subtitlePath).apply();
    }

    /**
     * The subtitle stored for this video when its file still exists, else a subtitle file beside
     * the video with the same base name, else null.
     */
    public static String findSubtitlePath(Context context, String videoPath) {
        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }
        String stored = prefs(context).getString("subtitle:" + videoPath, null);
        if (stored != null && new File(stored).exists()) {
            return stored;
        }
        int dot = videoPath.lastIndexOf('.');
        String base = dot > videoPath.lastIndexOf(File.separator) ? videoPath.substring(0, dot) : videoPath;
        for (String ext : SUBTITLE_EXTENSIONS) {
            if (new File(base + ext).exists()) {
                return base + ext;
            }
        }
        return null;
    }
}
