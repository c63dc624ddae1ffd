/*
 * Preloads a promotion image and later shows it once through a host. preload asks the ImageLoader
 * for the config's image. On a non-null result it keeps the image and its URL, then reports
 * success to the coordinator's callback. show displays that image only if it was loaded for the
 * same image URL, has not been shown yet and the host allows it. openTarget opens the target link
 * and dismisses afterward.
 */
package com.me.game.promotion_popup.sdk.ui;

import com.me.game.promotion_popup.sdk.core.PromotionPopupCoordinator;
import com.me.game.promotion_popup.sdk.model.PromotionPopupConfig;

public final class PromotionPopupPresenter<T> implements PromotionPopupCoordinator.PopupPresenter {
    private final ImageLoader<T> imageLoader;
    private final PopupHost<T> host;
    private T readyImage;
    private String readyImageUrl;
    private boolean shown;

    public PromotionPopupPresenter(ImageLoader<T> imageLoader, PopupHost<T> host) {
        if (imageLoader == null || host == null) {
            throw new IllegalArgumentException("Popup presenter dependencies are missing");
        }
        this.imageLoader = imageLoader;
        this.host = host;
    }

    @Override
    public void preload(PromotionPopupConfig config, PromotionPopupCoordinator.PreloadCallback callback) {
        // A null or unusable config still reports failure when a callback exists, so the
        // coordinator is not left waiting for an answer.
        if (config == null || !config.isUsable() || callback == null) {
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }
        imageLoader.load(config.imageUrl, new ImageCallback<T>() {
            @Override
            public void onSuccess(T image) {
                // A null image counts as a failure, so readyImage is only ever set to a real
                // image.
                if (image == null) {
                    callback.onFailure();
                    return;
                }
                readyImage = image;
                readyImageUrl = config.imageUrl;
                callback.onSuccess();
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    @Override
    public void show(PromotionPopupConfig config) {
        // Comparing URLs keeps an image preloaded for one config from being shown for another.
        // When canShow is false, shown stays false, so a later call can still display the popup.
        if (shown || config == null || readyImage == null || !config.imageUrl.equals(readyImageUrl) || !host.canShow()) {
            return;
        }
        // Set before host.show so that a repeated or re-entrant call cannot show the popup a
        // second time.
        shown = true;
        host.show(readyImage, config.targetUrl);
    }

    public interface ImageLoader<T> {
        void load(String imageUrl, ImageCallback<T> callback);
    }

    public interface ImageCallback<T> {
        void onSuccess(T image);

        void onFailure();
    }

    public interface PopupHost<T> {
        boolean canShow();

        void show(T image, String targetUrl);
    }

    public interface BrowserLauncher {
        void open(String targetUrl) throws Exception;
    }

    /**
     * An exception from dismiss itself is not caught and reaches the caller.
     */
    static void openTarget(String targetUrl, BrowserLauncher browserLauncher, Runnable dismiss) {
        try {
            browserLauncher.open(targetUrl);
        } catch (Exception ignored) {
            // Dismiss runs whether or not the browser could be opened.
        } finally {
            dismiss.run();
        }
    }
}
