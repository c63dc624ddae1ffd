/*
 * Records which activity is currently resumed, so a popup host can place the dialog on it, and
 * forwards each resume to the coordinator, which then asks for the popup again. attachCoordinator
 * must run before the first resume arrives, because onActivityResumed calls the coordinator
 * without a null check. Only a pause clears the tracked activity, and the other lifecycle events
 * are ignored.
 */
package com.me.game.promotion_popup.sdk.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.me.game.promotion_popup.sdk.core.PromotionPopupCoordinator;

/**
 * Tracks the resumed activity, on which the popup is shown, and tells the coordinator of every
 * resume.
 */
public final class PromotionActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    private PromotionPopupCoordinator coordinator;
    /**
     * Null while no activity is resumed. The coordinator test's popup host reads it through
     * getResumedActivity to decide whether a popup may show.
     */
    private Activity resumedActivity;

    public void attachCoordinator(PromotionPopupCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    public Activity getResumedActivity() {
        return resumedActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // This is set before the coordinator is notified, so a show triggered by this resume
        // already sees this activity as the host.
        resumedActivity = activity;
        coordinator.onActivityResumed();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The field is cleared only when the pausing activity is the tracked one, so a late pause
        // of an older activity, after another one resumed, does not drop the new one.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
