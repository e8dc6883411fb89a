/*
 * A stateless function: integer division truncates to whole seconds, and hours and minutes are
 * then split out of that count.
 */
package com.brameto.laguiklimoffline;

import java.util.Locale;

/**
 * Formats a play position for the time labels: "m:ss" below an hour, "h:mm:ss" from an hour on.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Negative values, which players use for "unknown", show as 0:00.
     */
    public static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        // 3,725,000 ms is 3725 s, that is 1 hour, 2 minutes and 5 seconds, so "1:02:05"; 59,999 ms
        // truncates to 59 s and gives "0:59".
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
