/*
 * Converts milliseconds to a clock string by truncating to whole seconds; for example 3,725,000 ms
 * is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, or "1:02:05".
 */
package com.valterio.alanwalker.offline;

import java.util.Locale;

/** Formats playback times. */
public class TimeFormat {

    /** "m:ss", or "h:mm:ss" from one hour on; negative times show as 0:00. */
    public static String format(int msec) {
        int seconds = Math.max(0, msec) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
