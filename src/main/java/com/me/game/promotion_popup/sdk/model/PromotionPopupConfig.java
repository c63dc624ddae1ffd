package com.me.game.promotion_popup.sdk.model;

/**
 * The promotion the server offers: the image to show and the link a tap opens. Both URLs are
 * never null, and the popup is only shown when both are non-empty.
 */
public final class PromotionPopupConfig {
    public final String imageUrl;
    public final String targetUrl;

    public PromotionPopupConfig(String imageUrl, String targetUrl) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.targetUrl = targetUrl == null ? "" : targetUrl;
    }

    public static PromotionPopupConfig disabled() {
        return new PromotionPopupConfig("", "");
    }

    public boolean isUsable() {
        return !imageUrl.isEmpty() && !targetUrl.isEmpty();
    }
}
