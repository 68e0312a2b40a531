/*
 * Turns a millisecond count into clock text, treating negative counts as zero.
 */
package com.normerio.camilacabellobestsongs;

import java.util.Locale;

/**
 * Formats a time in milliseconds for the music controls: "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat
{
    private TimeFormat()
    {
    }

    static String format(int millis)
    {
        // Example: 3725000 ms gives 3725 s, shown as 1:02:05. 65999 ms truncates to 65 s, shown as
        // 1:05.
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
