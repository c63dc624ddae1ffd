/*
 * Parses a config response body: a body without a data object gives the disabled config, and JSON
 * syntax errors come out as IOException.
 */
package com.me.game.promotion_popup.sdk.network;

import com.me.game.promotion_popup.sdk.model.PromotionPopupConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads {"data":{"image_url":"…","target_url":"…"}}; a response without data offers no promotion.
 */
final class PromotionConfigParser {
    private PromotionConfigParser() {
    }

    static PromotionPopupConfig parseData(String body) throws IOException {
        try {
            JSONObject data = new JSONObject(body).optJSONObject("data");
            if (data == null) {
                return PromotionPopupConfig.disabled();
            }
            // optString yields an empty string for a missing key, so a response with only one URL
            // gives a config that isUsable rejects.
            return new PromotionPopupConfig(data.optString("image_url"), data.optString("target_url"));
        } catch (JSONException e) {
            throw new IOException("Promotion config is not valid JSON", e);
        }
    }
}
