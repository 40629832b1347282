// Stand-in for the app's server (see the class comment and the README).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the app's server (schedules, settings, firmware, skins, seats, poster): a small HTTP
 * server on 127.0.0.1 that answers each GET with the file of the same path under stubs/server
 * (a path without an extension is also tried with ".json"). In .json and .html files "${server}"
 * reads as this server's own address. A path with no file answers 404 with a JSON body, which the
 * app's JSON handlers take as a failure.
 */
public class ServerStub {

    private final HttpServer server;
    private final Path root;
    private final String url;

    private ServerStub(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the one server of this JVM on the port of the given address (the app's
     * Constants.FRONT_SERVER) unless it runs already, and returns its address. The JVM's system
     * properties hold it, so that each Robolectric sandbox finds the same server.
     */
    public static synchronized String start(String address) throws IOException {
        String running = System.getProperty("stubs.server");
        if (running == null) {
            running = new ServerStub(Paths.get("stubs/server"), URI.create(address).getPort()).url;
            System.setProperty("stubs.server", running);
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!Files.isRegularFile(file)) {
            file = Paths.get(file + ".json");
        }
        byte[] body;
        int status = 200;
        String name = file.getFileName().toString();
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
            if (name.endsWith(".json") || name.endsWith(".html")) {
                body = new String(body, StandardCharsets.UTF_8).replace("${server}", url).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            status = 404;
            name = ".json";
            body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
