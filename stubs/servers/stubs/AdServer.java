/*
 * Stand-in for the ad server that com.valdano.ad calls: a plain stand-in that lets the ad code run.
 * - ads.newsapp.example/html.ng/<tags>: answers an ad request with the ad it holds for the asked position (banner,
 *   slate or house ads), preferring one targeted at the asked section, in the ad server's format (request_response,
 *   one ad_image per size with its counts block of trackers; see com.valdano.ad.data.AdDataConverter); an unknown
 *   position gets an empty answer.
 * - /image/<name>_<w>x<h>.png: a plain placeholder image of that size, one solid colour.
 * - /event.ng/...: the trackers; counted, answered with 200 and a 1x1 gif. /click.ng/...: a small landing page.
 * - gdyn.newsapp.example and geo.example /1.1/1.gif: the geo request; sets the region cookie adDEmas, whose fifth
 *   '&' field is the country.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class AdServer implements HttpHandler {
    private static final String BASE = "http://ads.newsapp.example";
    private static final String[] BANNER_SIZES = {"XX-Large:640x100", "X-Large:300x50", "Large:216x36",
        "Medium:168x28", "Small:120x20"};

    /** The country that the geo request reports; "usa" is the domestic region. */
    public static volatile String country = "usa";

    /** The tracker URLs requested, in order. */
    public static final List<String> trackerHits = Collections.synchronizedList(new ArrayList<String>());

    private static final List<HeldAd> ads = new ArrayList<HeldAd>();

    static {
        ads.add(new HeldAd("banner", "mobile_app_top", null, BANNER_SIZES).click(BASE + "/click.ng/banner"));
        ads.add(new HeldAd("call", "mobile_app_top", "call", BANNER_SIZES).click("tel:+15555550100"));
        ads.add(new HeldAd("expanded", "mobile_app_top", "expanded", BANNER_SIZES).click(BASE + "/click.ng/expanded")
            .expanded());
        ads.add(new HeldAd("rich", "mobile_app_top", "rich", BANNER_SIZES)
            .richMedia("<p>Rich media ad</p>"));
        ads.add(new HeldAd("small", "mobile_app_top", "small", "Medium:168x28", "Small:120x20")
            .click(BASE + "/click.ng/small"));
        ads.add(new HeldAd("slate", "mobile_app_slate", null, "Large-slate:800x480").click(BASE + "/click.ng/slate"));
        ads.add(new HeldAd("house", "mobile_app_top_off", null, BANNER_SIZES));
    }

    private AdServer() {
    }

    public static void start() throws IOException {
        StubServers.register(new AdServer(), "ads.newsapp.example", "gdyn.newsapp.example", "geo.example");
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/html.ng/")) {
            StubServers.send(exchange, 200, "text/xml; charset=utf-8", answer(StubServers.query(path.substring(9))));
        } else if (path.startsWith("/image/")) {
            StubServers.send(exchange, 200, "image/png", image(path));
        } else if (path.startsWith("/event.ng/")) {
            trackerHits.add("http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            StubServers.send(exchange, 200, "image/gif", gif());
        } else if (path.startsWith("/click.ng/")) {
            StubServers.send(exchange, 200, "text/html", "<html><body>Advertiser page</body></html>");
        } else if (path.equals("/1.1/1.gif")) {
            exchange.getResponseHeaders().add("Set-Cookie", "adDEmas=0&0&0&0&" + country + "; path=/");
            StubServers.send(exchange, 200, "image/gif", gif());
        } else {
            StubServers.send(exchange, 404, "text/plain", "not found");
        }
    }

    /** The held ad for the request's position, the one targeted at its section first. */
    private static String answer(Map<String, String> tags) {
        String position = null;
        String section = null;
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            if (tag.getKey().endsWith("position")) {
                position = tag.getValue();
            } else if (tag.getKey().endsWith("_section")) {
                section = tag.getValue();
            }
        }
        HeldAd chosen = null;
        for (HeldAd ad : ads) {
            if (ad.position.equals(position) && (ad.section == null ? chosen == null : ad.section.equals(section))) {
                chosen = ad;
            }
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<request_response>"
            + (chosen == null ? "" : chosen.toXml()) + "</request_response>\n";
    }

    private static byte[] image(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        String[] size = name.substring(name.lastIndexOf('_') + 1).split("x");
        BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
            BufferedImage.TYPE_INT_RGB);
        int rgb = name.startsWith("house") ? 0xCC0000 : name.startsWith("slate") ? 0x333366 : 0x2266AA;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] gif() {
        return new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, '!', (byte) 0xF9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2,
            'D', 1, 0, ';'};
    }

    private static final class HeldAd {
        final String name;
        final String position;
        final String section;
        final String[] sizes;
        String click = "";
        boolean expanded;
        String richMedia;

        HeldAd(String name, String position, String section, String... sizes) {
            this.name = name;
            this.position = position;
            this.section = section;
            this.sizes = sizes;
        }

        HeldAd click(String url) {
            click = url;
            return this;
        }

        HeldAd expanded() {
            expanded = true;
            return this;
        }

        HeldAd richMedia(String html) {
            richMedia = html;
            return this;
        }

        String toXml() {
            StringBuilder xml = new StringBuilder("<FlightID x=\"" + name + "\"/>");
            for (String size : sizes) {
                String sizeName = size.substring(0, size.indexOf(':'));
                String[] dimensions = size.substring(size.indexOf(':') + 1).split("x");
                String image = BASE + "/image/" + name + "_" + sizeName + "_" + dimensions[0] + "x" + dimensions[1];
                String tracker = BASE + "/event.ng/" + name + "/" + sizeName;
                xml.append("<ad_image size=\"").append(sizeName).append("\" type=\"image\" width=\"")
                    .append(dimensions[0]).append("\" height=\"").append(dimensions[1]).append("\" path=\"")
                    .append(image).append(".png\" expanded=\"")
                    .append(expanded ? BASE + "/image/" + name + "_expanded_320x480.png" : "")
                    .append("\" click=\"").append(click).append("\" external_browser=\"false\">")
                    .append("<counts><ImpDE>").append(tracker).append("/impression</ImpDE>")
                    .append("<third_party>").append(tracker).append("/third_party</third_party>")
                    .append("<expand_impression>").append(tracker).append("/expand_impression</expand_impression>")
                    .append("<expand_third_party>").append(tracker).append("/expand_third_party</expand_third_party>")
                    .append("</counts></ad_image>");
            }
            if (richMedia != null) {
                xml.append("<rich_media><![CDATA[").append(richMedia).append("]]></rich_media>");
            }
            return xml.toString();
        }
    }
}
