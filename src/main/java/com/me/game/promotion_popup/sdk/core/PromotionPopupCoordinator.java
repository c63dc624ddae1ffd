package com.me.game.promotion_popup.sdk.core;

import com.me.game.promotion_popup.sdk.model.PromotionPopupConfig;

/**
 * Links the fetched config to the popup: preloads its image, keeps the config once the image is
 * ready and asks for the popup then and on every activity resume. Runs on the main thread.
 */
public final class PromotionPopupCoordinator {
    private final PopupPresenter presenter;
    private PromotionPopupConfig readyConfig;

    public PromotionPopupCoordinator(PopupPresenter presenter) {
        this.presenter = presenter;
    }

    public void onConfigUpdated(PromotionPopupConfig config) {
        presenter.preload(config, new PreloadCallback() {
            @Override
            public void onSuccess() {
                readyConfig = config;
                presenter.show(config);
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * The presenter ignores a null config and keeps the popup to one showing.
     */
    public void onActivityResumed() {
        presenter.show(readyConfig);
    }

    public interface PopupPresenter {
        void preload(PromotionPopupConfig config, PreloadCallback callback);

        void show(PromotionPopupConfig config);
    }

    public interface PreloadCallback {
        void onSuccess();

        void onFailure();
    }
}
