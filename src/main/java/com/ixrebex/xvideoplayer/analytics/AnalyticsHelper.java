/*
 * Sends one Firebase Analytics event named by eventId, carrying a single string parameter called
 * "action".
 */
package com.ixrebex.xvideoplayer.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {
    public static void logEvent(Context context, String eventId, String action) {
        Bundle bundle = new Bundle();

        //设置参数
        bundle.putString("action", action);

        // getInstance returns the shared analytics instance for the context's app.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        //打点
        firebaseAnalytics.logEvent(eventId, bundle);
    }
}
