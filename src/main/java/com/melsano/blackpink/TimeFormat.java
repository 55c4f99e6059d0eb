package com.melsano.blackpink;

import java.util.Locale;

/**
 * Formats playback times for the time display: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat {

    private TimeFormat() {
    }

    static String format(int millis) {
        // Fractions of a second are dropped. 3,725,900 ms gives 3725 s, shown as "1:02:05", and
        // 59,999 ms gives "0:59".
        int totalSeconds = millis / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
