/*
 * Stand-in for Twitter's API (api.twitter.com), for the breaking-news feed (CnnBreakingNewsFeed):
 * /1/statuses/user_timeline.json answers the tweets it holds in stubs/feeds/tweets.json that the user screen_name
 * posted, in the order held (newest first), retweets only with include_rts=true, at most count of them, in Twitter's
 * JSON (id, text, created_at, user.profile_image_url) that CnnBreakingNewsJSONConverter reads.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterServer implements HttpHandler {
    private final JSONArray tweets;

    private TwitterServer(JSONArray tweets) {
        this.tweets = tweets;
    }

    public static void start() throws IOException {
        try {
            String held = new String(Files.readAllBytes(Paths.get("stubs/feeds", "tweets.json")), "UTF-8");
            StubServers.register(new TwitterServer(new JSONArray(held)), "api.twitter.com");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/1/statuses/user_timeline.json")) {
            StubServers.send(exchange, 404, "application/json", "{\"error\":\"Not found\"}");
            return;
        }
        Map<String, String> query = StubServers.query(exchange.getRequestURI().getRawQuery());
        boolean retweets = "true".equals(query.get("include_rts")) || "1".equals(query.get("include_rts"));
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        JSONArray timeline = new JSONArray();
        try {
            for (int i = 0; i < tweets.length() && timeline.length() < count; i++) {
                JSONObject tweet = tweets.getJSONObject(i);
                if (tweet.getJSONObject("user").getString("screen_name").equalsIgnoreCase(query.get("screen_name"))
                        && (retweets || !tweet.has("retweeted_status"))) {
                    timeline.put(tweet);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        StubServers.send(exchange, 200, "application/json; charset=utf-8", timeline.toString());
    }
}
