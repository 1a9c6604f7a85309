/*
 * A process-wide singleton that records when each Activity was last registered. Its keys are weak,
 * so tracked activities can still be garbage collected.
 */
package com.evrarel.fancytext.util2;

import android.app.Activity;

import java.util.WeakHashMap;

public class ActivityTracker {
    private static ActivityTracker instance;
    /**
     * Each value is the time in milliseconds of the latest recordActivity for that activity;
     * recording it again overwrites the earlier time.
     */
    private WeakHashMap<Activity, Long> activityTimes = new WeakHashMap<>();

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                // Checked again under the class lock so that concurrent first calls create only
                // one instance.
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    public void recordActivity(Activity activity) {
        if (activity != null && this.activityTimes != null) {
            this.activityTimes.put(activity, System.currentTimeMillis());
        }
    }

    public void removeActivity(Activity activity) {
        if (activity != null && this.activityTimes != null) {
            this.activityTimes.remove(activity);
        }
    }
}
