/*
 * Stand-in for the push registration host that com.evdenor.manager.EvdeNorManager reports to
 * (https://push.evdenor.example/r.xml, the host the app passes in): a plain stand-in that keeps each device
 * registered with an API key and answers 200 with a small XML receipt; without an API key or a device id it
 * answers 400.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServer implements HttpHandler {
    public static final String HOST = "push.evdenor.example";

    private static PushServer instance;

    /** The registrations received (their form fields), in order. */
    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<Map<String, String>>();

    public static synchronized PushServer start() throws IOException {
        if (instance == null) {
            instance = new PushServer();
            StubServers.register(instance, HOST);
        }
        return instance;
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/r.xml")) {
            StubServers.send(exchange, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> form = StubServers.query(new String(StubServers.body(exchange), StandardCharsets.UTF_8));
        if (isBlank(form.get("api_key")) || isBlank(form.get("device_id"))) {
            StubServers.send(exchange, 400, "text/xml", "<registration status=\"error\"/>");
            return;
        }
        registrations.add(form);
        StubServers.send(exchange, 200, "text/xml", "<registration status=\"ok\"/>");
    }

    private static boolean isBlank(String value) {
        return value == null || value.length() == 0;
    }
}
