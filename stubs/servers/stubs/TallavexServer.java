/*
 * Stand-in for the Tallavex analytics endpoint (https://tallavex.net/AppAnalytics/) that
 * com.tallavex.android.TallavexLogger posts to: it takes a profile with its "Events" array, keeps every event
 * (with the profile's applicationId and userId added) and answers "OK", as the logger expects; a body that is
 * not such a profile is answered "ERROR".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TallavexServer implements HttpHandler {
    private static TallavexServer instance;

    /** The events received, in order. */
    public final List<JSONObject> events = new CopyOnWriteArrayList<JSONObject>();

    public static synchronized TallavexServer start() throws IOException {
        if (instance == null) {
            instance = new TallavexServer();
            StubServers.register(instance, "tallavex.net");
        }
        return instance;
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().startsWith("/AppAnalytics")) {
            StubServers.send(exchange, 404, "text/plain", "ERROR");
            return;
        }
        try {
            JSONObject profile = new JSONObject(new String(StubServers.body(exchange), StandardCharsets.UTF_8));
            JSONArray received = profile.getJSONArray("Events");
            for (int i = 0; i < received.length(); i++) {
                JSONObject event = received.getJSONObject(i);
                event.put("applicationId", profile.getString("applicationId"));
                event.put("userId", profile.getString("userId"));
                events.add(event);
            }
        } catch (JSONException e) {
            StubServers.send(exchange, 400, "text/plain", "ERROR " + e.getMessage());
            return;
        }
        StubServers.send(exchange, 200, "text/plain", "OK");
    }
}
