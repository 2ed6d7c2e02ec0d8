// Stand-in for the stock image services the canvas's pickers call (with StandInServer): Unsplash,
// IconFinder and randomuser. It answers the paths and query parameters the three providers send
// with JSON of the shape they read, filtered by the query and paged, over a small catalogue of
// pictures it draws itself in memory (java.awt) and serves as PNG; also the users' avatars.
// Written from UnsplashProvider, IconFinderProvider, RandomUserProvider and StockImageProvider.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class StockImages {

    /** Photo subjects: words to search them by, then the sky and ground colours. */
    private static final String[][] SUBJECTS = {
            {"sky clouds blue", "3d7cc9", "dcecff"}, {"sea ocean water blue", "1f5f8b", "7fc4e8"},
            {"forest trees green nature", "1e4d2b", "6fa35a"}, {"mountain snow rock", "5a6b7d", "eef2f5"},
            {"city buildings urban night", "1b1b3a", "f2c94c"}, {"desert sand dunes", "f4d58d", "c97b3c"},
            {"flower garden pink spring", "f7c6d9", "4f8a3b"}, {"sunset evening orange", "f2994a", "6b2d5c"},
            {"beach summer sand", "8fd3f4", "f6e3b4"}, {"field grass meadow green", "a8d8ff", "7cb342"},
            {"autumn leaves orange", "d35400", "f5cba7"}, {"winter snow white", "b0c4de", "ffffff"},
    };
    private static final int PHOTOS_PER_SUBJECT = 4;
    private static final String[] ICONS = {"home", "star", "heart", "search", "user", "mail", "phone",
            "camera", "settings", "cart", "cloud", "bell", "lock", "map", "music", "chat", "calendar",
            "trash", "play", "flag"};
    private static final String[] ICON_STYLES = {"filled", "outline"};
    private static final String ICON_SET = "pictype-free-vector-icons";
    private static final String[] WOMEN = {"Anna", "Maria", "Sofia", "Emma", "Lea", "Nora", "Ines", "Mila", "Ada", "Lucia"};
    private static final String[] MEN = {"Liam", "Noah", "Jonas", "Felix", "Hugo", "Omar", "Leo", "Ivan", "Marco", "Tomas"};
    private static final String[] SURNAMES = {"Smith", "Garcia", "Novak", "Berg", "Rossi", "Silva", "Moreau",
            "Jensen", "Kowalski", "Murphy", "Costa", "Fischer", "Young"};
    private static final int PEOPLE = 300;

    private final String base;

    StockImages(String base) {
        this.base = base;
    }

    /** JSON (a JsonElement) or a PNG (byte[]) for a stock path, null for any other path. */
    Object answer(String path, Map<String, String> q) {
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        Matcher m;
        if (p.equals("/unsplash/photos")) {
            return photos(null, q).getAsJsonArray("results");
        }
        if (p.equals("/unsplash/search/photos")) {
            return photos(q.get("query"), q);
        }
        if (p.equals("/iconfinder/v2/icons/search")) {
            return icons(q.get("query"), q);
        }
        if ((m = Pattern.compile("/iconfinder/v2/iconsets/([^/]+)/icons").matcher(p)).matches()) {
            return m.group(1).equals(ICON_SET) ? icons(null, q) : null;
        }
        if (p.equals("/randomuser")) {
            return people(q);
        }
        if ((m = Pattern.compile("/stock/photo/(\\d+)\\.png").matcher(p)).matches()) {
            int i = Integer.parseInt(m.group(1));
            if (i >= SUBJECTS.length * PHOTOS_PER_SUBJECT) return null;
            int w = Math.max(1, clamp(q.get("w"), 400, 1200));
            return png(drawPhoto(i, w, Math.max(1, w * photoHeight(i) / 400)));
        }
        if ((m = Pattern.compile("/stock/icon/(\\d+)\\.png").matcher(p)).matches()) {
            int i = Integer.parseInt(m.group(1));
            return i < ICONS.length * ICON_STYLES.length ? png(drawIcon(i, Math.max(1, clamp(q.get("size"), 512, 512)))) : null;
        }
        if ((m = Pattern.compile("/stock/person/(\\d+)\\.png").matcher(p)).matches()) {
            int i = Integer.parseInt(m.group(1));
            return i < PEOPLE ? png(drawPerson(i, Math.max(1, clamp(q.get("size"), 128, 512)))) : null;
        }
        if ((m = Pattern.compile("/avatar/([0-9a-f]+)(?:\\.png)?").matcher(p)).matches()) {
            return png(drawPerson(m.group(1).hashCode(), Math.max(1, clamp(q.get("s"), 80, 512))));
        }
        return null;
    }

    // ---- Unsplash: /photos?page=&per_page= (an array), /search/photos?query= ({total, results})

    private JsonObject photos(String query, Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; i < SUBJECTS.length * PHOTOS_PER_SUBJECT; i++) {
            if (matches(SUBJECTS[i / PHOTOS_PER_SUBJECT][0], query)) found.add(photo(i));
        }
        int perPage = clamp(q.get("per_page"), 10, 30);
        // Pages count from 1.
        int from = (Math.max(clamp(q.get("page"), 1, Integer.MAX_VALUE), 1) - 1) * perPage;
        JsonObject o = new JsonObject();
        o.addProperty("total", found.size());
        o.addProperty("total_pages", (found.size() + perPage - 1) / perPage);
        o.add("results", page(found, from, perPage));
        return o;
    }

    private JsonObject photo(int i) {
        String[] subject = SUBJECTS[i / PHOTOS_PER_SUBJECT];
        String name = subject[0].split(" ")[0];
        String url = base + "/stock/photo/" + i + ".png?w=";
        JsonObject urls = new JsonObject();
        // Real Unsplash serves raw and full at the picture's own size and regular at 1080 pixels
        // wide, but this stub points raw, full and regular at the same 400-wide picture. Small and
        // thumb are 200 and 100 wide here, where Unsplash gives 400 and 200.
        urls.addProperty("raw", url + 400);
        urls.addProperty("full", url + 400);
        urls.addProperty("regular", url + 400);
        urls.addProperty("small", url + 200);
        urls.addProperty("thumb", url + 100);
        JsonObject user = new JsonObject();
        // The Unsplash user object also carries an id, a username, links and profile images. This
        // stub gives it only a fixed name, shared by every photo.
        user.addProperty("name", "Stand-in");
        JsonObject o = new JsonObject();
        o.addProperty("id", "photo" + i);
        o.addProperty("width", 400);
        o.addProperty("height", photoHeight(i));
        o.addProperty("color", "#" + subject[1]);
        o.addProperty("description", name + " " + (i % PHOTOS_PER_SUBJECT + 1));
        o.add("urls", urls);
        o.add("user", user);
        return o;
    }

    private static int photoHeight(int i) {
        return i % 2 == 0 ? 300 : 500;
    }

    // ---- IconFinder: /icons/search?query=&count=&offset=, /iconsets/{set}/icons ({total_count, icons})

    private JsonObject icons(String query, Map<String, String> q) {
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; i < ICONS.length * ICON_STYLES.length; i++) {
            if (matches(iconTags(i), query)) found.add(icon(i));
        }
        JsonObject o = new JsonObject();
        o.addProperty("total_count", found.size());
        o.add("icons", page(found, clamp(q.get("offset"), 0, Integer.MAX_VALUE), clamp(q.get("count"), 10, 100)));
        return o;
    }

    private static String iconTags(int i) {
        return ICONS[i % ICONS.length] + " " + ICON_STYLES[i / ICONS.length];
    }

    private JsonObject icon(int i) {
        JsonArray sizes = new JsonArray();
        for (int size : new int[] {128, 512}) {
            String url = base + "/stock/icon/" + i + ".png?size=" + size;
            JsonObject format = new JsonObject();
            format.addProperty("format", "png");
            format.addProperty("preview_url", url);
            format.addProperty("download_url", url);
            JsonArray formats = new JsonArray();
            formats.add(format);
            JsonObject raster = new JsonObject();
            raster.addProperty("size", size);
            raster.addProperty("size_width", size);
            raster.addProperty("size_height", size);
            raster.add("formats", formats);
            sizes.add(raster);
        }
        JsonArray tags = new JsonArray();
        for (String tag : iconTags(i).split(" ")) tags.add(tag);
        JsonObject o = new JsonObject();
        // IconFinder icons also carry fields such as type, categories, styles, prices and vector
        // sizes. This stub gives only an id, tags, a premium flag that is always false and two
        // raster sizes of a single PNG format.
        o.addProperty("icon_id", i + 1);
        o.add("tags", tags);
        o.addProperty("is_premium", false);
        o.add("raster_sizes", sizes);
        return o;
    }

    // ---- randomuser: ?results=&page=&gender= ({results, info}); pages count from 0 as the app sends them

    private JsonObject people(Map<String, String> q) {
        String gender = q.get("gender");
        // The randomuser service accepts up to 5000 results in one request. This stub caps the
        // count at 100.
        int results = clamp(q.get("results"), 1, 100);
        int page = clamp(q.get("page"), 0, Integer.MAX_VALUE);
        List<JsonObject> found = new ArrayList<>();
        for (int i = 0; i < PEOPLE; i++) {
            if (gender == null || gender.equals(i % 2 == 0 ? "female" : "male")) found.add(person(i));
        }
        JsonObject info = new JsonObject();
        // The randomuser service draws new random people on each request unless a seed is sent.
        // This stub ignores any seed it is sent, always reports the same fixed one, and serves the
        // same 300 people every time.
        info.addProperty("seed", "stand-in");
        info.addProperty("results", results);
        info.addProperty("page", page);
        info.addProperty("version", "1.0");
        JsonObject o = new JsonObject();
        o.add("results", page(found, page * results, results));
        o.add("info", info);
        return o;
    }

    /**
     * A randomuser person also has location, date of birth, phone, cell, nationality and further
     * login fields. This stub builds only gender, name, email, the login uuid and the three
     * picture sizes.
     */
    private JsonObject person(int i) {
        boolean woman = i % 2 == 0;
        JsonObject name = new JsonObject();
        name.addProperty("title", woman ? "Ms" : "Mr");
        name.addProperty("first", (woman ? WOMEN : MEN)[(i / 2) % WOMEN.length]);
        name.addProperty("last", SURNAMES[(i * 7 + 3) % SURNAMES.length]);
        String url = base + "/stock/person/" + i + ".png?size=";
        JsonObject picture = new JsonObject();
        picture.addProperty("large", url + 128);
        picture.addProperty("medium", url + 72);
        picture.addProperty("thumbnail", url + 48);
        JsonObject login = new JsonObject();
        login.addProperty("uuid", UUID.nameUUIDFromBytes(("person" + i).getBytes(StandardCharsets.UTF_8)).toString());
        JsonObject o = new JsonObject();
        o.addProperty("gender", woman ? "female" : "male");
        o.add("name", name);
        o.addProperty("email", (name.get("first").getAsString() + "." + name.get("last").getAsString()
                + i + "@example.com").toLowerCase(Locale.ROOT));
        o.add("login", login);
        o.add("picture", picture);
        return o;
    }

    // ---- drawing

    private static BufferedImage drawPhoto(int i, int w, int h) {
        String[] subject = SUBJECTS[i / PHOTOS_PER_SUBJECT];
        Color top = new Color(Integer.parseInt(subject[1], 16));
        Color ground = new Color(Integer.parseInt(subject[2], 16));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setPaint(new GradientPaint(0, 0, top, 0, h, top.brighter()));
        g.fillRect(0, 0, w, h);
        Random rnd = new Random(i);
        // A horizon of hills in the ground colour, then a few round shapes.
        Polygon hills = new Polygon();
        hills.addPoint(0, h);
        for (int x = 0; x <= 8; x++) {
            hills.addPoint(w * x / 8, h / 2 + rnd.nextInt(Math.max(1, h / 4)));
        }
        hills.addPoint(w, h);
        g.setColor(ground);
        g.fill(hills);
        for (int k = 0; k < 3 + rnd.nextInt(4); k++) {
            int d = w / 10 + rnd.nextInt(Math.max(1, w / 6));
            g.setColor(new Color(255, 255, 255, 60 + rnd.nextInt(120)));
            g.fillOval(rnd.nextInt(w), rnd.nextInt(Math.max(1, h / 2)), d, d);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage drawIcon(int i, int size) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = graphics(img);
        Color colour = Color.getHSBColor((i % ICONS.length) / (float) ICONS.length, 0.6f, 0.8f);
        // A star with as many points as the icon's number gives, filled or drawn in outline.
        int points = 3 + (i % ICONS.length) % 6;
        Polygon star = new Polygon();
        for (int k = 0; k < points * 2; k++) {
            double a = Math.PI * k / points - Math.PI / 2;
            double r = size * (k % 2 == 0 ? 0.42 : 0.2);
            star.addPoint((int) (size / 2 + r * Math.cos(a)), (int) (size / 2 + r * Math.sin(a)));
        }
        g.setColor(colour);
        if (i < ICONS.length) {
            g.fill(star);
        } else {
            g.setStroke(new BasicStroke(size / 24f));
            g.draw(star);
        }
        g.dispose();
        return img;
    }

    private static BufferedImage drawPerson(int seed, int size) {
        Random rnd = new Random(seed);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setColor(Color.getHSBColor(rnd.nextFloat(), 0.25f, 0.9f));
        g.fillRect(0, 0, size, size);
        g.setColor(Color.getHSBColor(rnd.nextFloat(), 0.6f, 0.6f));
        g.fillOval(size / 6, size * 2 / 3, size * 2 / 3, size * 2 / 3);
        g.setColor(new Color[] {new Color(0xf1c27d), new Color(0xe0ac69), new Color(0x8d5524), new Color(0xffdbac)}[rnd.nextInt(4)]);
        g.fillOval(size * 3 / 10, size / 6, size * 2 / 5, size * 2 / 5);
        g.dispose();
        return img;
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    // ---- helpers

    /** Every word of the query starts one of the words; no query matches everything. */
    private static boolean matches(String words, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        for (String q : query.toLowerCase(Locale.ROOT).trim().split("[\\s,+]+")) {
            boolean hit = false;
            for (String w : words.split(" ")) hit |= w.startsWith(q);
            if (!hit) return false;
        }
        return true;
    }

    private static JsonArray page(List<JsonObject> all, int from, int count) {
        JsonArray out = new JsonArray();
        for (int i = Math.max(from, 0); i < Math.min(all.size(), from + count); i++) out.add(all.get(i));
        return out;
    }

    /** An int query value, or the default when missing or not a number, kept at most max. */
    private static int clamp(String value, int dflt, int max) {
        int v = value != null && value.matches("\\d{1,9}") ? Integer.parseInt(value) : dflt;
        return Math.min(v, max);
    }

    private static byte[] png(BufferedImage image) {
        try {
            return StandInServer.png(image);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
