/*
 * Stand-in for Twitter's API (api.twitter.com).
 * For the breaking-news feed (CnnBreakingNewsFeed): /1/statuses/user_timeline.json answers the tweets it holds in
 * stubs/feeds/tweets.json that the user screen_name posted, in the order held (newest first), retweets only with
 * include_rts=true, at most count of them, in Twitter's JSON (id, text, created_at, user.profile_image_url) that
 * CnnBreakingNewsJSONConverter reads.
 * For sharing (com.lanvenix.twitter.Twitter): OAuth 1.0a request and access tokens; the sign-in page, a plain
 * stand-in that signs its one account in at once and redirects to the app's callback with a verifier;
 * verify_credentials with the account's name; statuses/update, which keeps each tweet and refuses one the account
 * has already posted. OAuth signatures are not checked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TwitterServer implements HttpHandler {
    public static final String ACCOUNT_NAME = "Stand-in Reader";

    private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static TwitterServer instance;

    private final JSONArray timelineTweets;
    /** Request token: its callback URL and verifier. */
    private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();
    /** The tweets posted through statuses/update, in order. */
    public final List<String> tweets = new CopyOnWriteArrayList<String>();

    private TwitterServer(JSONArray timelineTweets) {
        this.timelineTweets = timelineTweets;
    }

    public static synchronized TwitterServer start() throws IOException {
        if (instance == null) {
            try {
                String held = new String(Files.readAllBytes(Paths.get("stubs/feeds", "tweets.json")), "UTF-8");
                instance = new TwitterServer(new JSONArray(held));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            StubServers.register(instance, "api.twitter.com");
        }
        return instance;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> oauth = oauthParameters(exchange);
        int n = counter.incrementAndGet();
        if (path.equals("/1/statuses/user_timeline.json")) {
            sendTimeline(exchange);
        } else if (path.equals("/oauth/request_token")) {
            String callback = oauth.get("oauth_callback");
            if (oauth.get("oauth_consumer_key") == null || callback == null) {
                StubServers.send(exchange, 401, "text/plain", "Missing consumer key or callback");
                return;
            }
            requestTokens.put("request" + n, new String[] {callback, "verifier" + n});
            StubServers.send(exchange, 200, "text/plain",
                    "oauth_token=request" + n + "&oauth_token_secret=requestsecret" + n + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authenticate")) {
            String token = StubServers.query(exchange.getRequestURI().getRawQuery()).get("oauth_token");
            String[] pending = token == null ? null : requestTokens.get(token);
            if (pending == null) {
                StubServers.send(exchange, 404, "text/plain", "Unknown request token");
                return;
            }
            exchange.getResponseHeaders().set("Location", pending[0] + "?oauth_token=" + token + "&oauth_verifier=" + pending[1]);
            StubServers.send(exchange, 302, "text/html", "");
        } else if (path.equals("/oauth/access_token")) {
            String token = oauth.get("oauth_token");
            String[] pending = token == null ? null : requestTokens.get(token);
            if (pending == null || !pending[1].equals(oauth.get("oauth_verifier"))) {
                StubServers.send(exchange, 401, "text/plain", "Invalid request token or verifier");
                return;
            }
            requestTokens.remove(token);
            accessTokens.add("access" + n);
            StubServers.send(exchange, 200, "text/plain", "oauth_token=access" + n + "&oauth_token_secret=accesssecret" + n);
        } else if (!accessTokens.contains(oauth.get("oauth_token"))) {
            sendError(exchange, 401, "Could not authenticate you.");
        } else if (path.equals("/1/account/verify_credentials.json")) {
            StubServers.send(exchange, 200, "application/json", "{\"name\":" + JSONObject.quote(ACCOUNT_NAME) + "}");
        } else if (path.equals("/1/statuses/update.json") && "POST".equals(exchange.getRequestMethod())) {
            String status = StubServers.query(new String(StubServers.body(exchange), StandardCharsets.UTF_8)).get("status");
            if (status == null || status.trim().length() == 0) {
                sendError(exchange, 403, "Missing status.");
            } else if (!addTweet(status)) {
                sendError(exchange, 403, "Status is a duplicate.");
            } else {
                StubServers.send(exchange, 200, "application/json",
                        "{\"id\":" + n + ",\"text\":" + JSONObject.quote(status) + "}");
            }
        } else {
            sendError(exchange, 404, "Not found");
        }
    }

    private void sendTimeline(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubServers.query(exchange.getRequestURI().getRawQuery());
        boolean retweets = "true".equals(query.get("include_rts")) || "1".equals(query.get("include_rts"));
        // Any count is honoured here, while Twitter capped user_timeline at 200 tweets per
        // request.
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
        JSONArray timeline = new JSONArray();
        try {
            for (int i = 0; i < timelineTweets.length() && timeline.length() < count; i++) {
                JSONObject tweet = timelineTweets.getJSONObject(i);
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

    private synchronized boolean addTweet(String status) {
        if (tweets.contains(status)) {
            return false;
        }
        tweets.add(status);
        return true;
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        StubServers.send(exchange, status, "application/json", "{\"error\":" + JSONObject.quote(message) + "}");
    }

    /** The parameters of the request's "Authorization: OAuth ..." header, decoded. */
    private static Map<String, String> oauthParameters(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = new ConcurrentHashMap<String, String>();
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null) {
            Matcher m = OAUTH_PARAMETER.matcher(header);
            while (m.find()) {
                parameters.putAll(StubServers.query(m.group(1) + "=" + m.group(2)));
            }
        }
        return parameters;
    }
}
