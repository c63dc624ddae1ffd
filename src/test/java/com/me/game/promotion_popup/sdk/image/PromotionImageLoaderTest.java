/*
 * Serves a 700x100 PNG from a local HTTP server and loads it through two separate
 * PromotionImageLoader instances. The first result must be downsampled to 350x50. The second
 * instance must read the image from the app cache directory without a second download, leaving
 * exactly one file there.
 */
package com.me.game.promotion_popup.sdk.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.me.game.promotion_popup.sdk.TestSupport;
import com.me.game.promotion_popup.sdk.ui.PromotionPopupPresenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromotionImageLoaderTest {
    /**
     * Turns the callback API into a blocking call by draining the main looper until onSuccess
     * fills the array. A failure leaves null, which the callers' assertNotNull reports after the
     * 10 s limit.
     */
    private static Bitmap load(PromotionImageLoader loader, String url) throws InterruptedException {
        Bitmap[] result = new Bitmap[1];
        loader.load(url, new PromotionPopupPresenter.ImageCallback<Bitmap>() {
            @Override
            public void onSuccess(Bitmap image) {
                result[0] = image;
            }

            @Override
            public void onFailure() {
            }
        });
        TestSupport.idleUntil(() -> result[0] != null, 10_000);
        return result[0];
    }

    @Test
    public void downloadsDownsamplesAndStoresThenALaterStartReadsFromDisk() throws Exception {
        AtomicInteger downloads = new AtomicInteger();
        byte[] png = TestSupport.png(700, 100);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x.png", exchange -> {
            downloads.incrementAndGet();
            TestSupport.send(exchange, 200, png);
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/x.png";
        Application application = RuntimeEnvironment.getApplication();
        try {
            // Robolectric's screen is 320x470 pixels: 700 wide halves once to 350.
            Bitmap first = load(new PromotionImageLoader(application), url);
            assertNotNull(first);
            assertEquals(350, first.getWidth());
            // The height halves along with the width, from 100 to 50, so the aspect ratio is kept.
            assertEquals(50, first.getHeight());

            // A new loader shares nothing in memory with the first, so the image can only come
            // from the disk cache; the download count staying at 1 confirms this.
            Bitmap again = load(new PromotionImageLoader(application), url);
            assertNotNull(again);
            assertEquals(350, again.getWidth());
            assertEquals(1, downloads.get());
            assertEquals(1, new File(application.getCacheDir(), "promotion-popup-images").list().length);
        } finally {
            server.stop(0);
        }
    }
}
