/*
 * Writes debug-level messages under one tag, gated on the shared LogUtil.debug flag; log and the
 * Object overload both route through d(String).
 */
package debug.log.util;

import common.base.util.LogUtil;

import android.util.Log;

/**
 * Debug logger; silent while LogUtil.debug is off.
 */
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String msg) {
        d(msg);
    }

    public static void d(String msg) {
        if (LogUtil.debug) {
            Log.d(TAG, msg);
        }
    }

    public static void d(Object o) {
        d(String.valueOf(o));
    }
}
