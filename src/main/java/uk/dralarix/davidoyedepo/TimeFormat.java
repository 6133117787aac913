/*
 * Turns a millisecond play position into m:ss, or into h:mm:ss from one hour on; negative input
 * shows as 0:00.
 */
package uk.dralarix.davidoyedepo;

import java.util.Locale;

/**
 * Formats a play position: 0:05, 12:34 or 1:02:03.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(int millis) {
        // Sub-second parts are dropped: 3723999 ms gives 3723 s, which prints as 1:02:03.
        int seconds = Math.max(millis, 0) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
