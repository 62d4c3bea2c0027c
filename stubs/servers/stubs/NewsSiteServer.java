/*
 * Stand-in for the news site www.news.example, for the live-video poller (LiveVideoExistencePoller):
 * /partners/android/live/phone/<name> answers the live-video story held under that name in stubs/feeds/live.json
 * (live-video.json for the domestic edition, intl-live-video.json for the international one), in the JSON that
 * LiveVideoStoryJSONConverter reads; a name it does not hold means no live video now (404).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;

public final class NewsSiteServer implements HttpHandler {
    private static final String LIVE = "/partners/android/live/phone/";

    private final JSONObject live;

    private NewsSiteServer(JSONObject live) {
        this.live = live;
    }

    public static void start() throws IOException {
        try {
            String held = new String(Files.readAllBytes(Paths.get("stubs/feeds", "live.json")), "UTF-8");
            StubServers.register(new NewsSiteServer(new JSONObject(held)), "www.news.example");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject story = path.startsWith(LIVE) ? live.optJSONObject(path.substring(LIVE.length())) : null;
        if (story == null) {
            StubServers.send(exchange, 404, "text/plain", "not found: " + path);
        } else {
            StubServers.send(exchange, 200, "application/json; charset=utf-8", story.toString());
        }
    }
}
