/*
 * Keeps ModuleImpl.currentActivity equal to the local class name of the activity most recently
 * created, started or resumed, so that ModuleImpl.run() can put it at the head of memory and CPU
 * samples. ModuleImpl registers this tracker on the Application only from API 14 on, so on older
 * devices the field stays empty. The pause and save-state callbacks do nothing.
 */
package com.tencent.beacon.runinfo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        ModuleImpl.currentActivity = activity.getLocalClassName();
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        // Cleared on stop or destroy of the visible activity so background samples carry an
        // empty activity; a new activity that has already resumed keeps its name.
        if (activity.getLocalClassName().equals(ModuleImpl.currentActivity)) {
            ModuleImpl.currentActivity = "";
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        // Start and resume write the name again, so an activity coming back after its stop cleared
        // the field is named again before the next sample.
        ModuleImpl.currentActivity = activity.getLocalClassName();
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        ModuleImpl.currentActivity = activity.getLocalClassName();
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        if (activity.getLocalClassName().equals(ModuleImpl.currentActivity)) {
            ModuleImpl.currentActivity = "";
        }
    }
}
