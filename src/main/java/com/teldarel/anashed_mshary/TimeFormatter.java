/*
 * Negative times are clamped to 0. Minutes aren't wrapped into hours, so 3600000 gives "60:00".
 * Locale.US keeps the digits ASCII.
 */
package com.teldarel.anashed_mshary;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a time in milliseconds as minutes and seconds, "m:ss": 75000 gives "1:15".
     */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
