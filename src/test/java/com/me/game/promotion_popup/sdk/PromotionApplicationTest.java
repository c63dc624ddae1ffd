/*
 * Starts a local HTTP server that answers the config path with a usable config naming a 40x30 PNG
 * on the same server, and points the SDK at it through a system property. Launching an activity
 * must then lead to exactly one popup showing that image. The second half repeats the things that
 * could show the popup again (a resume, a new activity, attaching the application a second time).
 * It asserts that the dialog count and the config request count both stay at one.
 */
package com.me.game.promotion_popup.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's start end to end, from the config fetch to the popup. It is the only test that lets
 * Robolectric create PromotionApplication from the manifest, so it sees the process's first start;
 * the others name a plain Application.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionApplicationTest {
    /**
     * This is static because the handler is created in the static server setup. It counts config
     * fetches, so the final assertion can show that the second attach caused no new request.
     */
    private static final AtomicInteger configRequests = new AtomicInteger();
    private static HttpServer server;

    // Robolectric runs this before it creates the application, so the SDK reads this base URL.
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the OS pick a free port, which is read back on the next line to build every
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        byte[] config = ("{\"data\":{\"image_url\":\"" + base + "/x.png\",\"target_url\":\"https://promo.test/\"}}")
                .getBytes(StandardCharsets.UTF_8);
        byte[] image = TestSupport.png(40, 30);
        server.createContext("/app/sdk/api/common/config", exchange -> {
            configRequests.incrementAndGet();
            TestSupport.send(exchange, 200, config);
        });
        server.createContext("/x.png", exchange -> TestSupport.send(exchange, 200, image));
        server.start();
        // The %s placeholder stands for the API path; the config handler is registered under
        // /app/sdk/api/common/config, so the SDK is expected to substitute sdk/api/common/config
        // there.
        System.setProperty("popup.api.base.url", base + "/app/%s");
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        // Clears the property so that later classes running in the same JVM do not inherit this
        // server's address.
        System.clearProperty("popup.api.base.url");
    }

    @Test
    public void manifestApplicationShowsThePopupOnceOnTheResumedActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PromotionApplication);
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();

        Dialog popup = TestSupport.awaitPopup(10_000);
        assertNotNull("no popup was shown", popup);
        assertTrue(popup.isShowing());
        // A width of 40 matches the served 40x30 PNG, so the popup shows the image from this
        // server.
        assertEquals(40, ((BitmapDrawable) TestSupport.popupImage(popup).getDrawable()).getBitmap().getWidth());

        popup.dismiss();
        screen.pause().resume();
        Robolectric.buildActivity(Activity.class).setup();
        PromotionApplication.attachApplication(RuntimeEnvironment.getApplication());
        // Gives any background fetch started by the repeated attach time to reach the server
        // before the looper is drained and the counts are read.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowDialog keeps every dialog shown in this test, so a size of 1 means the resume, the
        // second activity and the re-attach produced no further popup.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(1, configRequests.get());
    }
}
