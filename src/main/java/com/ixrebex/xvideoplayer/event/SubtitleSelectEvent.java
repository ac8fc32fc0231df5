package com.ixrebex.xvideoplayer.event;

/**
 * Posted when subtitles are turned on (a file was chosen) or off.
 */
public class SubtitleSelectEvent {
    public final boolean enabled;

    public SubtitleSelectEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
