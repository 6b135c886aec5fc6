/*
 * Formats a millisecond count as a clock-style duration, clamping negatives to zero and dropping
 * the sub-second part.
 */
package com.mivorio.dev731714.app805204;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from one hour up. */
    public static String format(int millis) {
        // For example, 3725999 ms gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, printed
        // as "1:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
