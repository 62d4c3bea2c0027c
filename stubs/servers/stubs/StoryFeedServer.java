/*
 * Stand-in for the story feed server (api.cnn.com) that the "headlines" feeds of assets/feeds.json load:
 * /svc/tablet/v1/android/feeds/<feed id> answers the JSON array of the stories it holds in stubs/feeds/stories.json
 * that belong to that feed (their "feeds" list, left out of the answer), in the feed format CnnNewsJSONConverter reads;
 * a feed with no story is unknown (404).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoryFeedServer implements HttpHandler {
    private static final String FEEDS = "/svc/tablet/v1/android/feeds/";

    private final JSONArray stories;

    private StoryFeedServer(JSONArray stories) {
        this.stories = stories;
    }

    public static void start() throws IOException {
        try {
            String held = new String(Files.readAllBytes(Paths.get("stubs/feeds", "stories.json")), "UTF-8");
            StubServers.register(new StoryFeedServer(new JSONArray(held)), "api.cnn.com");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONArray feed = new JSONArray();
        if (path.startsWith(FEEDS)) {
            String id = path.substring(FEEDS.length());
            try {
                for (int i = 0; i < stories.length(); i++) {
                    JSONObject story = new JSONObject(stories.getJSONObject(i).toString());
                    if (inFeed(story, id)) {
                        story.remove("feeds");
                        feed.put(story);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (feed.length() == 0) {
            StubServers.send(exchange, 404, "text/plain", "no such feed: " + path);
        } else {
            StubServers.send(exchange, 200, "application/json; charset=utf-8", feed.toString());
        }
    }

    /** Whether a held story or report lists the feed among its "feeds". */
    static boolean inFeed(JSONObject held, String feed) throws JSONException {
        JSONArray feeds = held.getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.getString(i).equals(feed)) {
                return true;
            }
        }
        return false;
    }
}
