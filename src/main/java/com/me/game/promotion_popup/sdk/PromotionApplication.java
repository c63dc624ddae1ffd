/*
 * Wires the promotion popup pipeline once per process: a lifecycle tracker, an image loader, a
 * presenter whose host shows a dialog on the currently resumed activity, and a coordinator linking
 * them. A config client then fetches with device and app metadata and hands the result to the
 * coordinator through onConfigUpdated. The coordinator is attached to the tracker before the
 * callbacks are registered, and both happen before the fetch starts.
 */
package com.me.game.promotion_popup.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.me.game.promotion_popup.sdk.core.PromotionPopupCoordinator;
import com.me.game.promotion_popup.sdk.image.PromotionImageLoader;
import com.me.game.promotion_popup.sdk.lifecycle.PromotionActivityCallbacks;
import com.me.game.promotion_popup.sdk.network.PromotionConfigClient;
import com.me.game.promotion_popup.sdk.ui.PromotionPopupDialog;
import com.me.game.promotion_popup.sdk.ui.PromotionPopupPresenter;

import java.net.HttpURLConnection;
import java.util.Locale;

public final class PromotionApplication extends Application {
    private static boolean attached;

    @Override
    public void onCreate() {
        super.onCreate();
        attachApplication(this);
    }

    public static synchronized void attachApplication(Application application) {
        // The static flag makes repeat calls do nothing; a null application returns without
        // setting it, so a later call with a real application still attaches.
        if (attached || application == null) return;
        attached = true;

        final PromotionActivityCallbacks lifecycle = new PromotionActivityCallbacks();
        PromotionImageLoader loader = new PromotionImageLoader(application);
        PromotionPopupPresenter<Bitmap> presenter = new PromotionPopupPresenter<>(
                loader,
                new PromotionPopupPresenter.PopupHost<Bitmap>() {
                    @Override
                    public boolean canShow() {
                        return lifecycle.getResumedActivity() != null;
                    }

                    @Override
                    public void show(Bitmap image, String url) {
                        // The resumed activity is read again here rather than taken from canShow,
                        // since it may have changed between the two calls.
                        Activity activity = lifecycle.getResumedActivity();
                        if (activity != null) {
                            new PromotionPopupDialog(activity, image, url).show();
                        }
                    }
                }
        );
        PromotionPopupCoordinator coordinator = new PromotionPopupCoordinator(presenter);
        lifecycle.attachCoordinator(coordinator);
        application.registerActivityLifecycleCallbacks(lifecycle);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each runnable the client submits runs on a new named thread, while main-thread posting
        // is supplied separately through mainHandler.
        PromotionConfigClient client = new PromotionConfigClient(
                BuildConfig.POPUP_API_BASE_URL,
                metadata(application),
                System::currentTimeMillis,
                url -> (HttpURLConnection) url.openConnection(),
                runnable -> new Thread(runnable, "promotion-popup-config").start(),
                mainHandler::post
        );
        client.fetch(coordinator::onConfigUpdated);
    }

    private static PromotionConfigClient.RequestMetadata metadata(Application application) {
        String versionName = "";
        String versionCode = "";
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            versionName = info.versionName == null ? "" : info.versionName;
            // Any failure reading package info leaves both version strings empty instead of
            // aborting the attach; API 28 and later read the long version code, older releases
            // read the int field.
            versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? String.valueOf(info.getLongVersionCode())
                    : String.valueOf(info.versionCode);
        } catch (Exception ignored) {
        }
        String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new PromotionConfigClient.RequestMetadata(
                String.valueOf(Build.VERSION.SDK_INT),
                application.getPackageName(),
                versionName,
                versionCode,
                Locale.getDefault().getLanguage(),
                androidId
        );
    }
}
