/*
 * Supplies the presenter with Bitmaps: each request runs on its own thread, goes through a disk
 * cache of at most five files and 20 MiB, downloads over HTTP on a miss, and decodes with
 * downsampling to roughly screen size. Results and failures are always posted back to the main
 * thread, so callbacks run there.
 */
package com.me.game.promotion_popup.sdk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.me.game.promotion_popup.sdk.ui.PromotionPopupPresenter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class PromotionImageLoader implements PromotionPopupPresenter.ImageLoader<Bitmap> {
    /**
     * Per-image limit, enforced during download and by the disk cache on both read and write.
     */
    private static final long MAX_ENTRY_BYTES = 10 * 1024 * 1024;
    private static final long MAX_CACHE_BYTES = 20 * 1024 * 1024;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PromotionImageDiskCache cache;
    private final int requestedWidth;
    private final int requestedHeight;

    public PromotionImageLoader(Context context) {
        Context applicationContext = context.getApplicationContext();
        cache = new PromotionImageDiskCache(
                new File(applicationContext.getCacheDir(), "promotion-popup-images"),
                5,
                MAX_CACHE_BYTES,
                MAX_ENTRY_BYTES
        );
        DisplayMetrics metrics = applicationContext.getResources().getDisplayMetrics();
        // Clamped to at least 1 so the sample-size calculation never skips its downsampling loop.
        requestedWidth = Math.max(1, metrics.widthPixels);
        requestedHeight = Math.max(1, metrics.heightPixels);
    }

    @Override
    public void load(String url, PromotionPopupPresenter.ImageCallback<Bitmap> callback) {
        new Thread(() -> {
            try {
                PromotionImageDiskCache.Result<Bitmap> result =
                        cache.load(url, this::download, this::decode);
                mainHandler.post(() -> callback.onSuccess(result.value));
            } catch (Exception ignored) {
                mainHandler.post(callback::onFailure);
            }
        }, "promotion-popup-image").start();
    }

    private byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(15_000);
        connection.setInstanceFollowRedirects(true);
        try {
            int code = connection.getResponseCode();
            // Only 2xx responses are accepted, after any redirects have been followed.
            if (code < 200 || code >= 300) {
                throw new IOException("Promotion image HTTP " + code);
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                long total = 0;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    // Reading stops as soon as the count passes 10 MiB, without relying on any
                    // declared content length.
                    if (total > MAX_ENTRY_BYTES) {
                        throw new IOException("Promotion image exceeds 10 MiB");
                    }
                    output.write(buffer, 0, count);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    private Bitmap decode(byte[] bytes) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only pass reads the dimensions without allocating pixels; non-positive
        // dimensions mean the bytes are not a recognisable image.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Promotion image bounds are invalid");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateInSampleSize(
                bounds.outWidth,
                bounds.outHeight,
                requestedWidth,
                requestedHeight
        );
        // The real decode uses the power-of-two sample size; for a 4000x3000 image on a 1080x2400
        // screen, the loop moves to 2 because 4000/2 is at least 1080, then stops since 1000 and
        // 750 are both smaller, so it decodes at about 2000x1500.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        if (bitmap == null) throw new IOException("Promotion image cannot be decoded");
        return bitmap;
    }

    public static int calculateInSampleSize(
            int width,
            int height,
            int requestedWidth,
            int requestedHeight
    ) {
        // Any non-positive input leaves the size at 1, meaning no downsampling.
        int sampleSize = 1;
        if (width > 0 && height > 0 && requestedWidth > 0 && requestedHeight > 0) {
            // Doubles the sample size until both halved dimensions fall below the requested size.
            while (width / (sampleSize * 2) >= requestedWidth
                    || height / (sampleSize * 2) >= requestedHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
