/*
 * Stand-in for Facebook as the old Facebook SDK (com.facebook.android.Facebook) reaches it for the app: the login
 * dialog on m.facebook.com, a plain stand-in that signs its one account in at once and redirects to the
 * dialog's redirect_uri with a new access token; the Graph API on graph.facebook.com: "me" (the account's name)
 * and a post to "me/feed", which it keeps; the REST API's auth.expireSession on api.facebook.com (logout), which
 * revokes the token and answers "true". A request with an unknown token gets the Graph API's error object.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class FacebookServer implements HttpHandler {
    public static final String ACCOUNT_ID = "100001";
    public static final String ACCOUNT_NAME = "Stand-in Reader";

    private static final Pattern FORM_PART = Pattern.compile("name=\"([^\"]*)\"\r\n\r\n(.*?)\r\n--", Pattern.DOTALL);
    private static FacebookServer instance;

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();
    /** The posts made to me/feed (their parameters), in order. */
    public final List<Map<String, String>> posts = new CopyOnWriteArrayList<Map<String, String>>();

    public static synchronized FacebookServer start() throws IOException {
        if (instance == null) {
            instance = new FacebookServer();
            StubServers.register(instance, "m.facebook.com", "graph.facebook.com", "api.facebook.com");
        }
        return instance;
    }

    /** Whether the token is signed in (issued and not logged out). */
    public boolean isSignedIn(String token) {
        return tokens.contains(token);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> parameters = StubServers.query(exchange.getRequestURI().getRawQuery());
        Matcher part = FORM_PART.matcher(new String(StubServers.body(exchange), StandardCharsets.UTF_8));
        while (part.find()) {
            parameters.put(part.group(1), part.group(2));
        }
        int n = counter.incrementAndGet();
        if (host.equals("m.facebook.com") && path.endsWith("/dialog/oauth") && parameters.get("redirect_uri") != null) {
            tokens.add("token" + n);
            exchange.getResponseHeaders().set("Location", parameters.get("redirect_uri") + "#access_token=token" + n + "&expires_in=3600");
            StubServers.send(exchange, 302, "text/html", "");
        } else if (!tokens.contains(parameters.get("access_token"))) {
            StubServers.send(exchange, 400, "application/json",
                    "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\",\"code\":190}}");
        } else if (host.equals("api.facebook.com") && "auth.expireSession".equals(parameters.get("method"))) {
            tokens.remove(parameters.get("access_token"));
            StubServers.send(exchange, 200, "application/json", "true");
        } else if (host.equals("graph.facebook.com") && path.equals("/me")) {
            StubServers.send(exchange, 200, "application/json",
                    "{\"id\":\"" + ACCOUNT_ID + "\",\"name\":" + JSONObject.quote(ACCOUNT_NAME) + "}");
        } else if (host.equals("graph.facebook.com") && path.equals("/me/feed") && "POST".equals(exchange.getRequestMethod())) {
            posts.add(parameters);
            StubServers.send(exchange, 200, "application/json", "{\"id\":\"" + ACCOUNT_ID + "_" + n + "\"}");
        } else {
            StubServers.send(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path.\",\"type\":\"GraphMethodException\"}}");
        }
    }
}
