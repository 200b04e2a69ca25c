/*
 * validTimestamp keeps a value only when it is positive and no later than the bound, else 0;
 * isWithinWindow further requires it to be at most 60 s before now.
 */
package com.test.demo2;

public abstract class TimeUtils {

    public static boolean isWithinWindow(boolean valid, long timestamp, long now) {
        return valid && validTimestamp(timestamp, now) > 0L && now - timestamp <= 60000L;
    }

    public static long validTimestamp(long value, long upperBound) {
        return value > 0L && value <= upperBound ? value : 0L;
    }
}
