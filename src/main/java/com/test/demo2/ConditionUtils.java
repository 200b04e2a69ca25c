/*
 * Static helpers that combine boolean conditions; canProceed needs the first two flags and checks
 * secondaryAuthorized only when secondaryGateRequired is set.
 */
package com.test.demo2;

public abstract class ConditionUtils {

    public static boolean bothTrue(boolean first, boolean second) {
        return first && second;
    }

    public static boolean canProceed(boolean primaryAllowed, boolean authorized, boolean secondaryGateRequired,
                                     boolean secondaryAuthorized) {
        return primaryAllowed && authorized && (!secondaryGateRequired || secondaryAuthorized);
    }
}
