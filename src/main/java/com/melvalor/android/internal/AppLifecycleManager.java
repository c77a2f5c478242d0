/*
 * Counts started and resumed activities from the Application's lifecycle callbacks to derive one
 * of three app states, and keeps a weak reference to the activity resumed last for the in-app
 * views. Each counting callback reads the state before changing its counter and compares it
 * afterwards, so the SDK instance's onAppStateChange hears only real transitions. Resume and
 * destroy also notify the UI manager.
 */
package com.melvalor.android.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.melvalor.android.internal.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Follows the activities' lifecycle: the app is "active" while an activity is resumed,
 * "inactive" while one is started but none resumed, and "background" when none is started.
 */
class AppLifecycleManager implements Application.ActivityLifecycleCallbacks {
    public static final String STATE_ACTIVE = "active";
    public static final String STATE_INACTIVE = "inactive";
    public static final String STATE_BACKGROUND = "background";

    /**
     * Counters instead of flags because activity transitions overlap: when one activity opens
     * another, the new one starts before the old one stops, so a started count of 2 occurs
     * briefly.
     */
    private int startedCount;
    private int resumedCount;
    @Nullable
    private WeakReference<Activity> resumedActivity;

    public String getAppState() {
        if (resumedCount > 0) {
            return STATE_ACTIVE;
        }
        return startedCount > 0 ? STATE_INACTIVE : STATE_BACKGROUND;
    }

    /** The activity resumed last, while it is still resumed. */
    @Nullable
    public Activity getResumedActivity() {
        return resumedActivity == null ? null : resumedActivity.get();
    }

    /**
     * Example: started 1 and resumed 0 give "inactive"; after a resume raises resumed to 1 the
     * state is "active", which differs, so the change is logged and forwarded.
     */
    private void stateMayHaveChanged(String oldState) {
        final String newState = getAppState();
        if (!newState.equals(oldState)) {
            Logger.log(Logger.INFO, "AppLifecycle", null, "App state ", oldState, " -> ", newState);
            DependencyManager.lazyGetMelvalor().get().onAppStateChange(newState);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        final String oldState = getAppState();
        startedCount++;
        stateMayHaveChanged(oldState);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        final String oldState = getAppState();
        resumedCount++;
        resumedActivity = new WeakReference<>(activity);
        stateMayHaveChanged(oldState);
        DependencyManager.getUiManager().onResumeEligibleActivity();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        final String oldState = getAppState();
        // Clamped at zero, so a pause with no matching resume, such as one for an activity resumed
        // before these callbacks were registered, cannot drive the count negative.
        resumedCount = Math.max(0, resumedCount - 1);
        // Cleared only when the paused activity is the one remembered; a late pause of an older
        // activity leaves the newer resumed activity in place.
        if (getResumedActivity() == activity) {
            resumedActivity = null;
        }
        stateMayHaveChanged(oldState);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        final String oldState = getAppState();
        startedCount = Math.max(0, startedCount - 1);
        stateMayHaveChanged(oldState);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DependencyManager.getUiManager().onDestroyActivity(activity);
    }
}
