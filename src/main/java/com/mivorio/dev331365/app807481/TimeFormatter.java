/*
 * Formats playback times for display, with US formatting whatever the device locale.
 */
package com.mivorio.dev331365.app807481;

import java.util.Locale;

public class TimeFormatter {
    /** A time in milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(int millis) {
        // Negative times count as 0 and the milliseconds are truncated, so 3725999 becomes 3725 s
        // and is shown as 1:02:05.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
