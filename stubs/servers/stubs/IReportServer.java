/*
 * Stand-in for the iReport site (rss.ireport.com and ireport.cnn.com), for the iReport tabs and content screen. It holds
 * the reports of stubs/feeds/ireports.json (id, feeds, title, description, author, date, image name, video URL).
 * - rss.ireport.com/feeds/<feed>: the RSS 2.0 feed of the reports in that feed, with the ireport: elements that
 *   CnnIReportFeedParser reads (ireport:document id, dc:date, enclosure thumbnail <image>_th.jpg, whose hero is
 *   <image>_p3.jpg); a feed with no report is unknown (404).
 * - ireport.cnn.com/.element/media/<id>/0.xml: the playlist item of a report, as CnnIReportPlaylistItemParser reads it:
 *   a video (the web2 file and its large image) when the report has a video, else an image (low and high files).
 * The images are on images.example (ImageServer).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IReportServer implements HttpHandler {
    private static final String IMAGES = "http://images.example/media/ireport/";
    private static final Pattern PLAYLIST = Pattern.compile("/\\.element/media/([^/]+)/0\\.xml");

    private final JSONArray reports;

    private IReportServer(JSONArray reports) {
        this.reports = reports;
    }

    public static void start() throws IOException {
        try {
            String held = new String(Files.readAllBytes(Paths.get("stubs/feeds", "ireports.json")), "UTF-8");
            StubServers.register(new IReportServer(new JSONArray(held)), "rss.ireport.com", "ireport.cnn.com");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher playlist = PLAYLIST.matcher(path);
        String xml = null;
        try {
            if (path.startsWith("/feeds/")) {
                xml = feed(path.substring("/feeds/".length()));
            } else if (playlist.matches()) {
                xml = playlistItem(playlist.group(1));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (xml == null) {
            StubServers.send(exchange, 404, "text/plain", "not found: " + path);
        } else {
            StubServers.send(exchange, 200, "text/xml; charset=utf-8", xml);
        }
    }

    private String feed(String name) throws JSONException {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            if (inFeed(report, name)) {
                String id = report.getString("id");
                items.append("<item><title>").append(escape(report.getString("title"))).append("</title>")
                    .append("<link>http://ireport.cnn.com/docs/DOC-").append(id).append("</link>")
                    .append("<description>").append(escape(report.getString("description"))).append("</description>")
                    .append("<author>").append(escape(report.getString("author"))).append("</author>")
                    .append("<dc:date>").append(report.getString("date")).append("</dc:date>")
                    .append("<enclosure url=\"").append(IMAGES).append(report.getString("image"))
                    .append("_th.jpg\" type=\"image/jpeg\"/>")
                    .append("<ireport:document id=\"").append(id).append("\"/>")
                    .append("<ireport:assetUrl target=\"web\">http://ireport.cnn.com/docs/DOC-").append(id)
                    .append("</ireport:assetUrl></item>");
            }
        }
        if (items.length() == 0) {
            return null;
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:ireport=\"http://ireport.com/home/rss\">"
            + "<channel><title>iReport: " + escape(name) + "</title><link>http://ireport.cnn.com/</link>"
            + "<description>iReport " + escape(name) + "</description>" + items + "</channel></rss>\n";
    }

    private String playlistItem(String id) throws JSONException {
        for (int i = 0; i < reports.length(); i++) {
            JSONObject report = reports.getJSONObject(i);
            if (report.getString("id").equals(id)) {
                String image = IMAGES + report.getString("image") + "_p3.jpg";
                String media = report.has("video")
                    ? "<contentType>video</contentType><file type=\"web2\">" + escape(report.getString("video"))
                        + "</file><image name=\"lg\">" + image + "</image>"
                    : "<contentType>image</contentType><file bitrate=\"low\" type=\"web\">" + image
                        + "</file><file bitrate=\"high\" type=\"web\">" + image + "</file>";
                return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist><video id=\"" + id + "\">"
                    + "<title>" + escape(report.getString("title")) + "</title>" + media + "</video></playlist>\n";
            }
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static boolean inFeed(JSONObject held, String feed) throws JSONException {
        JSONArray feeds = held.getJSONArray("feeds");
        for (int i = 0; i < feeds.length(); i++) {
            if (feeds.getString(i).equals(feed)) {
                return true;
            }
        }
        return false;
    }
}
