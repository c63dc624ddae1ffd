/*
 * Fetches the promotion popup config over HTTP. fetch hands the work to the Worker. fetchNow opens
 * a connection through the ConnectionFactory and sets headers from RequestMetadata plus a key
 * built from the Clock. It then posts a fixed body, reads a size-capped response and passes the
 * text to PromotionConfigParser. Any exception along the way becomes
 * PromotionPopupConfig.disabled(), and the result reaches the Callback through the Dispatcher.
 */
package com.me.game.promotion_popup.sdk.network;

import com.me.game.promotion_popup.sdk.model.PromotionPopupConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class PromotionConfigClient {
    /**
     * Substituted into the baseUrl format pattern, so a base of "X/%s" sends the request to
     * "X/sdk/api/common/config".
     */
    private static final String ENDPOINT = "sdk/api/common/config";
    private static final String REQUEST_BODY = "7dUmoccZg1DkCvbn74PnvDNxlJANWCsI";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 12000;
    /**
     * A cap of 524288 bytes on the response body: readBounded accepts exactly this many and fails
     * on one more.
     */
    private static final int MAX_RESPONSE_BYTES = 512 * 1024;

    private final String baseUrl;
    private final RequestMetadata metadata;
    private final Clock clock;
    private final ConnectionFactory connectionFactory;
    private final Worker worker;
    private final Dispatcher dispatcher;

    PromotionConfigClient(
            String baseUrl,
            RequestMetadata metadata,
            Clock clock,
            ConnectionFactory connectionFactory) {
        // Runs both the work and the callback inline on the calling thread, so fetch finishes,
        // callback included, before it returns.
        this(baseUrl, metadata, clock, connectionFactory, Runnable::run, Runnable::run);
    }

    public PromotionConfigClient(
            String baseUrl,
            RequestMetadata metadata,
            Clock clock,
            ConnectionFactory connectionFactory,
            Worker worker,
            Dispatcher dispatcher) {
        // A null base becomes the empty pattern, which gives an empty URL that fetchNow cannot
        // parse, so fetch then reports the disabled config.
        this.baseUrl = normalize(baseUrl);
        this.metadata = metadata;
        this.clock = clock;
        this.connectionFactory = connectionFactory;
        this.worker = worker;
        this.dispatcher = dispatcher;
    }

    public void fetch(Callback callback) {
        if (callback == null) {
            return;
        }
        worker.execute(() -> {
            PromotionPopupConfig config;
            // Catching Exception rather than only IOException means parser or runtime failures
            // also give the caller the disabled config instead of no callback at all.
            try {
                config = fetchNow();
            } catch (Exception e) {
                config = PromotionPopupConfig.disabled();
            }
            final PromotionPopupConfig result = config;
            // result is a final copy so the lambda can capture it; the callback runs on whatever
            // thread the Dispatcher chooses.
            dispatcher.dispatch(() -> callback.onConfig(result));
        });
    }

    PromotionPopupConfig fetchNow() throws IOException {
        // Missing dependencies are reported as IOException, so fetch treats them the same way as
        // network failures.
        if (metadata == null || clock == null || connectionFactory == null) {
            throw new IOException("Promotion request dependencies are missing");
        }
        // baseUrl is used as a format pattern and needs a %s for the endpoint; a pattern without a
        // placeholder silently ignores ENDPOINT.
        URL url = new URL(String.format(baseUrl, ENDPOINT));
        HttpURLConnection connection = connectionFactory.open(url);
        if (connection == null) {
            throw new IOException("Promotion connection is unavailable");
        }
        try {
            // Method, timeouts and headers must all be set before getOutputStream, because that
            // call starts the request.
            configure(connection);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(REQUEST_BODY.getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
            int responseCode = connection.getResponseCode();
            // Only 2xx codes are accepted; a 304 or a 500, for example, throws here and ends as
            // the disabled config.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Promotion config HTTP " + responseCode);
            }
            try (InputStream inputStream = connection.getInputStream()) {
                byte[] body = readBounded(inputStream);
                return PromotionConfigParser.parseData(new String(body, StandardCharsets.UTF_8));
            }
        } finally {
            // Runs after success and after any throw, so the connection is released on every path
            // once it has been opened.
            connection.disconnect();
        }
    }

    private void configure(HttpURLConnection connection) throws IOException {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
        connection.setRequestProperty("os_version", metadata.osVersion);
        connection.setRequestProperty("client_package_name", metadata.packageName);
        connection.setRequestProperty("client_version_name", metadata.versionName);
        connection.setRequestProperty("client_version_code", metadata.versionCode);
        connection.setRequestProperty("language", metadata.language);
        connection.setRequestProperty("android_id", metadata.androidId);
        // The key depends on the clock reading at send time, so it is recomputed for each request.
        connection.setRequestProperty(
                "update_key",
                PromotionRequestSigner.createUpdateKey(metadata.packageName, clock.currentTimeMillis()));
    }

    /**
     * Reads in 8192-byte chunks and checks the running total before keeping each chunk, so the
     * buffer never holds more than MAX_RESPONSE_BYTES. An empty body yields an empty array.
     */
    private static byte[] readBounded(InputStream stream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        while (true) {
            int read = stream.read(buffer);
            if (read == -1) {
                break;
            }
            total += read;
            if (total > MAX_RESPONSE_BYTES) {
                throw new IOException("Promotion config response is too large");
            }
            outputStream.write(buffer, 0, read);
        }
        return outputStream.toByteArray();
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }

    public interface Callback {
        void onConfig(PromotionPopupConfig config);
    }

    public interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    public interface Clock {
        long currentTimeMillis();
    }

    public interface Worker {
        void execute(Runnable task);
    }

    public interface Dispatcher {
        void dispatch(Runnable task);
    }

    /**
     * Each field is normalized to an empty string when null, so configure never sets a null header
     * value.
     */
    public static final class RequestMetadata {
        final String osVersion;
        final String packageName;
        final String versionName;
        final String versionCode;
        final String language;
        final String androidId;

        public RequestMetadata(
                String osVersion,
                String packageName,
                String versionName,
                String versionCode,
                String language,
                String androidId) {
            this.osVersion = normalize(osVersion);
            this.packageName = normalize(packageName);
            this.versionName = normalize(versionName);
            this.versionCode = normalize(versionCode);
            this.language = normalize(language);
            this.androidId = normalize(androidId);
        }
    }
}
