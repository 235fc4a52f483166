/*
 * Stand-in for the SDK's config server, used by runs and tests, serving on 127.0.0.1 only. It
 * answers GET /partnerPreferenceConfig.json with the partner preference config in
 * stubs/config/partnerPreferenceConfig.json (stubs/host/resources), read at each request, and
 * anything else with 404.
 */
package stubs.config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class ConfigServer {
    private static final String PATH = "/partnerPreferenceConfig.json";
    private static final String CONFIG = "stubs/config/partnerPreferenceConfig.json";

    private final HttpServer server;

    public ConfigServer(int port) {
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
    }

    public ConfigServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new ConfigServer(port).start();
        System.out.println("Config stub listening on http://127.0.0.1:" + port + PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body;
            try (InputStream in = ConfigServer.class.getClassLoader().getResourceAsStream(CONFIG)) {
                if (in == null) throw new IllegalStateException("Missing classpath resource " + CONFIG);
                body = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }
}
