/*
 * Reads and writes playback flags in private preferences, the same file PlayPositionStore uses;
 * each setter saves asynchronously with apply.
 */
package com.ixrebex.xvideoplayer.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback choices kept in the "Pref" preferences.
 */
public class PlaybackSettings {
    private final SharedPreferences prefs;

    public PlaybackSettings(Context context) {
        prefs = context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
    }

    public boolean isBackgroundPlay() {
        // Background play is off until it has been set.
        return prefs.getBoolean("background_play", false);
    }

    public void setBackgroundPlay(boolean backgroundPlay) {
        prefs.edit().putBoolean("background_play", backgroundPlay).apply();
    }

    public void setPlaying(boolean playing) {
        prefs.edit().putBoolean("playing", playing).apply();
    }
}
