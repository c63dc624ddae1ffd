/*
 * Runs PromotionConfigClient against a local HTTP server that records the request method, every
 * header and the body, and answers with whatever status and bytes were last set. The client gets
 * fixed metadata, a clock fixed at 1000 ms and a plain URL connection factory, so update_key can
 * be recomputed exactly. The second test feeds a series of bad responses and a stopped server, and
 * expects a disabled config each time.
 */
package com.me.game.promotion_popup.sdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.game.promotion_popup.sdk.TestSupport;
import com.me.game.promotion_popup.sdk.model.PromotionPopupConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PromotionConfigClientTest {
    /**
     * Header names are lower-cased on the way in, because the JDK server reports them with an
     * initial capital.
     */
    private final Map<String, String> received = new HashMap<>();
    private HttpServer server;
    private String baseUrl;
    /**
     * Status and response are fields so that the handler, created once per test, answers with
     * whatever the latest fetch call set.
     */
    private int status = 200;
    private byte[] response;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/sdk/api/common/config", exchange -> {
            received.put("method", exchange.getRequestMethod());
            exchange.getRequestHeaders().forEach((name, values) -> received.put(name.toLowerCase(), values.get(0)));
            received.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            TestSupport.send(exchange, status, response);
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/%s";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * The result is read as soon as fetch returns, so the callback must already have run on this
     * thread by then.
     */
    private PromotionPopupConfig fetch(String baseUrl) {
        PromotionConfigClient client = new PromotionConfigClient(
                baseUrl,
                new PromotionConfigClient.RequestMetadata("35", "com.host.app", "1.2", "12", "en", "a1b2"),
                () -> 1_000L,
                url -> (HttpURLConnection) url.openConnection());
        PromotionPopupConfig[] result = new PromotionPopupConfig[1];
        client.fetch(config -> result[0] = config);
        return result[0];
    }

    private PromotionPopupConfig fetch(int status, String body) {
        this.status = status;
        this.response = body.getBytes(StandardCharsets.UTF_8);
        return fetch(baseUrl);
    }

    @Test
    public void postsTheFixedBodyWithHeadersAndParsesTheConfig() {
        PromotionPopupConfig config = fetch(200,
                "{\"data\":{\"image_url\":\"http://img.test/x.png\",\"target_url\":\"https://promo.test/\"}}");

        assertTrue(config.isUsable());
        assertEquals("http://img.test/x.png", config.imageUrl);
        assertEquals("https://promo.test/", config.targetUrl);
        assertEquals("POST", received.get("method"));
        // The body is a constant string that does not depend on the metadata.
        assertEquals("7dUmoccZg1DkCvbn74PnvDNxlJANWCsI", received.get("body"));
        assertEquals("35", received.get("os_version"));
        assertEquals("com.host.app", received.get("client_package_name"));
        assertEquals("1.2", received.get("client_version_name"));
        assertEquals("12", received.get("client_version_code"));
        assertEquals("en", received.get("language"));
        assertEquals("a1b2", received.get("android_id"));
        assertEquals(PromotionRequestSigner.createUpdateKey("com.host.app", 1_000L), received.get("update_key"));
        assertTrue(received.get("update_key").matches("[0-9a-f]{64}"));
    }

    @Test
    public void everyFailureAndAMissingPromotionGiveADisabledConfig() {
        String usable = "{\"data\":{\"image_url\":\"http://img.test/x.png\",\"target_url\":\"https://promo.test/\"}}";
        assertFalse("non-2xx", fetch(500, usable).isUsable());
        // The usable JSON, padded past 512 * 1024 bytes, must still give a disabled config, so
        // size alone rejects it.
        assertFalse("over 512 KiB", fetch(200, usable + " ".repeat(512 * 1024)).isUsable());
        assertFalse("not JSON", fetch(200, "<html>").isUsable());
        assertFalse("no data", fetch(200, "{\"code\":0}").isUsable());
        // target_url is absent, which the parser turns into an empty string, so a config exists
        // but is not usable.
        assertFalse("one URL empty", fetch(200, "{\"data\":{\"image_url\":\"http://img.test/x.png\"}}").isUsable());
        // Stopping the server makes the next fetch fail to connect, because baseUrl still names
        // the closed port.
        server.stop(0);
        assertFalse("no connection", fetch(baseUrl).isUsable());
    }
}
