/*
 * Formats a duration for display. Negative input counts as zero and partial seconds are dropped,
 * so 3725999 gives 3725 seconds and "1:02:05".
 */
package com.mivorio.dev230101.app279723;

import java.util.Locale;

final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; 61000 gives "1:01". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
