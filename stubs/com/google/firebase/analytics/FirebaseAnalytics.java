/*
 * Stand-in for Firebase Analytics (an outside analytics service): it sends nothing anywhere.
 * Each event is logged and kept, name and "action" value, where a run can read it.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        String action = params == null ? null : params.getString("action");
        events.add(name + "=" + action);
        Log.i("FirebaseAnalytics", name + " action=" + action);
    }

    /**
     * The events logged so far, each as "name=action".
     */
    public List<String> getEvents() {
        return new ArrayList<>(events);
    }
}
