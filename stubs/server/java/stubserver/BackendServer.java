/*
 * Stands in for the app's backend servers (the http://<host>.example:82/ JSON services, the image
 * host and the 360 panorama host), which can't be had. It is a small HTTP server on 127.0.0.1
 * that the JVM's standard proxy setting routes every plain http request to, so no URL in the app
 * changes. It answers by path whatever the host: the JSON services are filtered and paged from
 * /stubserver/data.json on the class path, users are kept in memory, and any other path is a file
 * under /stubserver/files. For tests and runs only.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class BackendServer {

    private static final String ROOT = "/stubserver";

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONObject data;
    /** username → the user's settings, as getUser answers them. */
    private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();

    private BackendServer() throws IOException, JSONException {
        data = new JSONObject(new String(readResource(ROOT + "/data.json"), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on an ephemeral loopback port and points the JVM's http proxy at it. */
    public static BackendServer start() {
        try {
            BackendServer s = new BackendServer();
            s.server.start();
            // These are JVM-wide settings, so every plain http connection in the process goes here
            // from now on; https is not routed, as only the http.* keys are set.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(s.port()));
            // An empty list replaces the JDK default, which sends loopback addresses direct, so
            // even requests to localhost reach this server.
            System.setProperty("http.nonProxyHosts", "");
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stub backend failed to start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops the server and clears the proxy properties. */
    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Object answer;
            switch (path == null ? "" : path) {
                case "/getUser": answer = getUser(q); break;
                case "/updateUser": answer = updateUser(q); break;
                case "/getCitySetting": answer = getCitySetting(q); break;
                case "/getAdBar": answer = getAdBar(q); break;
                case "/getCommunityList": answer = getCommunityList(q); break;
                case "/getRecommended": answer = cityNews(q, "recommends"); break;
                case "/getHeadline": answer = cityNews(q, "headline"); break;
                case "/getHotspot":
                    // With a xiaoquID the hotspot list is that community's news; otherwise it is
                    // the city's, picked by cityID.
                    answer = q.containsKey("xiaoquID") ? communityNews(q) : cityNews(q, "hotspot");
                    break;
                case "/getDetails": answer = getDetails(q); break;
                case "/getStyle": answer = communityRows(q, "style", "styles"); break;
                case "/getBook": answer = communityRows(q, "book", "book"); break;
                default:
                    serveFile(ex, path);
                    return;
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            String type = answer instanceof JSONObject ? "application/json" : "text/plain";
            send(ex, 200, type + "; charset=utf-8", body);
        } catch (NumberFormatException | JSONException e) {
            send(ex, 400, "text/plain; charset=utf-8", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- users

    private JSONObject getUser(Map<String, String> q) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONObject user = users.get(q.getOrDefault("username", ""));
        if (user != null) {
            rows.put(user);
        }
        return new JSONObject().put("user", rows);
    }

    private String updateUser(Map<String, String> q) throws JSONException {
        String username = q.get("username");
        if (username == null || username.isEmpty()) {
            return "false";
        }
        JSONObject user = new JSONObject();
        user.put("username", username);
        user.put("name", q.getOrDefault("name", ""));
        user.put("cityid", intParam(q, "cityid", 0));
        user.put("room", intParam(q, "room", 0));
        // maxprice may carry decimals: "1500.9" is stored as 1500; a non-numeric value fails with
        // a 400.
        user.put("tprice", (int) Double.parseDouble(q.getOrDefault("maxprice", "0")));
        users.put(username, user);
        return "true";
    }

    // ---------------------------------------------------------------- fields and ads

    private JSONObject getCitySetting(Map<String, String> q) throws JSONException {
        int parent = intParam(q, "ID", 4);
        List<JSONObject> rows = select("fields", f -> f.optInt("parent") == parent);
        JSONArray out = new JSONArray();
        for (JSONObject f : rows) {
            out.put(new JSONObject().put("title", f.getString("title")).put("fieldid", f.getInt("fieldid")));
        }
        return new JSONObject().put("citySetting", out);
    }

    private JSONObject getAdBar(Map<String, String> q) throws JSONException {
        int city = intParam(q, "ID", 0);
        JSONArray out = new JSONArray();
        for (JSONObject a : select("ads", a -> a.optInt("cityid") == city)) {
            out.put(pick(a, "imagesrc", "imageurl", "title"));
        }
        return new JSONObject().put("adBar", out);
    }

    // ---------------------------------------------------------------- communities

    private JSONObject getCommunityList(Map<String, String> q) throws JSONException {
        final int city = intParam(q, "cityID", 0);
        final int status = intParam(q, "type", 0);
        final int district = intParam(q, "countryID", 0);
        final int town = intParam(q, "fieldID", 0);
        final int room = intParam(q, "roomNum", 0);
        // min and max are null only when the parameter is absent, so unlike the other filters,
        // where 0 means no filter, minPrice=0 or maxPrice=0 does filter.
        final Integer min = q.containsKey("minPrice") ? Integer.valueOf(intParam(q, "minPrice", 0)) : null;
        final Integer max = q.containsKey("maxPrice") ? Integer.valueOf(intParam(q, "maxPrice", 0)) : null;
        final String keyword = q.getOrDefault("keyword", "").trim();
        List<JSONObject> found = select("communities", c -> {
            int price = c.optInt("salepricenum");
            return (city == 0 || c.optInt("cityid") == city)
                    && (status == 0 || c.optInt("salestatus") == status)
                    && (district == 0 || c.optInt("districtid") == district)
                    && (town == 0 || c.optInt("townid") == town)
                    && (room == 0 || contains(c.optJSONArray("rooms"), room))
                    && (min == null || price >= min)
                    && (max == null || price <= max)
                    && (keyword.isEmpty() || c.optString("subject").contains(keyword));
        });
        JSONArray out = new JSONArray();
        for (JSONObject c : page(found, q, 10)) {
            out.put(pick(c, "filepath", "subject", "intro", "salepricenum", "360num", "xiaoquid",
                    "salestatus", "lat", "lng"));
        }
        return new JSONObject().put("communityList", out);
    }

    private JSONObject getDetails(Map<String, String> q) throws JSONException {
        JSONObject c = community(intParam(q, "ID", 0));
        if (c == null) {
            return new JSONObject(); // no "details": the app's parse fails, as for a missing community
        }
        JSONObject d = pick(c, "typename", "kaipandate", "viewnum", "salepricenum", "360num", "telephone",
                "other", "parking", "message", "subject", "dateline", "green", "customers", "shopping",
                "food", "bus", "school", "company", "address", "bank", "metro", "hospital", "developer",
                "companyfee", "capacity", "area", "lat", "lng", "tagid", "filepath");
        d.put("title", c.getString("subject"));

        JSONArray see360 = new JSONArray();
        JSONArray packages = data.getJSONArray("packages");
        // Each community gets 360num entries cycled from the shared packages: 360num 3 with 2
        // packages uses packages 0, 1, 0; no packages gives an empty list.
        for (int i = 0; i < c.optInt("360num") && packages.length() > 0; i++) {
            JSONObject p = packages.getJSONObject(i % packages.length());
            see360.put(new JSONObject()
                    .put("pic", p.getString("pic"))
                    .put("xiaoquname", c.getString("subject") + " " + p.getString("name"))
                    .put("discription", p.getString("discription"))
                    .put("xmlpath", p.getString("xmlpath")));
        }
        JSONArray pics = new JSONArray();
        JSONArray urls = c.optJSONArray("pics");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            pics.put(new JSONObject().put("filepath", urls.getString(i)));
        }
        return new JSONObject().put("details", new JSONArray().put(d)).put("360List", see360).put("picList", pics);
    }

    /** getStyle / getBook: the community's own rows, as stored under dataKey. */
    private JSONObject communityRows(Map<String, String> q, String key, String dataKey) throws JSONException {
        JSONObject c = community(intParam(q, "ID", 0));
        JSONArray rows = c == null ? null : c.optJSONArray(dataKey);
        return new JSONObject().put(key, rows == null ? new JSONArray() : rows);
    }

    // ---------------------------------------------------------------- news

    private JSONObject cityNews(Map<String, String> q, String kind) throws JSONException {
        int city = intParam(q, "cityID", 0);
        return news(q, kind, select("news", n -> n.has("cityid") && n.optInt("cityid") == city
                && kind.equals(n.optString("kind"))));
    }

    private JSONObject communityNews(Map<String, String> q) throws JSONException {
        int id = intParam(q, "xiaoquID", 0);
        return news(q, "hotspot", select("news", n -> n.has("xiaoquid") && n.optInt("xiaoquid") == id));
    }

    private JSONObject news(Map<String, String> q, String key, List<JSONObject> rows) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject n : page(rows, q, 20)) {
            out.put(pick(n, "pic", "subject", "dateline", "url"));
        }
        return new JSONObject().put(key, out);
    }

    // ---------------------------------------------------------------- files

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String type = contentType(path);
        byte[] body = null;
        // Paths with "..", ending in "/" or with an extension contentType doesn't know all answer
        // 404.
        if (path != null && type != null && !path.contains("..")) {
            URL url = BackendServer.class.getResource(ROOT + "/files" + path);
            if (url != null && isFile(url)) {
                body = readResource(ROOT + "/files" + path);
            }
        }
        if (body == null) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (body.length > 8 && body[0] == (byte) 0x89 && body[1] == 'P' && body[2] == 'N' && body[3] == 'G') {
            type = "image/png"; // the shipped pictures are PNG bytes, whatever their name says
        }
        send(ex, 200, type, body);
    }

    private static boolean isFile(URL url) {
        if (!"file".equals(url.getProtocol())) {
            return true; // a jar entry: the name has an extension, so it is not a folder
        }
        try {
            return new File(url.toURI()).isFile();
        } catch (Exception e) {
            return false;
        }
    }

    private static String contentType(String path) {
        if (path == null || path.endsWith("/")) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "xml": return "text/xml; charset=utf-8";
            case "html": case "htm": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            default: return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject community(int id) throws JSONException {
        List<JSONObject> found = select("communities", c -> c.optInt("xiaoquid") == id);
        return found.isEmpty() ? null : found.get(0);
    }

    private List<JSONObject> select(String table, Predicate<JSONObject> keep) throws JSONException {
        JSONArray all = data.getJSONArray(table);
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (keep.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    /** The 1-based page "page" of "count" rows; past the end (or page < 1) an empty list. */
    private static List<JSONObject> page(List<JSONObject> rows, Map<String, String> q, int defaultCount) {
        int page = intParam(q, "page", 1);
        int count = intParam(q, "count", defaultCount);
        if (page < 1 || count < 1) {
            return new ArrayList<JSONObject>();
        }
        // page 3 with count 10 gives rows 20..29; long keeps a huge page times count from
        // overflowing int.
        long from = (long) (page - 1) * count;
        if (from >= rows.size()) {
            return new ArrayList<JSONObject>();
        }
        return rows.subList((int) from, (int) Math.min(rows.size(), from + count));
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String k : keys) {
            // get throws JSONException for a key the row lacks, so one incomplete row in data.json
            // turns the whole answer into a 400.
            out.put(k, from.get(k));
        }
        return out;
    }

    private static boolean contains(JSONArray values, int wanted) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optInt(i) == wanted) {
                return true;
            }
        }
        return false;
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        String v = q.get(name);
        return v == null || v.trim().isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            // A key given twice keeps its last value; a part without "=" maps to an empty value.
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing class path resource " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        // -1 tells HttpServer there is no body, so HEAD and empty answers send no content.
        ex.sendResponseHeaders(code, head ? -1 : (body.length == 0 ? -1 : body.length));
        if (!head && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
