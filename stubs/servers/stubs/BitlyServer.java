/*
 * Stand-in for the URL shortener that com.veltaria.android.cnngo.utils.Bitly calls. It gives each long URL a short
 * one and keeps the pair:
 * - api.bit.ly/v3/shorten?login=..&apiKey=..&longUrl=..: answers in JSON, {"status_code":200,"status_txt":"OK",
 *   "data":{"url":"http://bit.ly/<hash>","hash":"<hash>","long_url":"..","new_hash":1}}; the same long URL keeps its
 *   short one (new_hash 0). A missing login, apiKey or longUrl, or a long URL that is not http(s), gets
 *   status_code 500 with MISSING_ARG_LOGIN, MISSING_ARG_APIKEY, MISSING_ARG_URI or INVALID_URI and "data":[].
 * - bit.ly/<hash>: redirects (301) to the long URL it stands for; an unknown hash gets 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class BitlyServer implements HttpHandler {
    private static final String SHORT_BASE = "http://bit.ly/";
    private static final String DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    private static BitlyServer server;

    private final Map<String, String> hashes = new HashMap<String, String>();
    private final Map<String, String> longUrls = new HashMap<String, String>();

    private BitlyServer() {
    }

    /** Answers the shortener's hosts; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server == null) {
            server = new BitlyServer();
            StubServers.register(server, "api.bit.ly", "bit.ly");
        }
    }

    /** The long URL that a short one stands for, or null. */
    public static synchronized String expand(String shortUrl) {
        return server == null || !shortUrl.startsWith(SHORT_BASE) ? null
                : server.longUrls.get(shortUrl.substring(SHORT_BASE.length()));
    }

    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "").toLowerCase();
        String path = exchange.getRequestURI().getRawPath();
        if (host.equals("api.bit.ly") && path.equals("/v3/shorten")) {
            StubServers.send(exchange, 200, "application/json; charset=utf-8",
                    shorten(StubServers.query(exchange.getRequestURI().getRawQuery())));
        } else if (host.equals("bit.ly") && longUrl(path.substring(1)) != null) {
            exchange.getResponseHeaders().set("Location", longUrl(path.substring(1)));
            StubServers.send(exchange, 301, "text/plain", "");
        } else {
            StubServers.send(exchange, 404, "text/plain", "not found");
        }
    }

    private String shorten(Map<String, String> params) {
        String longUrl = params.get("longUrl");
        if (blank(params.get("login"))) {
            return error("MISSING_ARG_LOGIN");
        } else if (blank(params.get("apiKey"))) {
            return error("MISSING_ARG_APIKEY");
        } else if (blank(longUrl)) {
            return error("MISSING_ARG_URI");
        } else if (!longUrl.startsWith("http://") && !longUrl.startsWith("https://")) {
            return error("INVALID_URI");
        }
        String hash;
        boolean created;
        synchronized (BitlyServer.class) {
            hash = hashes.get(longUrl);
            created = hash == null;
            if (created) {
                hash = "";
                for (int n = hashes.size() + 1; n > 0; n /= DIGITS.length()) {
                    hash = DIGITS.charAt(n % DIGITS.length()) + hash;
                }
                hashes.put(longUrl, hash);
                longUrls.put(hash, longUrl);
            }
        }
        return "{\"status_code\":200,\"status_txt\":\"OK\",\"data\":{\"url\":\"" + SHORT_BASE + hash + "\",\"hash\":\""
                + hash + "\",\"long_url\":\"" + json(longUrl) + "\",\"new_hash\":" + (created ? 1 : 0) + "}}";
    }

    private static synchronized String longUrl(String hash) {
        return server.longUrls.get(hash);
    }

    private static String error(String status) {
        return "{\"status_code\":500,\"status_txt\":\"" + status + "\",\"data\":[]}";
    }

    private static boolean blank(String value) {
        return value == null || value.trim().length() == 0;
    }

    private static String json(String value) {
        StringBuilder out = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
