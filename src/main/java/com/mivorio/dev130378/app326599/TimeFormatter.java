package com.mivorio.dev130378.app326599;

import java.util.Locale;

/**
 * Formats a playback position for the clock readout.
 */
public class TimeFormatter {

    /**
     * "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
