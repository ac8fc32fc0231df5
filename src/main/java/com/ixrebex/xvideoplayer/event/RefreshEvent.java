package com.ixrebex.xvideoplayer.event;

/**
 * Posted when a new scan result is in, so every shown list redraws.
 */
public class RefreshEvent {
}
