/*
 * Wires a real PromotionPopupPresenter to a fake image loader that succeeds or fails on demand,
 * and to a host that records the resumed activity on each show. Robolectric then drives activities
 * through their lifecycle to check when the popup appears. The host's canShow reads the lifecycle
 * callbacks' resumed activity, so the presenter has to wait while every activity is paused.
 */
package com.me.game.promotion_popup.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.me.game.promotion_popup.sdk.lifecycle.PromotionActivityCallbacks;
import com.me.game.promotion_popup.sdk.model.PromotionPopupConfig;
import com.me.game.promotion_popup.sdk.ui.PromotionPopupPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The popup's path from a config to a resumed activity, wired as PromotionApplication wires it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromotionPopupCoordinatorTest {
    /**
     * Each entry is the activity that was resumed when the host showed the popup, so the list's
     * size counts the shows.
     */
    private final List<Activity> shownOn = new ArrayList<>();
    private final PromotionActivityCallbacks lifecycle = new PromotionActivityCallbacks();

    private PromotionPopupCoordinator coordinator(boolean imageLoads) {
        PromotionPopupPresenter<String> presenter = new PromotionPopupPresenter<>(
                (url, callback) -> {
                    // The image type is String here because the presenter is generic over it. A
                    // successful load hands back a label instead of a bitmap.
                    if (imageLoads) callback.onSuccess("image of " + url);
                    else callback.onFailure();
                },
                new PromotionPopupPresenter.PopupHost<String>() {
                    @Override
                    public boolean canShow() {
                        return lifecycle.getResumedActivity() != null;
                    }

                    @Override
                    public void show(String image, String targetUrl) {
                        shownOn.add(lifecycle.getResumedActivity());
                    }
                });
        PromotionPopupCoordinator coordinator = new PromotionPopupCoordinator(presenter);
        lifecycle.attachCoordinator(coordinator);
        // Registering with the application makes Robolectric's activity controllers deliver resume
        // and pause to the callbacks, which forward each resume to this coordinator.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(lifecycle);
        return coordinator;
    }

    @Test
    public void aReadyPopupWaitsForAResumedActivityAndShowsOnlyOnce() {
        // The activity is paused before the config arrives, so the preload success finds no
        // resumed activity and nothing may show yet.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup().pause();
        coordinator(true).onConfigUpdated(new PromotionPopupConfig("http://img.test/x.png", "https://promo.test/"));
        assertTrue(shownOn.isEmpty());

        first.resume();
        assertEquals(List.of(first.get()), shownOn);

        first.pause();
        // A new activity resumes while the config is still ready; the count staying at one shows
        // that the popup is kept to a single showing.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, shownOn.size());
    }

    @Test
    public void noPopupWithoutAUsableConfigOrALoadedImage() {
        coordinator(true).onConfigUpdated(new PromotionPopupConfig("http://img.test/x.png", ""));
        // Both coordinators write to the same shownOn list. The shared lifecycle callbacks are
        // re-attached to this second coordinator, so the later resume asks only this one to show.
        coordinator(false).onConfigUpdated(new PromotionPopupConfig("http://img.test/x.png", "https://promo.test/"));
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(shownOn.isEmpty());
    }
}
