/*
 * Counts started and resumed activities in two identity-keyed sets, so objects equal by equals
 * stay distinct and a repeated add or remove of the same object changes nothing; every method
 * synchronizes on the tracker, so callers read consistent counts.
 */
package com.test.demo2;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public final class ActivityTracker {

    private final Set startedActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set resumedActivities = Collections.newSetFromMap(new IdentityHashMap<>());

    public synchronized int[] getCounts() {
        return new int[]{startedActivities.size(), resumedActivities.size()};
    }

    public synchronized void onPaused(Object activity) {
        resumedActivities.remove(activity);
    }

    /**
     * Resumed implies started, so the activity joins both sets even without a prior onStarted
     * call.
     */
    public synchronized void onResumed(Object activity) {
        startedActivities.add(activity);
        resumedActivities.add(activity);
    }

    public synchronized void onStarted(Object activity) {
        startedActivities.add(activity);
    }

    public synchronized void onStopped(Object activity) {
        resumedActivities.remove(activity);
        startedActivities.remove(activity);
    }

    public synchronized boolean hasStarted() {
        return !startedActivities.isEmpty();
    }
}
