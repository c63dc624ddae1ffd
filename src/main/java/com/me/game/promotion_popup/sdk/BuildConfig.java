package com.me.game.promotion_popup.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    // The system property popup.api.base.url points the SDK at another server, such as a local one.
    public static final String POPUP_API_BASE_URL =
            System.getProperty("popup.api.base.url", "https://www.promo-host.example/app/%s");
}
