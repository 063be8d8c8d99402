package com.sellemex.musik90;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats milliseconds as "m:ss", e.g. 75000 gives "1:15"; 0 or less gives "0:00". */
    public static String format(long ms) {
        long seconds = ms > 0 ? ms / 1000 : 0;
        // Minutes don't roll over into hours: 3725000 ms gives "62:05". Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
