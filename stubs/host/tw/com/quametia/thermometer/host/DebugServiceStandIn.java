/*
 * Stand-in for the debug web service (a server that can't be had here): a small HTTP server on
 * this machine at the address WebService.debug posts to. It prints and keeps each message.
 */
package tw.com.quametia.thermometer.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DebugServiceStandIn {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public DebugServiceStandIn(String address) throws IOException {
        URL url = new URL(address);
        server = HttpServer.create(new InetSocketAddress("localhost", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            try (InputStream body = exchange.getRequestBody()) {
                String message = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                messages.add(message);
                System.out.println("[debug service] received: " + message);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
