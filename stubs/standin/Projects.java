// Stand-in for the app's backend (with StandInServer): the projects of every account, kept in
// memory as the JSON the client sends, and merged the way the client's sync expects.
// Written from the client's calls (RestApi, JsonFilters, UnsyncedTree, SyncAllDataCall and
// the entities), not from any published server.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Projects {

    /** Host of vanity_url and human_url; ProjectDao.findByVanityUrl looks projects up under it. */
    static final String VANITY_HOST = "https://prototyper.example/";

    /** Fields the server keeps for itself: what a client sends under these names is ignored. */
    private static final Set<String> PROJECT_OWN = set("id", "uuid", "is_deleted", "version", "vanity_url",
            "human_url", "project_image", "num_images", "total_size", "date_modified", "sequence_delta",
            "hotspots_delta", "images", "properties", "app_icon", "cached_props");
    private static final Set<String> CONTENT_OWN = set("id", "uuid", "is_deleted", "url", "thumbnail",
            "preview_thumbnail", "preview_thumbnail640", "es_canvas_id", "version", "hotspots", "hotspots_delta");
    private static final Set<String> CHILD_OWN = set("id", "uuid", "is_deleted");

    static class Proj {
        final long id;
        final String uuid;
        final String owner;
        final String hash;
        final JsonObject meta = new JsonObject();
        final Map<String, JsonObject> contents = new LinkedHashMap<>();
        final Map<String, JsonObject> hotspots = new LinkedHashMap<>();
        /** Hotspot uuid to the uuid of the page (content) that owns it. */
        final Map<String, String> hotspotPage = new HashMap<>();
        final Map<String, JsonObject> properties = new LinkedHashMap<>();
        JsonObject appIcon;

        Proj(long id, String uuid, String owner, String hash) {
            this.id = id;
            this.uuid = uuid;
            this.owner = owner;
            this.hash = hash;
        }
    }

    private final StandInServer server;
    private final Map<String, Proj> byUuid = new LinkedHashMap<>();
    private final Random random = new Random();

    Projects(StandInServer server) {
        this.server = server;
    }

    List<Proj> all() {
        return new ArrayList<>(byUuid.values());
    }

    Proj byUuid(String uuid) {
        return byUuid.get(uuid);
    }

    Proj byId(long id) {
        for (Proj p : byUuid.values()) {
            if (p.id == id) return p;
        }
        return null;
    }

    Proj byHash(String hash) {
        for (Proj p : byUuid.values()) {
            if (p.hash.equals(hash)) return p;
        }
        return null;
    }

    /**
     * POST /api/project/offline/: each project carries only what changed; new rows get ids, uuids
     * stay, deleted ones go, and each project comes back whole with a higher version.
     */
    JsonArray merge(String owner, JsonArray request) {
        JsonArray reply = new JsonArray();
        for (JsonElement element : request) {
            JsonObject in = element.getAsJsonObject();
            String uuid = StandInServer.str(in, "uuid");
            Proj p = uuid == null ? null : byUuid.get(uuid);
            if (uuid == null || (p != null && !p.owner.equals(owner))) {
                continue;
            }
            if (StandInServer.bool(in, "is_deleted")) {
                byUuid.remove(uuid);
                JsonObject gone = new JsonObject();
                gone.addProperty("id", p != null ? p.id : StandInServer.num(in, "id"));
                gone.addProperty("uuid", uuid);
                gone.addProperty("is_deleted", true);
                reply.add(gone);
                continue;
            }
            if (p == null) {
                p = create(uuid, owner);
            }
            copy(in, p.meta, PROJECT_OWN);

            JsonArray props = in.has("properties") && in.get("properties").isJsonArray()
                    ? in.getAsJsonArray("properties") : new JsonArray();
            for (JsonElement prop : props) {
                JsonObject o = prop.getAsJsonObject();
                if (StandInServer.bool(o, "is_deleted")) {
                    p.properties.remove(StandInServer.str(o, "uuid"));
                } else {
                    upsert(p.properties, o, CHILD_OWN);
                }
            }
            if (in.has("app_icon") && in.get("app_icon").isJsonObject()) {
                upsertIcon(p, in.getAsJsonObject("app_icon"));
            }
            // "images" is keyed by seq; an empty object means no page changed.
            JsonObject images = in.has("images") && in.get("images").isJsonObject()
                    ? in.getAsJsonObject("images") : new JsonObject();
            for (Map.Entry<String, JsonElement> e : images.entrySet()) {
                upsertContent(p, e.getValue().getAsJsonObject());
            }
            // Hotspots after all pages, so a hotspot may point at a page added in the same merge.
            for (Map.Entry<String, JsonElement> e : images.entrySet()) {
                JsonObject c = e.getValue().getAsJsonObject();
                if (c.has("hotspots") && c.get("hotspots").isJsonArray()) {
                    upsertHotspots(p, StandInServer.str(c, "uuid"), c.getAsJsonArray("hotspots"));
                }
            }
            touch(p);
            reply.add(render(p));
        }
        return reply;
    }

    private Proj create(String uuid, String owner) {
        String hash;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append("0123456789abcdefghij".charAt(random.nextInt(20)));
            hash = sb.toString();
        } while (byHash(hash) != null);
        Proj p = new Proj(server.nextId(), uuid, owner, hash);
        p.meta.addProperty("date_created", StandInServer.now());
        p.meta.addProperty("isprivate", 0);
        p.meta.addProperty("version", 0);
        byUuid.put(uuid, p);
        return p;
    }

    /** A deleted page takes its hotspots with it. Returns the stored page, or null if deleted. */
    JsonObject upsertContent(Proj p, JsonObject in) {
        String uuid = StandInServer.str(in, "uuid");
        if (uuid == null) return null;
        if (StandInServer.bool(in, "is_deleted")) {
            p.contents.remove(uuid);
            p.hotspotPage.values().removeIf(uuid::equals);
            p.hotspots.keySet().retainAll(p.hotspotPage.keySet());
            return null;
        }
        JsonObject kept = p.contents.get(uuid);
        // Once the server holds the page's image, its status is the server's.
        JsonElement status = kept != null && kept.has("url") ? kept.get("status") : null;
        kept = upsert(p.contents, in, CONTENT_OWN);
        if (status != null) kept.add("status", status);
        return kept;
    }

    JsonObject upsertIcon(Proj p, JsonObject in) {
        if (StandInServer.bool(in, "is_deleted")) {
            p.appIcon = null;
            return null;
        }
        String uuid = StandInServer.str(in, "uuid");
        Map<String, JsonObject> one = new HashMap<>();
        if (p.appIcon != null && StandInServer.str(p.appIcon, "uuid").equals(uuid)) {
            one.put(uuid, p.appIcon);
        }
        p.appIcon = upsert(one, in, CONTENT_OWN);
        return p.appIcon;
    }

    void upsertHotspots(Proj p, String pageUuid, JsonArray hotspots) {
        for (JsonElement h : hotspots) {
            upsertHotspot(p, pageUuid, h.getAsJsonObject());
        }
    }

    /**
     * A hotspot stays under the page that first held it; img_owner_fk and dest_img_fk follow the
     * server ids of its page and of the page named by dest_img_uuid.
     */
    JsonObject upsertHotspot(Proj p, String pageUuid, JsonObject in) {
        String uuid = StandInServer.str(in, "uuid");
        if (uuid == null) return null;
        if (StandInServer.bool(in, "is_deleted")) {
            p.hotspots.remove(uuid);
            p.hotspotPage.remove(uuid);
            return null;
        }
        String page = p.hotspotPage.containsKey(uuid) ? p.hotspotPage.get(uuid) : pageUuid;
        if (page == null || !p.contents.containsKey(page)) {
            return null;
        }
        JsonObject kept = p.hotspots.get(uuid);
        if (kept != null) {
            // A hotspot shared with no other page comes without "images".
            kept.remove("images");
        }
        kept = upsert(p.hotspots, in, CHILD_OWN);
        p.hotspotPage.put(uuid, page);
        kept.addProperty("img_owner_fk", StandInServer.num(p.contents.get(page), "id"));
        JsonObject dest = p.contents.get(StandInServer.str(kept, "dest_img_uuid"));
        if (dest != null) {
            kept.addProperty("dest_img_fk", StandInServer.num(dest, "id"));
        }
        return kept;
    }

    boolean removeHotspotById(Proj p, long id) {
        for (JsonObject h : new ArrayList<>(p.hotspots.values())) {
            if (StandInServer.num(h, "id") == id) {
                String uuid = StandInServer.str(h, "uuid");
                p.hotspots.remove(uuid);
                p.hotspotPage.remove(uuid);
                return true;
            }
        }
        return false;
    }

    /** A page or the app icon, by server id. */
    JsonObject contentById(Proj p, long id) {
        for (JsonObject c : p.contents.values()) {
            if (StandInServer.num(c, "id") == id) return c;
        }
        return p.appIcon != null && StandInServer.num(p.appIcon, "id") == id ? p.appIcon : null;
    }

    /**
     * Called after every change: bumps the version, numbers the pages 1..n in their order and
     * works out the fields derived from them.
     */
    void touch(Proj p) {
        List<JsonObject> pages = sortedPages(p);
        long size = p.appIcon == null ? 0 : StandInServer.num(p.appIcon, "size");
        StringBuilder order = new StringBuilder();
        String image = null;
        for (int i = 0; i < pages.size(); i++) {
            JsonObject c = pages.get(i);
            c.addProperty("seq", i + 1);
            size += StandInServer.num(c, "size");
            order.append(StandInServer.str(c, "uuid")).append(',');
            if (image == null) image = StandInServer.str(c, "url");
        }
        JsonObject m = p.meta;
        m.addProperty("id", p.id);
        m.addProperty("uuid", p.uuid);
        m.addProperty("version", StandInServer.num(m, "version") + 1);
        m.addProperty("num_images", pages.size());
        m.addProperty("total_size", size);
        m.addProperty("date_modified", StandInServer.now());
        m.addProperty("vanity_url", VANITY_HOST + p.hash);
        m.addProperty("human_url", VANITY_HOST + p.hash);
        m.addProperty("sequence_delta", StandInServer.md5(order.toString()));
        m.addProperty("hotspots_delta", StandInServer.md5(p.hotspots.values().toString()));
        if (image != null) {
            m.addProperty("project_image", image);
        } else {
            m.remove("project_image");
        }
    }

    private List<JsonObject> sortedPages(Proj p) {
        List<JsonObject> pages = new ArrayList<>(p.contents.values());
        pages.sort(Comparator.comparingLong((JsonObject c) -> StandInServer.num(c, "seq"))
                .thenComparingLong(c -> StandInServer.num(c, "id")));
        return pages;
    }

    /** The whole project: every page (keyed by seq) with its hotspots, properties, app icon. */
    JsonObject render(Proj p) {
        JsonObject o = p.meta.deepCopy();
        JsonObject images = new JsonObject();
        for (JsonObject c : sortedPages(p)) {
            images.add(String.valueOf(StandInServer.num(c, "seq")), renderContent(p, c));
        }
        o.add("images", images);
        JsonArray props = new JsonArray();
        for (JsonObject prop : p.properties.values()) props.add(prop.deepCopy());
        o.add("properties", props);
        if (p.appIcon != null) o.add("app_icon", p.appIcon.deepCopy());
        return o;
    }

    JsonObject renderContent(Proj p, JsonObject c) {
        JsonObject o = c.deepCopy();
        if (c == p.appIcon) return o;
        JsonArray hotspots = new JsonArray();
        for (Map.Entry<String, String> e : p.hotspotPage.entrySet()) {
            if (e.getValue().equals(StandInServer.str(c, "uuid"))) {
                hotspots.add(renderHotspot(p, p.hotspots.get(e.getKey())));
            }
        }
        o.add("hotspots", hotspots);
        o.addProperty("hotspots_delta", StandInServer.md5(hotspots.toString()));
        return o;
    }

    /** "images" keeps only pages that still exist, since the client looks each one up. */
    JsonObject renderHotspot(Proj p, JsonObject h) {
        JsonObject o = h.deepCopy();
        if (o.has("images") && o.get("images").isJsonArray()) {
            JsonArray kept = new JsonArray();
            for (JsonElement id : o.getAsJsonArray("images")) {
                JsonObject c = contentById(p, id.getAsLong());
                if (c != null && c != p.appIcon) kept.add(id);
            }
            o.remove("images");
            if (kept.size() > 0) o.add("images", kept);
        }
        return o;
    }

    private JsonObject upsert(Map<String, JsonObject> store, JsonObject in, Set<String> own) {
        String uuid = StandInServer.str(in, "uuid");
        JsonObject kept = store.get(uuid);
        if (kept == null) {
            kept = new JsonObject();
            kept.addProperty("id", server.nextId());
            kept.addProperty("uuid", uuid);
            store.put(uuid, kept);
        }
        copy(in, kept, own);
        return kept;
    }

    private static void copy(JsonObject from, JsonObject to, Set<String> own) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            if (!own.contains(e.getKey())) to.add(e.getKey(), e.getValue().deepCopy());
        }
    }

    private static Set<String> set(String... names) {
        return new HashSet<>(Arrays.asList(names));
    }
}
