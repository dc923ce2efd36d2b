/*
 * Logs each activity's created, started, resumed, paused, stopped and destroyed steps, along with
 * a running count of started activities. The count rises in onActivityStarted and falls in
 * onActivityStopped, and every log line reads it after that change. Saving instance state is not
 * logged.
 */
package services;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

/**
 * Logs each activity's lifecycle steps and counts the started ones.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Rises on each start and falls on each stop, so it holds the number of activities between
     * those two callbacks.
     */
    private int startedCount;

    private void log(Activity activity, String step) {
        Log.d("Lifecycle", activity.getClass().getSimpleName() + " " + step + " (started: " + startedCount + ")");
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        log(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Incremented before logging, so the line for the first started activity shows 1.
        startedCount++;
        log(activity, "started");
    }

    @Override
    public void onActivityResumed(Activity activity) {
        log(activity, "resumed");
    }

    @Override
    public void onActivityPaused(Activity activity) {
        log(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Decremented before logging, so stopping the last started activity logs 0.
        startedCount--;
        log(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        log(activity, "destroyed");
    }
}
