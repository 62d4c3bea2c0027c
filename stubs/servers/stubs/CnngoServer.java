/*
 * Stand-in for the news app's content server (www.cnngo.com: /rest/content/latest, search, sectionlist and citylist,
 * with the four language editions under /zh-hans, /zh-hant, /ko and /ja, and the images under /files/) and for its ad
 * server's banner and splash answers (ads.newsportal.example: html.ng, parameters in the path). It serves the stories,
 * sections, cities and images of stubs/content/ in the XML that CnngoPullService reads. The app sends every content
 * and ad request with "Host: www.cnngo.com", so one handler answers both hosts and tells them apart by path.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CnngoServer implements HttpHandler {
    private static final String SITE = "http://www.cnngo.com/";
    private static final String AD_SITE = "http://ads.newsportal.example/";
    /** The language paths of the editions, in the order of the label columns of sections.txt after English. */
    private static final List<String> LANGUAGES = Arrays.asList("", "zh-hans", "zh-hant", "ko", "ja");
    private static final Pattern REST = Pattern.compile("/(?:(zh-hans|zh-hant|ko|ja)/)?rest/content/(\\w+)");
    private static final Pattern INLINE = Pattern.compile("<!-- INLINE:(\\w+);");

    private static CnngoServer server;

    private final File dir;
    private final List<String[]> stories = new ArrayList<String[]>();
    private final List<String[]> sections;
    private final List<String[]> cities;
    /** The rollup (the ad tag's site part) of each banner asked for, in order. */
    public final List<String> bannerRollups = new CopyOnWriteArrayList<String>();

    /** Columns of stories.txt. */
    private static final int NID = 0, TYPE = 1, CITY = 2, SECTION = 3, CREATED = 4, IMAGE = 5, TITLE = 6, SUBHEAD = 7,
            AUTHOR = 8, BODY = 9, PHOTOS = 10;

    private CnngoServer(File dir) throws IOException {
        this.dir = dir;
        stories.addAll(read("stories.txt"));
        sections = read("sections.txt");
        cities = read("cities.txt");
        Collections.sort(stories, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                return Long.compare(Long.parseLong(b[CREATED]), Long.parseLong(a[CREATED]));
            }
        });
    }

    /** Loads stubs/content/ and answers the content and ad hosts; later calls only return the server. */
    public static synchronized CnngoServer start() throws IOException {
        if (server == null) {
            server = new CnngoServer(new File("stubs/content"));
            StubServers.register(server, "www.cnngo.com", "cnngo.com", "ads.newsportal.example");
        }
        return server;
    }

    private List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.length() > 0 && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/html.ng/")) {
            ad(exchange, StubServers.query(path.substring("/html.ng/".length())));
            return;
        }
        if (path.startsWith("/files/")) {
            File file = new File(dir, "images/" + path.substring("/files/".length()));
            if (path.indexOf("..") < 0 && file.isFile()) {
                StubServers.send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            } else {
                StubServers.send(exchange, 404, "text/plain", "no image " + path);
            }
            return;
        }
        Matcher rest = REST.matcher(path);
        if (!rest.matches()) {
            StubServers.send(exchange, 404, "text/plain", "no such page " + path);
            return;
        }
        String language = rest.group(1) == null ? "" : rest.group(1);
        Map<String, String> query = StubServers.query(exchange.getRequestURI().getRawQuery());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<result>");
        String call = rest.group(2);
        if ("latest".equals(call)) {
            List<String[]> found = find(query, null);
            for (int i = 0; i < found.size() && i < limit(query); i++) {
                item(xml, found.get(i));
            }
        } else if ("search".equals(call)) {
            List<String[]> found = find(query, query.get("query"));
            xml.append("<total>").append(found.size()).append("</total><page_size>").append(limit(query))
                    .append("</page_size><items>");
            for (int i = 0; i < found.size() && i < limit(query); i++) {
                item(xml, found.get(i));
            }
            xml.append("</items>");
        } else if ("sectionlist".equals(call)) {
            sectionList(xml, query.get("city"), language);
        } else if ("citylist".equals(call)) {
            for (String[] city : cities) {
                String edition = city.length > 2 && city[2].length() > 0 ? city[2] + "/" : "";
                xml.append("<item><city>").append(escape(city[1])).append("</city><name>").append(city[0])
                        .append("</name><latest>").append(SITE).append(edition)
                        .append("rest/content/latest?city=").append(city[0]).append("</latest></item>");
            }
        } else {
            StubServers.send(exchange, 404, "text/plain", "no such call " + call);
            return;
        }
        StubServers.send(exchange, 200, "text/xml; charset=utf-8", xml.append("</result>\n").toString());
    }

    private static int limit(Map<String, String> query) {
        String limit = query.get("limit");
        return limit == null || limit.length() == 0 ? 10 : Integer.parseInt(limit);
    }

    /** The stories of the city, section and content types asked for (all when a filter is absent), newest first. */
    private List<String[]> find(Map<String, String> query, String words) {
        String city = query.get("city");
        String section = query.get("section");
        String types = query.get("content_type");
        Set<String> typeSet = types == null ? null : new HashSet<String>(Arrays.asList(types.split(",")));
        List<String[]> found = new ArrayList<String[]>();
        for (String[] story : stories) {
            if ((city == null || city.equals(story[CITY])) && (section == null || section.equals(story[SECTION]))
                    && (typeSet == null || typeSet.contains(story[TYPE])) && matches(story, words)) {
                found.add(story);
            }
        }
        return found;
    }

    /** Every word of the query appears in the title or in the body's text. */
    private static boolean matches(String[] story, String words) {
        if (words == null) {
            return true;
        }
        String text = (story[TITLE] + " " + story[BODY].replaceAll("<[^>]*>", " ")).toLowerCase(Locale.ROOT);
        for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /** The sections that hold stories (in the city, when one is named), labelled in the edition's language. */
    private void sectionList(StringBuilder xml, String city, String language) {
        int column = 1 + LANGUAGES.indexOf(language);
        for (String[] section : sections) {
            boolean held = false;
            for (String[] story : stories) {
                held |= section[0].equals(story[SECTION]) && (city == null || city.equals(story[CITY]));
            }
            if (held) {
                xml.append("<item><section>").append(escape(section[column])).append("</section><name>")
                        .append(section[0]).append("</name><latest>").append(SITE)
                        .append(language.length() > 0 ? language + "/" : "").append("rest/content/latest?")
                        .append(city == null ? "" : "city=" + city + "&amp;").append("section=").append(section[0])
                        .append("</latest></item>");
            }
        }
    }

    /** One story in the element order and nesting that CnngoPullService.readLatestXml expects. */
    private void item(StringBuilder xml, String[] story) {
        String type = story[TYPE];
        String image = SITE + "files/" + story[IMAGE] + ".png";
        xml.append("\n<item><nid>").append(story[NID]).append("</nid><title>").append(escape(story[TITLE]))
                .append("</title><type>").append(type).append("</type><path>").append(SITE).append(story[CITY])
                .append('/').append(story[SECTION]).append('/').append(story[NID]).append("</path><created>")
                .append(story[CREATED]).append("</created><changed>").append(story[CREATED]).append("</changed><")
                .append(type).append("_sub_head>").append(escape(story[SUBHEAD])).append("</").append(type)
                .append("_sub_head><body>").append(escape(story[BODY])).append("</body><authors_reference><item><title>")
                .append(escape(story[AUTHOR])).append("</title></item></authors_reference><").append(type)
                .append("_preview_image><item><mobile_140x140>").append(image).append("</mobile_140x140></item></")
                .append(type).append("_preview_image><").append(type).append("_main_image>");
        String attrib = "<attrib>Photo: " + escape(story[AUTHOR]) + "</attrib>";
        if ("gallery".equals(type)) {
            for (String photo : story[PHOTOS].split("\\|")) {
                String[] parts = photo.split(":", 2);
                String url = SITE + "files/" + parts[0] + ".png";
                xml.append("<item><data><description>").append(escape(parts[1])).append("</description>").append(attrib)
                        .append("<mobile_320x240>").append(url).append("</mobile_320x240><mobile_140x140>").append(url)
                        .append("</mobile_140x140></data></item>");
            }
        } else {
            xml.append("<item>").append(attrib).append("<mobile_320x240>").append(image).append("</mobile_320x240></item>");
        }
        xml.append("</").append(type).append("_main_image>");
        Matcher inline = INLINE.matcher(story[BODY]);
        if (inline.find()) {
            xml.append("<inline_image>");
            do {
                String url = SITE + "files/" + inline.group(1) + ".png";
                xml.append("<item><fid>").append(inline.group(1)).append("</fid><filename>").append(inline.group(1))
                        .append(".png</filename><mobile_140x140>").append(url).append("</mobile_140x140><mobile_320x240>")
                        .append(url).append("</mobile_320x240></item>");
            } while (inline.find());
            xml.append("</inline_image>");
        }
        String cityName = story[CITY];
        for (String[] city : cities) {
            if (city[0].equals(story[CITY]) && (city.length < 3 || city[2].length() == 0)) {
                cityName = city[1];
            }
        }
        String sectionName = story[SECTION];
        for (String[] section : sections) {
            if (section[0].equals(story[SECTION])) {
                sectionName = section[1];
            }
        }
        xml.append("<taxonomy><terms><item><city>").append(escape(cityName)).append("</city><section><item>")
                .append(escape(sectionName)).append("</item></section></item></terms></taxonomy></item>");
    }

    /**
     * The ad server's answer for the position in the path: a banner (two sizes, each with its expanded image and
     * click-through) for android_banner, the sponsor image for the splash (android_spon).
     */
    private void ad(HttpExchange exchange, Map<String, String> params) throws IOException {
        String position = params.get("cnngo_pos");
        String xml;
        if ("android_banner".equals(position)) {
            bannerRollups.add(String.valueOf(params.get("cnngo_rollup")));
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<request_response>");
            sb.append("<FlightID id=\"").append(escape(params.get("cnngo_rollup") + "-" + params.get("cnngo_section")))
                    .append("\"/>");
            for (String size : new String[] {"300x50", "320x50"}) {
                sb.append("<ad_image size=\"").append(size).append("\" type=\"image\" width=\"")
                        .append(size.substring(0, 3)).append("\" height=\"50\" path=\"").append(AD_SITE)
                        .append("files/banner.png\" expanded=\"").append(AD_SITE).append("files/expanded.png\" click=\"")
                        .append(SITE).append("mobile\"></ad_image>");
            }
            xml = sb.append("</request_response>\n").toString();
        } else if ("android_spon".equals(position)) {
            xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ad><ad_image type=\"image\" width=\"320\" height=\"100\""
                    + " path=\"" + AD_SITE + "files/splash.png\"></ad_image></ad>\n";
        } else {
            StubServers.send(exchange, 404, "text/plain", "no ad for " + position);
            return;
        }
        StubServers.send(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
