/*
 * Reports whether the app has any started activity by feeding Android activity lifecycle callbacks
 * into one static ActivityTracker, and notifies a listener when the started set turns from empty
 * to non-empty or back. register stores the listener and installs the callbacks. The tracker is
 * shared by all monitor instances while each instance keeps its own listener, so isForeground and
 * getActivityCounts reflect events from every registered monitor.
 */
package com.test.demo2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ForegroundMonitor {

    private static final ActivityTracker tracker = new ActivityTracker();
    private final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // no-op
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Routed through stop so an activity destroyed without a stop is still removed;
            // removals repeat harmlessly, and a second call cannot fire onBackground again.
            onActivityStopped(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            tracker.onPaused(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            tracker.onResumed(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // no-op
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Sampled before the add, so only the empty-to-non-empty change fires onForeground; a
            // second started activity finds previous already true.
            boolean previous = tracker.hasStarted();
            tracker.onStarted(activity);
            if (!previous && tracker.hasStarted()) {
                // Read once into a local so the null check and the call use the same listener.
                ForegroundListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onForeground();
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            boolean previous = tracker.hasStarted();
            tracker.onStopped(activity);
            if (previous && !tracker.hasStarted()) {
                ForegroundListener currentListener = listener;
                if (currentListener != null) {
                    currentListener.onBackground();
                }
            }
        }
    };
    private ForegroundListener listener;

    public static boolean isForeground() {
        return tracker.hasStarted();
    }

    public static int[] getActivityCounts() {
        return tracker.getCounts();
    }

    public void register(Application app, ForegroundListener value) {
        listener = value;
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    public interface ForegroundListener {

        void onForeground();

        void onBackground();

    }
}
