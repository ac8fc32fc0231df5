package common.base.util;

import android.util.Log;

/**
 * Process-wide logger. log() writes only while debug is on; logError() always writes.
 */
public class LogUtil {
    private static final String TAG = "LogUtil";
    public static boolean debug = true;

    public static void log(String msg) {
        if (debug) {
            Log.d(TAG, msg);
        }
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "error", e);
    }
}
