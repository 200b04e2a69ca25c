/*
 * Checks that a start and end lie inside the duration, in order, and at most 60000 ms apart.
 */
package com.chat.uikit.chat.media;

public abstract class TimeRangeUtils {
    public static boolean isValidRange(long durationMs, long startMs, long endMs) {
        return durationMs > 0
                && startMs >= 0
                && endMs <= durationMs
                && endMs > startMs
                && endMs - startMs <= 60000L;
    }
}
