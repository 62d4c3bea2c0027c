/*
 * Stand-in for the iReport site (rss.ireport.com and ireport.cnn.com), for the iReport tabs, content screen and upload.
 * It holds the reports of stubs/feeds/ireports.json (id, feeds, title, description, author, date, image name, video
 * URL).
 * - rss.ireport.com/feeds/<feed>: the RSS 2.0 feed of the reports in that feed, with the ireport: elements that
 *   CnnIReportFeedParser reads (ireport:document id, dc:date, enclosure thumbnail <image>_th.jpg, whose hero is
 *   <image>_p3.jpg); a feed with no report is unknown (404).
 * - ireport.cnn.com/.element/media/<id>/0.xml: the playlist item of a report, as CnnIReportPlaylistItemParser reads it:
 *   a video (the web2 file and its large image) when the report has a video, else an image (low and high files).
 * - ireport.cnn.com/services/upload/...: the upload service of CnnIReportHttpUploadSession, a small working
 *   replacement. start (GET, with the session's displayname, CNNid and authid cookies) opens a report and answers
 *   its story token and a first upload token (<story-token name= name-field= value=/><upload-token id= site= url=/>)
 *   with the cookie irupload naming the report; next (GET, with that cookie) answers a further upload token of the
 *   same report. The upload token's url takes the multipart upload (fields id, form_cookie equal to it, site, title,
 *   description, file part "file"), which is kept with the report and answered with <status> and <timestamp>.
 *   finish (POST form) files the report with the assetId of one of its tokens, once the terms are agreed to, the story
 *   token comes back (name-field=name, name=value), subject and body are given and a file was uploaded; it answers
 *   <story id="..."/> (with claimNumber when one is sent), or an <error message="..."/> with status 400.
 * The images are on images.example (ImageServer).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IReportServer implements HttpHandler {
    private static final String IMAGES = "http://images.example/media/ireport/";
    private static final Pattern PLAYLIST = Pattern.compile("/\\.element/media/([^/]+)/0\\.xml");
    private static final String UPLOAD_URL = "http://ireport.cnn.com/services/upload/file";

    private static IReportServer instance;

    /** The reports it holds; a test may take some away or put them back. */
    public final JSONArray reports;

    /** The reports filed through the upload service, in order. */
    public final List<Upload> filed = new CopyOnWriteArrayList<Upload>();
    /** Reports being uploaded, by their irupload cookie and by the ids of their upload tokens. */
    private final Map<String, Upload> uploads = new ConcurrentHashMap<String, Upload>();
    private final Map<String, Upload> tokens = new ConcurrentHashMap<String, Upload>();
    private final AtomicInteger lastId = new AtomicInteger(700000);

    private IReportServer(JSONArray reports) {
        this.reports = reports;
    }

    public static synchronized IReportServer start() throws IOException {
        if (instance == null) {
            try {
                String held = new String(Files.readAllBytes(Paths.get("stubs/feeds", "ireports.json")), "UTF-8");
                instance = new IReportServer(new JSONArray(held));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            StubServers.register(instance, "rss.ireport.com", "ireport.cnn.com");
        }
        return instance;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/services/upload/")) {
            upload(exchange, path.substring("/services/upload/".length()));
            return;
        }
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
            if (StoryFeedServer.inFeed(report, name)) {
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

    /** The upload service: start, next, the upload URL (file) and finish. */
    private void upload(HttpExchange exchange, String call) throws IOException {
        Map<String, String> cookies = StubServers.cookies(exchange);
        boolean post = "POST".equals(exchange.getRequestMethod());
        Upload report;
        if (call.equals("start") && cookies.containsKey("displayname") && cookies.containsKey("CNNid")
                && cookies.containsKey("authid")) {
            report = new Upload(URLDecoder.decode(cookies.get("displayname"), "UTF-8"), cookies.get("CNNid"));
            String session = UUID.randomUUID().toString();
            uploads.put(session, report);
            exchange.getResponseHeaders().add("Set-Cookie", "irupload=" + session + "; Path=/");
        } else if (call.equals("next") && uploads.containsKey(String.valueOf(cookies.get("irupload")))) {
            report = uploads.get(cookies.get("irupload"));
        } else if (call.equals("file") && post) {
            String error = file(exchange);
            StubServers.send(exchange, error == null ? 200 : 400, "text/xml; charset=utf-8", "<upload>"
                + (error == null ? "<status>success</status>" : "<status>error</status><message>" + escape(error)
                + "</message>") + "<timestamp>" + System.currentTimeMillis() + "</timestamp></upload>");
            return;
        } else if (call.equals("finish") && post) {
            String sent = new String(StubServers.body(exchange), StandardCharsets.UTF_8);
            Map<String, String> form = StubServers.query(sent);
            String error = finish(tokens.get(String.valueOf(form.get("assetId"))), form);
            String claim = form.get("ext.claimNumber");
            StubServers.send(exchange, error == null ? 200 : 400, "text/xml; charset=utf-8", error == null
                ? "<?xml version=\"1.0\"?>\n<story id=\"" + tokens.get(form.get("assetId")).storyId + "\""
                    + (claim == null ? "" : " claimNumber=\"" + escape(claim) + "\"") + "/>\n"
                : "<error message=\"" + escape(error) + "\"/>");
            return;
        } else {
            StubServers.send(exchange, 400, "text/xml; charset=utf-8", "<error message=\"cannot " + call + "\"/>");
            return;
        }
        String id = Integer.toString(lastId.incrementAndGet());
        tokens.put(id, report);
        StubServers.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\"?>\n<upload>"
            + "<story-token name=\"" + report.tokenName + "\" name-field=\"storyToken\" value=\"" + report.tokenValue
            + "\"/><upload-token id=\"" + id + "\" site=\"ireport\" url=\"" + UPLOAD_URL + "\"/></upload>\n");
    }

    /** Keeps the file of a multipart upload with the report of its upload token; answers the error, if any. */
    private String file(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(
            String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            return "not a multipart upload";
        }
        // One char a byte, so that the file's bytes come back unchanged.
        String body = "\r\n" + new String(StubServers.body(exchange), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<String, String>();
        byte[] content = null;
        for (String part : body.split(Pattern.quote("\r\n--" + boundary.group(1)))) {
            int data = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
            if (data < 0 || !name.find() || name.start() > data) {
                continue;
            }
            String headers = part.substring(0, data);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
            String value = part.substring(data + 4);
            if (fileName.find()) {
                content = value.getBytes(StandardCharsets.ISO_8859_1);
                fields.put("fileName", fileName.group(1));
                fields.put("contentType", type.find() ? type.group(1) : "application/octet-stream");
            } else {
                byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
                fields.put(name.group(1), new String(text, StandardCharsets.UTF_8));
            }
        }
        Upload report = tokens.get(String.valueOf(fields.get("id")));
        if (report == null || report.storyId != null || !fields.get("id").equals(fields.get("form_cookie"))) {
            return "unknown upload token";
        }
        if (content == null || content.length == 0) {
            return "no file";
        }
        report.files.add(fields);
        report.contents.add(content);
        return null;
    }

    /** Files the report of the finish call; answers the error, if any. */
    private synchronized String finish(Upload report, Map<String, String> form) {
        if (report == null || report.storyId != null) {
            return "unknown asset";
        } else if (!"true".equals(form.get("agreedTermsOfUse"))) {
            return "the terms of use must be agreed to";
        } else if (!report.tokenName.equals(form.get("storyToken"))
                || !report.tokenValue.equals(form.get(report.tokenName))) {
            return "the story token does not match";
        } else if (isBlank(form.get("subject")) || isBlank(form.get("body"))) {
            return "a subject and a body are required";
        } else if (report.files.isEmpty()) {
            return "no file was uploaded";
        }
        report.form = form;
        report.storyId = Integer.toString(lastId.incrementAndGet());
        filed.add(report);
        return null;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * A report sent through the upload service: who sent it (its displayname and CNNid cookies), its story token,
     * each uploaded file's fields (title, description, site, id, fileName, contentType...) and bytes, and once filed,
     * the form of the finish call and the story id.
     */
    public static final class Upload {
        public final String author;
        public final String memberId;
        final String tokenName = "st" + UUID.randomUUID().toString().substring(0, 8);
        final String tokenValue = UUID.randomUUID().toString();
        public final List<Map<String, String>> files = new CopyOnWriteArrayList<Map<String, String>>();
        public final List<byte[]> contents = new CopyOnWriteArrayList<byte[]>();
        public volatile Map<String, String> form;
        public volatile String storyId;

        Upload(String author, String memberId) {
            this.author = author;
            this.memberId = memberId;
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
