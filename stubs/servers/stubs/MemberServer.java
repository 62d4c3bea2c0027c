/*
 * Stand-in for the member services (audience.cnn.com, over https) with which the iReport part signs readers in
 * (ireport/utils/HttpUtils): a plain sign-in stand-in that keeps the accounts registered with it, in memory.
 * - /services/cnn/kaptcha: a new security code, five digits drawn as a PNG; the cookie captcha names it.
 * - /services/cnn/register.api (form email, password, displayname, firstName, lastName, phone, kaptcha): checks
 *   the code named by the captcha cookie (each code is good for one try), that the email is new and that password
 *   and screen name are given, then keeps the account and signs it in.
 * - /services/cnn/login.api (form email, password): checks the password of the account.
 * Both answer {"status":"success"} and set the cookies authid, CNNid (expiring in 30 days) and displayname (URL
 * encoded), or {"status":"failure","errors":[...]}.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MemberServer implements HttpHandler {
    /** Segments a to g of the digits 0 to 9, bit 0 being a. */
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private static MemberServer instance;

    private final SecureRandom random = new SecureRandom();
    /** Accounts by email (lower case): password, displayname, firstName, lastName, phone, cnnId. */
    private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<String, Map<String, String>>();
    /** Security codes not yet tried, by the value of their captcha cookie. */
    private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private volatile String latestCode;

    private MemberServer() {
    }

    public static synchronized MemberServer start() throws IOException {
        if (instance == null) {
            instance = new MemberServer();
            StubServers.register(instance, "audience.cnn.com");
        }
        return instance;
    }

    /** The security code of the latest kaptcha, as a reader would read it off the picture. */
    public String latestCode() {
        return latestCode;
    }

    /** Keeps an account, as a registration does; false if the email is taken. */
    public boolean register(String email, String password, String displayname) {
        Map<String, String> account = new ConcurrentHashMap<String, String>();
        account.put("password", password);
        account.put("displayname", displayname);
        account.put("cnnId", "M" + (100000 + random.nextInt(900000)));
        return accounts.putIfAbsent(email.toLowerCase(Locale.US), account) == null;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/services/cnn/kaptcha")) {
            String code = "";
            for (int i = 0; i < 5; i++) {
                code += random.nextInt(10);
            }
            String key = Long.toHexString(random.nextLong());
            codes.put(key, code);
            latestCode = code;
            exchange.getResponseHeaders().add("Set-Cookie", "captcha=" + key + "; Path=/");
            StubServers.send(exchange, 200, "image/png", picture(code));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())
                || !path.equals("/services/cnn/login.api") && !path.equals("/services/cnn/register.api")) {
            StubServers.send(exchange, 404, "text/plain", "not found: " + path);
            return;
        }
        Map<String, String> form = StubServers.query(new String(StubServers.body(exchange), StandardCharsets.UTF_8));
        String email = form.containsKey("email") ? form.get("email").trim().toLowerCase(Locale.US) : "";
        List<String> errors = new ArrayList<String>();
        if (path.endsWith("register.api")) {
            String code = codes.remove(String.valueOf(StubServers.cookies(exchange).get("captcha")));
            if (code == null || !code.equals(String.valueOf(form.get("kaptcha")).trim())) {
                errors.add("The security code is not correct.");
            }
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                errors.add("Please enter a valid email address.");
            } else if (accounts.containsKey(email)) {
                errors.add("An account already exists for this email address.");
            }
            if (isBlank(form.get("password"))) {
                errors.add("Please enter a password.");
            }
            if (isBlank(form.get("displayname"))) {
                errors.add("Please enter a screen name.");
            }
            if (errors.isEmpty()) {
                register(email, form.get("password"), form.get("displayname").trim());
                for (String field : new String[] {"firstName", "lastName", "phone"}) {
                    if (form.get(field) != null) {
                        accounts.get(email).put(field, form.get(field));
                    }
                }
            }
        } else {
            Map<String, String> account = accounts.get(email);
            if (account == null || !account.get("password").equals(form.get("password"))) {
                errors.add("The email or password you entered is not correct.");
            }
        }
        JSONObject answer = new JSONObject();
        try {
            if (errors.isEmpty()) {
                signIn(exchange, accounts.get(email));
                answer.put("status", "success");
            } else {
                answer.put("status", "failure").put("errors", new JSONArray(errors));
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        StubServers.send(exchange, 200, "application/json; charset=utf-8", answer.toString());
    }

    private void signIn(HttpExchange exchange, Map<String, String> account) throws IOException {
        SimpleDateFormat expires = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        expires.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date in30Days = new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        exchange.getResponseHeaders().add("Set-Cookie", "authid=" + Long.toHexString(random.nextLong()) + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie",
            "CNNid=" + account.get("cnnId") + "; Path=/; Expires=" + expires.format(in30Days));
        exchange.getResponseHeaders().add("Set-Cookie",
            "displayname=" + URLEncoder.encode(account.get("displayname"), "UTF-8") + "; Path=/");
    }

    /** The code as seven-segment digits, dark on white. */
    private static byte[] picture(String code) throws IOException {
        BufferedImage image = new BufferedImage(24 * code.length() + 8, 48, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, image.getWidth(), image.getHeight(), 0xffffff);
        for (int i = 0; i < code.length(); i++) {
            int x = 6 + 24 * i;
            int y = 5;
            int on = SEGMENTS[code.charAt(i) - '0'];
            int[][] segments = {{x + 2, y, 12, 3}, {x + 14, y + 2, 3, 16}, {x + 14, y + 20, 3, 16},
                {x + 2, y + 34, 12, 3}, {x, y + 20, 3, 16}, {x, y + 2, 3, 16}, {x + 2, y + 17, 12, 3}};
            for (int s = 0; s < 7; s++) {
                if ((on & (1 << s)) != 0) {
                    fill(image, segments[s][0], segments[s][1], segments[s][2], segments[s][3], 0x202020);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void fill(BufferedImage image, int x, int y, int width, int height, int rgb) {
        for (int i = x; i < x + width; i++) {
            for (int j = y; j < y + height; j++) {
                image.setRGB(i, j, rgb);
            }
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
