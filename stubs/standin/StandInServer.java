// Stand-in for the app's backend (RestApi's two roots, R.string.marvel_live_server and
// R.string.easel_live_server), for the stock image services the canvas's pickers call (Unsplash,
// IconFinder and randomuser, see StockImages) and for gravatar's avatars. None of them can be had
// here, so this one program answers the same calls on a loopback port, written from the client's
// code (RestApi, ApiRequest, JsonFilters, ErrorSignIn, the entities, the sync calls, the stock
// providers) and keeping everything in memory: accounts and tokens, projects (see Projects),
// uploaded images, canvas documents, explore lists and comments.
//
// Roots: backend and canvas service = getBaseUrl(); Unsplash = base + "/unsplash", IconFinder =
// base + "/iconfinder/v2", randomuser = base + "/randomuser", gravatar = base + "/avatar".
// Run: java -cp <classes and Gson> standin.StandInServer <port>   (port 0 = any free port)
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers HTTP on a loopback port, keeping accounts, tokens, projects, images, canvas documents
 * and comments only in in-memory maps, so a restart loses them all. handle parses the query and
 * body, and turns any Halt or caught exception into a JSON error reply. dispatch resolves the
 * Authorization token, then answers /media/ files, GET stock answers and upload-from-url without
 * the lock. Every other route runs in api while holding this object's monitor, which is what
 * guards the plain HashMaps. Routes are tried in order by method and path regex, with a trailing
 * slash optional.
 */
public class StandInServer {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final int EXPLORE_PAGE_SIZE = 10;

    private static class Account {
        String id;
        String email;
        String password;
        String name;
        String username;
        int syncs;
        String resetCode;
    }

    private static class Comment {
        String uuid;
        Date created;
        String message;
        Account author;
    }

    private static class Image {
        final byte[] data;
        final String type;

        Image(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private static class Request {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        HttpExchange exchange;
        byte[] body;
        Account account;

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown to answer at once, e.g. with a 401 or 404. */
    private static class Halt extends RuntimeException {
        final Reply reply;

        Halt(Reply reply) {
            super(null, null, false, false);
            this.reply = reply;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final String baseUrl;
    private final StockImages stock;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Projects projects = new Projects(this);
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, List<Comment>> comments = new HashMap<>();
    private final Map<String, String> canvases = new HashMap<>();
    private final Map<String, String> canvasTokens = new HashMap<>();
    private final Map<String, Image> images = new ConcurrentHashMap<>();
    private long lastId;

    /** Starts listening on the loopback address; port 0 takes any free port. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    private StandInServer(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        String host = loopback.getHostAddress();
        baseUrl = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
        stock = new StockImages(baseUrl);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** For example http://127.0.0.1:8090, with no slash at the end. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Stand-in server listening at " + server.getBaseUrl());
    }

    synchronized long nextId() {
        return ++lastId;
    }

    // ---- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request r = new Request();
            r.exchange = exchange;
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    r.query.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                r.body = in.readAllBytes();
            }
            reply = dispatch(r);
        } catch (Halt h) {
            reply = h.reply;
        } catch (JsonParseException | IllegalStateException | IllegalArgumentException | NullPointerException
                | ClassCastException | UnsupportedOperationException e) {
            reply = error(400, "Malformed request: " + e);
        } catch (Exception e) {
            e.printStackTrace();
            reply = error(500, e.toString());
        }
        if (reply.type != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
        }
        boolean noBody = reply.body == null || reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        // -1 sends "Content-length: 0", which the client reads as an empty (null) result.
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            exchange.getResponseBody().write(reply.body);
        }
        exchange.close();
    }

    private Reply dispatch(Request r) throws IOException {
        // "Token null" is what a signed-out client sends: anonymous, like no header at all.
        String auth = r.header("Authorization");
        if (auth != null && !auth.equals("Token null")) {
            synchronized (this) {
                r.account = tokens.get(auth.startsWith("Token ") ? auth.substring(6) : auth);
            }
            if (r.account == null) {
                return error(403, "Invalid token.");
            }
        }
        if (r.path.startsWith("/media/")) {
            return media(r);
        }
        if (r.method.equals("GET")) {
            if (r.path.startsWith("/avatar/") && !hasAvatar(r.path)) return error(404, "Not found.");
            Object answer = stock.answer(r.path, r.query);
            if (answer instanceof byte[]) return new Reply(200, "image/png", (byte[]) answer);
            if (answer != null) return json(200, (JsonElement) answer);
        }
        if (r.method.equals("POST") && route(r).equals("/api/content/canvas/upload-from-url")) {
            // Fetched before taking the lock, as the address may be this server's own.
            return uploadFromUrl(r);
        }
        synchronized (this) {
            return api(r);
        }
    }

    private Reply api(Request r) throws IOException {
        String[] g;
        if ((g = match(r, "POST", "/api/loginApp")) != null) return login(r);
        if ((g = match(r, "POST", "/api/account/appCreate")) != null) return signUp(r);
        if ((g = match(r, "POST", "/api/account/password/forgot")) != null) return forgotPassword(r);
        if ((g = match(r, "GET", "/api/user")) != null) return json(200, user(need(r), true));
        if ((g = match(r, "GET", "/api/prototype/([^/]+)")) != null) {
            Projects.Proj p = projects.byHash(g[0]);
            if (p == null) throw halt(404, "Not found.");
            return json(200, projects.render(p));
        }
        if ((g = match(r, "GET", "/api/project/all")) != null) {
            Account a = need(r);
            JsonArray list = new JsonArray();
            for (Projects.Proj p : projects.all()) {
                if (p.owner.equals(a.id)) list.add(projects.render(p));
            }
            return json(200, list);
        }
        if ((g = match(r, "GET", "/api/project/(\\d+)")) != null) return json(200, projects.render(own(r, g[0])));
        if ((g = match(r, "POST", "/api/project/offline")) != null) {
            Account a = need(r);
            a.syncs++;
            return json(200, projects.merge(a.id, body(r).getAsJsonArray()));
        }
        if ((g = match(r, "POST", "/api/content/create/meta/(\\d+)")) != null) return contentMeta(r, own(r, g[0]));
        if ((g = match(r, "GET", "/api/content/(\\d+)/(\\d+)")) != null) {
            Projects.Proj p = own(r, g[1]);
            JsonObject c = projects.contentById(p, Long.parseLong(g[0]));
            if (c == null) throw halt(404, "Not found.");
            return json(200, projects.renderContent(p, c));
        }
        if ((g = match(r, "POST", "/api/content/upload/desktop/icon/(\\d+)")) != null) return upload(r, own(r, g[0]), true);
        if ((g = match(r, "POST", "/api/content/upload/desktop/(\\d+)")) != null) return upload(r, own(r, g[0]), false);
        if ((g = match(r, "POST", "/api/content/canvas/upload/([^/]+)")) != null) {
            need(r);
            byte[] file = multipart(r).get("file");
            if (file == null) throw fieldError("file", "No file was submitted.");
            return canvasImageStored(g[0], file);
        }
        if ((g = match(r, "POST", "/api/canvas/set-canvas-id")) != null) return setCanvasId(r);
        if ((g = match(r, "POST", "/api/token/canvas/(\\d+)/([^/]+)")) != null) {
            Projects.Proj p = own(r, g[0]);
            boolean found = false;
            for (JsonObject c : p.contents.values()) found |= g[1].equals(str(c, "es_canvas_id"));
            if (!found) throw halt(404, "Not found.");
            String token = newKey();
            canvasTokens.put(token, g[1]);
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            return json(200, o);
        }
        if ((g = match(r, "POST", "/api/hotspot/(?:duplicate/)?(\\d+)")) != null) return postHotspot(r, own(r, g[0]));
        if ((g = match(r, "DELETE", "/api/hotspot/(?:duplicate/)?(\\d+)/(\\d+)")) != null) {
            Projects.Proj p = own(r, g[0]);
            // Deleting a hotspot that is already gone succeeds too.
            if (projects.removeHotspotById(p, Long.parseLong(g[1]))) projects.touch(p);
            return new Reply(200, null, null);
        }
        if ((g = match(r, "GET", "/api/explore/([^/]+)")) != null) return explore(r, g[0]);
        if ((g = match(r, "GET", "/api/comment/([^/]+)")) != null) {
            Projects.Proj p = visible(r, g[0]);
            JsonArray list = new JsonArray();
            for (Comment c : commentsOf(p)) list.add(comment(c, p));
            return json(200, list);
        }
        if ((g = match(r, "POST", "/api/comment")) != null) return postComment(r);
        if ((g = match(r, "POST", "/v1/canvas")) != null) {
            JsonObject doc = body(r).getAsJsonObject();
            String id = doc.getAsJsonObject("canvas").get("id").getAsString();
            canvasAuth(r, id);
            if (canvases.containsKey(id)) throw halt(409, "Canvas exists; use PUT.");
            canvases.put(id, gson.toJson(doc));
            return new Reply(201, null, null);
        }
        if ((g = match(r, null, "/v1/canvas/([^/]+)")) != null) return canvas(r, g[0]);
        throw halt(404, "Not found.");
    }

    // ---- accounts

    private Reply login(Request r) {
        JsonObject b = body(r).getAsJsonObject();
        String email = str(b, "email");
        String password = str(b, "password");
        Map<String, String> errors = new LinkedHashMap<>();
        if (blank(email)) errors.put("email", "This field may not be blank.");
        if (blank(password)) errors.put("password", "This field may not be blank.");
        Account a = blank(email) ? null : accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (errors.isEmpty() && a == null) errors.put("email", "No account uses this email address.");
        if (errors.isEmpty() && !a.password.equals(password)) errors.put("password", "Wrong password.");
        if (!errors.isEmpty()) return fieldErrors(errors);
        JsonObject o = new JsonObject();
        o.addProperty("token", newToken(a));
        return json(200, o);
    }

    private Reply signUp(Request r) {
        JsonObject b = body(r).getAsJsonObject();
        String email = str(b, "email");
        String password = str(b, "password");
        String name = str(b, "name");
        Map<String, String> errors = new LinkedHashMap<>();
        if (blank(email)) {
            errors.put("email", "This field may not be blank.");
        } else if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            errors.put("email", "Enter a valid email address.");
        } else if (accounts.containsKey(email.trim().toLowerCase(Locale.ROOT))) {
            errors.put("email", "An account with this email address already exists.");
        }
        if (password == null || password.length() < 6) {
            errors.put("password", "Ensure this field has at least 6 characters.");
        }
        if (blank(name)) errors.put("name", "This field may not be blank.");
        if (!errors.isEmpty()) return fieldErrors(errors);

        Account a = new Account();
        a.id = String.valueOf(nextId());
        a.email = email.trim().toLowerCase(Locale.ROOT);
        a.password = password;
        a.name = name.trim();
        String username = a.email.substring(0, a.email.indexOf('@'));
        a.username = username;
        for (int i = 2; usernameTaken(a.username); i++) a.username = username + i;
        accounts.put(a.email, a);
        JsonObject o = new JsonObject();
        o.addProperty("token", newToken(a));
        o.add("user", user(a, true));
        return json(201, o);
    }

    private boolean usernameTaken(String username) {
        for (Account a : accounts.values()) {
            if (a.username.equals(username)) return true;
        }
        return false;
    }

    /** Records a reset code for the account; there is no mail to send it with. */
    private Reply forgotPassword(Request r) {
        String email = str(body(r).getAsJsonObject(), "email");
        if (blank(email)) throw fieldError("email", "This field may not be blank.");
        Account a = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (a == null) throw fieldError("email", "No account uses this email address.");
        a.resetCode = newKey();
        return new Reply(200, null, null);
    }

    private String newToken(Account a) {
        String token = newKey();
        tokens.put(token, a);
        return token;
    }

    /** Avatars stand for gravatar's (d=404): an email with no account here has none. */
    private synchronized boolean hasAvatar(String path) {
        for (Account a : accounts.values()) {
            if (path.startsWith("/avatar/" + md5(a.email))) return true;
        }
        return false;
    }

    private Account accountById(String id) {
        for (Account a : accounts.values()) {
            if (a.id.equals(id)) return a;
        }
        return null;
    }

    /** The user as the client reads it; others see only the public part. */
    private JsonObject user(Account a, boolean full) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("username", a.username);
        int space = a.name.indexOf(' ');
        u.addProperty("first_name", space < 0 ? a.name : a.name.substring(0, space));
        u.addProperty("last_name", space < 0 ? "" : a.name.substring(space + 1));
        String hash = md5(a.email);
        String avatar = baseUrl + "/avatar/" + hash + ".png?s=200";
        u.addProperty("avatar_image", avatar);
        JsonObject gravatar = new JsonObject();
        gravatar.addProperty("hash", hash);
        gravatar.addProperty("url", avatar);
        u.add("gravatar_data", gravatar);
        if (full) {
            u.addProperty("email", a.email);
            u.addProperty("state", 1);
            u.addProperty("total_number_of_syncs", a.syncs);
            u.addProperty("is_syncing", 0);
            u.addProperty("coupons", 0);
            u.addProperty("payment_status", 0);
            u.addProperty("total_time_processed", 0);
            u.addProperty("show_tooltips", 1);
            u.addProperty("dropbox_connected", false);
            u.addProperty("has_password", true);
        }
        return u;
    }

    private Account need(Request r) {
        if (r.account == null) throw halt(401, "Authentication credentials were not provided.");
        return r.account;
    }

    /** A project of the caller's by server id; anyone else's is "not found". */
    private Projects.Proj own(Request r, String id) {
        Account a = need(r);
        Projects.Proj p = projects.byId(Long.parseLong(id));
        if (p == null || !p.owner.equals(a.id)) throw halt(404, "Not found.");
        return p;
    }

    // ---- pages, images, hotspots

    private Reply contentMeta(Request r, Projects.Proj p) {
        JsonObject in = body(r).getAsJsonObject();
        JsonObject c;
        if (bool(in, "is_app_icon")) {
            c = projects.upsertIcon(p, in);
        } else {
            c = projects.upsertContent(p, in);
            if (c != null && in.has("hotspots") && in.get("hotspots").isJsonArray()) {
                projects.upsertHotspots(p, str(c, "uuid"), in.getAsJsonArray("hotspots"));
            }
        }
        projects.touch(p);
        return c == null ? new Reply(200, null, null) : json(200, projects.renderContent(p, c));
    }

    /** Multipart "uuid" (and "seq", which the server's numbering overrides) with the file "file". */
    private Reply upload(Request r, Projects.Proj p, boolean icon) throws IOException {
        Map<String, byte[]> parts = multipart(r);
        byte[] uuid = parts.get("uuid");
        byte[] file = parts.get("file");
        if (uuid == null || file == null) throw fieldError(uuid == null ? "uuid" : "file", "This field is required.");
        String id = new String(uuid, StandardCharsets.UTF_8);
        JsonObject c = icon ? (p.appIcon != null && id.equals(str(p.appIcon, "uuid")) ? p.appIcon : null)
                : p.contents.get(id);
        if (c == null) throw halt(404, "Not found.");

        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(file));
        if (decoded == null) throw fieldError("file", "Upload a valid image.");
        String ext = imageExtension(file);
        byte[] data = ext != null ? file : png(decoded);
        ext = ext != null ? ext : "png";
        String old = str(c, "url");
        if (old != null && old.startsWith(baseUrl + "/media/")) {
            images.remove(old.substring(baseUrl.length(), old.indexOf('?')));
        }
        String path = "/media/" + nextId() + "." + ext;
        images.put(path, new Image(data, "image/" + (ext.equals("jpg") ? "jpeg" : ext)));

        int version = (int) num(c, "version") + 1;
        String url = baseUrl + path + "?v=" + version;
        c.addProperty("version", version);
        c.addProperty("url", url);
        c.addProperty("thumbnail", url + "&width=320");
        c.addProperty("preview_thumbnail", url + "&width=320");
        c.addProperty("preview_thumbnail640", url + "&width=640");
        c.addProperty("width", decoded.getWidth());
        c.addProperty("height", decoded.getHeight());
        c.addProperty("size", data.length);
        c.addProperty("content_type", "image/" + (ext.equals("jpg") ? "jpeg" : ext));
        c.addProperty("status", 5);
        projects.touch(p);
        return json(200, projects.renderContent(p, c));
    }

    /** Images are served at the paths they were stored under; "width" scales one down. */
    private Reply media(Request r) throws IOException {
        Image image = images.get(r.path);
        if (image == null || !r.method.equals("GET") && !r.method.equals("HEAD")) throw halt(404, "Not found.");
        String width = r.query.get("width");
        if (width != null && width.matches("\\d+") && Integer.parseInt(width) > 0) {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(image.data));
            int w = Integer.parseInt(width);
            if (src != null && w < src.getWidth()) {
                int h = Math.max(1, src.getHeight() * w / src.getWidth());
                BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                scaled.createGraphics().drawImage(src.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
                return new Reply(200, "image/png", png(scaled));
            }
        }
        return new Reply(200, image.type, image.data);
    }

    private Reply canvasImageStored(String uuid, byte[] data) throws IOException {
        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data));
        if (decoded == null) throw fieldError("file", "Upload a valid image.");
        String ext = imageExtension(data);
        if (ext == null) {
            data = png(decoded);
            ext = "png";
        }
        String path = "/media/canvas/" + uuid + "." + ext;
        images.put(path, new Image(data, "image/" + (ext.equals("jpg") ? "jpeg" : ext)));
        JsonObject o = new JsonObject();
        o.addProperty("uuid", uuid);
        o.addProperty("url", baseUrl + path + "?v=1");
        return json(200, o);
    }

    /** Body {url, filename}: the server fetches the image itself and keeps it under filename. */
    private Reply uploadFromUrl(Request r) throws IOException {
        need(r);
        JsonObject b = body(r).getAsJsonObject();
        String url = str(b, "url");
        String filename = str(b, "filename");
        if (blank(url) || !url.matches("(?i)https?://.*")) throw fieldError("url", "Enter a valid URL.");
        if (blank(filename)) throw fieldError("filename", "This field may not be blank.");
        byte[] data;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            try (InputStream in = con.getInputStream()) {
                data = in.readAllBytes();
            }
        } catch (IOException e) {
            throw fieldError("url", "The image could not be fetched: " + e.getMessage());
        }
        return canvasImageStored(filename, data);
    }

    private Reply postHotspot(Request r, Projects.Proj p) {
        JsonObject in = body(r).getAsJsonObject();
        // A new hotspot goes under the page named by img_owner_fk; a known one stays where it is.
        JsonObject page = projects.contentById(p, num(in, "img_owner_fk"));
        JsonObject h = projects.upsertHotspot(p, page == null || page == p.appIcon ? null : str(page, "uuid"), in);
        if (h == null) throw fieldError("img_owner_fk", "No such page in this project.");
        projects.touch(p);
        return json(200, projects.renderHotspot(p, h));
    }

    // ---- canvas documents

    /** Body {content_id, project_id}: gives the page a canvas id if it has none yet. */
    private Reply setCanvasId(Request r) {
        JsonObject b = body(r).getAsJsonObject();
        Projects.Proj p = own(r, String.valueOf(num(b, "project_id")));
        JsonObject c = projects.contentById(p, num(b, "content_id"));
        if (c == null || c == p.appIcon) throw halt(404, "Not found.");
        if (str(c, "es_canvas_id") == null) {
            c.addProperty("es_canvas_id", newKey().substring(0, 16));
            projects.touch(p);
        }
        return json(200, projects.renderContent(p, c));
    }

    /** X-Canvas-Auth must be a token given for this very canvas. */
    private void canvasAuth(Request r, String id) {
        String token = r.header("X-Canvas-Auth");
        if (token == null || !id.equals(canvasTokens.get(token))) {
            throw halt(401, "Canvas token missing or not for this canvas.");
        }
    }

    private Reply canvas(Request r, String id) {
        canvasAuth(r, id);
        String doc = canvases.get(id);
        switch (r.method) {
            case "HEAD":
                return new Reply(doc == null ? 404 : 200, null, null);
            case "GET":
                if (doc == null) throw halt(404, "Not found.");
                return new Reply(200, "application/json; charset=utf-8", doc.getBytes(StandardCharsets.UTF_8));
            case "PUT":
                if (doc == null) throw halt(404, "Not found.");
                JsonObject in = body(r).getAsJsonObject();
                if (!id.equals(in.getAsJsonObject("canvas").get("id").getAsString())) {
                    throw halt(400, "canvas.id does not match the address.");
                }
                canvases.put(id, gson.toJson(in));
                return new Reply(200, null, null);
            default:
                throw halt(405, "Method not allowed.");
        }
    }

    // ---- explore and comments

    /**
     * Public projects, paged from 0: "popular" by comments, "recent" by last change, "staff_picks"
     * the ones with most screens.
     */
    private Reply explore(Request r, String list) {
        String kind = list.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "");
        if (!Arrays.asList("popular", "recent", "staffpicks").contains(kind)) throw halt(404, "Not found.");
        List<Projects.Proj> shown = new ArrayList<>();
        for (Projects.Proj p : projects.all()) {
            if (num(p.meta, "isprivate") == 0 && (!kind.equals("staffpicks") || num(p.meta, "num_images") > 0)) {
                shown.add(p);
            }
        }
        Comparator<Projects.Proj> recent = Comparator.comparing((Projects.Proj p) -> str(p.meta, "date_modified"))
                .thenComparingLong(p -> p.id).reversed();
        if (kind.equals("popular")) {
            shown.sort(Comparator.comparingInt((Projects.Proj p) -> -commentsOf(p).size()).thenComparing(recent));
        } else if (kind.equals("staffpicks")) {
            shown.sort(Comparator.comparingLong((Projects.Proj p) -> -num(p.meta, "num_images")).thenComparing(recent));
        } else {
            shown.sort(recent);
        }
        String pageParam = r.query.get("page");
        int page = pageParam == null ? 0 : Integer.parseInt(pageParam);
        if (page < 0) throw halt(404, "Invalid page.");
        JsonArray results = new JsonArray();
        int from = page * EXPLORE_PAGE_SIZE;
        for (int i = from; i < Math.min(shown.size(), from + EXPLORE_PAGE_SIZE); i++) {
            results.add(exploreData(shown.get(i), i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("count", shown.size());
        String here = baseUrl + "/api/explore/" + list + "/?page=";
        if (from + EXPLORE_PAGE_SIZE < shown.size()) o.addProperty("next", here + (page + 1));
        if (page > 0) o.addProperty("previous", here + (page - 1));
        o.add("results", results);
        return json(200, o);
    }

    private JsonObject exploreData(Projects.Proj p, int index) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("uuid", p.uuid);
        o.add("user", user(accountById(p.owner), false));
        o.addProperty("name", str(p.meta, "name"));
        o.addProperty("description", str(p.meta, "description"));
        o.addProperty("initial_image_url", str(p.meta, "project_image"));
        o.addProperty("vanity_id", p.hash);
        o.add("properties", projects.render(p).get("properties"));
        o.addProperty("date_created", str(p.meta, "date_created"));
        o.addProperty("version", num(p.meta, "version"));
        o.addProperty("index", index);
        o.addProperty("like_count", 0);
        o.addProperty("comment_count", commentsOf(p).size());
        return o;
    }

    /** A project anyone may see (public), or the caller's own. */
    private Projects.Proj visible(Request r, String uuid) {
        Projects.Proj p = projects.byUuid(uuid);
        if (p == null || num(p.meta, "isprivate") != 0 && (r.account == null || !r.account.id.equals(p.owner))) {
            throw halt(404, "Not found.");
        }
        return p;
    }

    private List<Comment> commentsOf(Projects.Proj p) {
        return comments.computeIfAbsent(p.uuid, k -> new ArrayList<>());
    }

    /** Body {message, project_uuid}; the signed-in user is the author. */
    private Reply postComment(Request r) {
        Account a = need(r);
        JsonObject b = body(r).getAsJsonObject();
        String message = str(b, "message");
        if (blank(message)) throw fieldError("message", "This field may not be blank.");
        Projects.Proj p = visible(r, str(b, "project_uuid"));
        Comment c = new Comment();
        c.uuid = UUID.randomUUID().toString();
        c.created = new Date();
        c.message = message.trim();
        c.author = a;
        commentsOf(p).add(c);
        return json(201, comment(c, p));
    }

    private JsonObject comment(Comment c, Projects.Proj p) {
        JsonObject o = new JsonObject();
        o.addProperty("uuid", c.uuid);
        o.addProperty("created_at", new SimpleDateFormat(DATE_FORMAT).format(c.created));
        o.addProperty("message", c.message);
        long minutes = (System.currentTimeMillis() - c.created.getTime()) / 60000;
        o.addProperty("time_since_creation", minutes < 1 ? "Just now"
                : minutes < 60 ? minutes + (minutes == 1 ? " minute ago" : " minutes ago")
                : minutes < 1440 ? minutes / 60 + (minutes < 120 ? " hour ago" : " hours ago")
                : minutes / 1440 + (minutes < 2880 ? " day ago" : " days ago"));
        o.addProperty("project_uuid", p.uuid);
        o.add("marvel_user_fk", user(c.author, false));
        return o;
    }

    // ---- helpers

    private static String route(Request r) {
        return r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
    }

    /** The groups of the path (trailing slash optional) if the method and path match. */
    private static String[] match(Request r, String method, String regex) {
        if (method != null && !method.equals(r.method)) return null;
        Matcher m = Pattern.compile(regex).matcher(route(r));
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = m.group(i + 1);
        return groups;
    }

    private static JsonElement body(Request r) {
        return JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(Request r) {
        String type = r.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw halt(400, "Expected a multipart/form-data body.");
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] b = r.body;
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(b, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (pos >= 0) {
            int start = pos + boundary.length() + 2;
            if (start + 1 >= b.length || b[start] == '-' && b[start + 1] == '-') break;
            int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = headEnd < 0 ? -1 : indexOf(b, next, headEnd + 4);
            if (end < 0) break;
            String head = new String(b, start, headEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                parts.put(name.group(1), Arrays.copyOfRange(b, headEnd + 4, end));
            }
            pos = end + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** png, jpg or gif by the file's first bytes; null for anything else. */
    private static String imageExtension(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "jpg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "gif";
        return null;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        return new Reply(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Halt halt(int status, String detail) {
        return new Halt(error(status, detail));
    }

    /** 400 in ErrorSignIn's shape: {"field": ["message"]}. */
    private static Reply fieldErrors(Map<String, String> errors) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : errors.entrySet()) {
            JsonArray messages = new JsonArray();
            messages.add(e.getValue());
            o.add(e.getKey(), messages);
        }
        return new Reply(400, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Halt fieldError(String field, String message) {
        Map<String, String> errors = new HashMap<>();
        errors.put(field, message);
        return new Halt(fieldErrors(errors));
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean bool(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsBoolean();
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
