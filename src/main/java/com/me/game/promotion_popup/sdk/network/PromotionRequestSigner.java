package com.me.game.promotion_popup.sdk.network;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Makes the update_key header: the lowercase hex SHA-256 of the package name and the request time.
 */
final class PromotionRequestSigner {
    private PromotionRequestSigner() {
    }

    static String createUpdateKey(String packageName, long currentTimeMillis) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((packageName + currentTimeMillis).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }
}
