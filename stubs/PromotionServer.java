/*
 * Stand-in for the promotion server, which can't be had here: it answers the SDK's config request
 * and serves the image that the config names on localhost, printing every request.
 *
 * Run: java stubs/PromotionServer.java PORT IMAGE_FILE TARGET_URL
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class PromotionServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java stubs/PromotionServer.java PORT IMAGE_FILE TARGET_URL");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path image = Path.of(args[1]).toAbsolutePath();
        String config = "{\"data\":{\"image_url\":\"http://localhost:" + port + "/images/"
                + json(image.getFileName().toString()) + "\",\"target_url\":\"" + json(args[2]) + "\"}}";

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/app/sdk/api/common/config", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getRequestHeaders().forEach((name, values) -> System.out.println("  " + name + ": " + values));
            System.out.println("  body: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            send(exchange, 200, config.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/images/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (!exchange.getRequestURI().getPath().equals("/images/" + image.getFileName())) {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, Files.readAllBytes(image));
        });
        server.start();
        System.out.println("Promotion server stand-in on http://localhost:" + port + "/app/%s");
    }

    private static String json(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
        System.out.println("  -> " + status + ", " + body.length + " bytes");
    }
}
