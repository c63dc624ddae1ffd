package com.me.game.promotion_popup.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String POPUP_API_BASE_URL = "https://www.promo-host.example/app/%s";
}
