/*
 * Reshapes JSON bodies between the server's layout and the layout Gson maps onto the entity
 * classes, and ApiRequest calls the Filter subclasses around its Gson step. On responses, a
 * project's images come as an object keyed by sequence number; they become an array sorted by
 * "seq", and every hotspot shared by several images is copied into each image that lists it. On
 * requests the same steps run in reverse: images are keyed by "seq" again, the copies are dropped,
 * and each original hotspot gets its owner ids from the local database. The two directions depend
 * on the "uuid" and "cloned_uuid" markers that the response side writes.
 */
package com.dorvoto.api;

import android.content.Context;

import com.dorvoto.db.utils.DbHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains the Json filters that reshape request bodies before they are sent and server
 * responses before they are turned into our java classes.
 */
public class JsonFilters {

    /**
     * Turns images of the form {"2":{...},"0":{...}} into an array ordered [seq 0, seq 2]; each
     * entry's key is also stored in it as "seq". If "images" is missing or is already an array,
     * the project is left unchanged, and a key that isn't an integer throws NumberFormatException.
     */
    private static void convertContentMapToArray(JSONObject project) throws JSONException {
        JSONObject jsonImages = project.optJSONObject("images");

        JSONArray imagesArray = new JSONArray();
        if (jsonImages != null) {
            for (Iterator<String> it = jsonImages.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject jsonContent = (JSONObject) jsonImages.get(key);
                jsonContent.put("seq", Integer.parseInt(key));
            }

            List<JSONObject> objects = new ArrayList<>();
            for (Iterator<String> it = jsonImages.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject jsonContent = (JSONObject) jsonImages.get(key);
                objects.add(jsonContent);
            }

            Collections.sort(objects, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    int compare = 0;
                    try {
                        compare = o1.getInt("seq") - o2.getInt("seq");
                    } catch (Throwable e) {
                        // entries without a seq compare as equal
                        return 0;
                    }
                    return compare;
                }
            });

            for (JSONObject jsonObject : objects) {
                imagesArray.put(jsonObject);
            }

            project.put("images", imagesArray);
        }
    }

    /**
     * The id is computed only from the two uuids, so the same hotspot and content pair gives the
     * same uuid on every parse. The MD5 digest is hashed again by nameUUIDFromBytes. The method
     * returns null only if MD5 is unavailable.
     */
    private static UUID createParentChildUuid(String hotspotUuid, String contentUuid) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update((hotspotUuid + contentUuid).getBytes());
            return UUID.nameUUIDFromBytes(md5.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A hotspot is kept if it has no cloned_uuid or if its cloned_uuid equals its own uuid, which
     * marks an original. Copies made by formatProjectResponse carry a derived uuid, so they are
     * dropped and each shared hotspot is sent only once.
     */
    private static void formatContentRequest(JSONObject content, Context context) throws JSONException {
        JSONArray hotspots = content.optJSONArray("hotspots");
        if (hotspots != null) {
            JSONArray filterArray = new JSONArray();
            for (int i = 0; i < hotspots.length(); i++) {
                JSONObject hotspot = hotspots.getJSONObject(i);
                formatHotspotRequest(hotspot, context);

                String clonedUuid = hotspot.optString("cloned_uuid", null);
                if (clonedUuid == null || hotspot.getString("uuid").equals(clonedUuid)) {
                    filterArray.put(hotspot);
                }
            }
            content.put("hotspots", filterArray);
        }
    }

    /**
     * optString returns null when cloned_uuid is absent, so unmarked hotspots take the else
     * branch. For an original, "images" is replaced with the owner ids stored locally; when there
     * are none, putting null makes org.json remove the key.
     */
    private static void formatHotspotRequest(JSONObject hotspot, Context context) throws JSONException {
        if (hotspot.getString("uuid").equals(hotspot.optString("cloned_uuid", null))) {
            JSONArray owners = getOwnerIds(hotspot, context);
            hotspot.put("images", owners);
            hotspot.put("owner_hotspot", hotspot.get("id"));
        } else {
            hotspot.remove("owner_hotspot");
        }
    }

    /**
     * Marks the hotspot as an original by copying its uuid into cloned_uuid when the given content
     * id is in its "images" list. For example, with images [4, 9], imageId 9 sets the marker and
     * imageId 5 leaves the hotspot unchanged.
     */
    private static void formatHotspotResponse(long imageId, JSONObject hotspot) throws JSONException {
        JSONArray owners = hotspot.optJSONArray("images");
        for (int i = 0; owners != null && i < owners.length(); i++) {
            for (int j = 0; owners != null && j < owners.length(); j++) {
                if (owners.getInt(j) == imageId) {
                    hotspot.put("cloned_uuid", hotspot.get("uuid"));
                }
            }
        }
    }

    /**
     * This is the reverse of convertContentMapToArray. When images is absent it is sent as an
     * empty object. The content objects are shared between the array and the new map, so
     * formatting them after the put still changes what is sent.
     */
    private static JSONObject formatProjectRequest(JSONObject project, Context context) throws JSONException {
        JSONArray contentArray = project.optJSONArray("images");
        if (contentArray == null) {
            project.put("images", new JSONObject());
        } else {
            JSONObject contentObject = new JSONObject();
            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject content = contentArray.getJSONObject(i);
                contentObject.put(content.getString("seq"), content);
            }
            project.put("images", contentObject);

            for (int i = 0; i < contentArray.length(); i++) {
                JSONObject content = contentArray.getJSONObject(i);
                formatContentRequest(content, context);
            }
        }
        return project;
    }

    /**
     * The images must be an array before they can be indexed by "id", so the map-to-array step
     * runs first.
     */
    private static JSONObject formatProjectResponse(JSONObject project) throws JSONException {
        Map<Integer, JSONObject> hashMap = new HashMap<>();
        convertContentMapToArray(project);
        JSONArray images = project.optJSONArray("images");
        if (images == null) {
            return project;
        }

        // build hashMap
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject content = images.getJSONObject(i);
            hashMap.put(content.getInt("id"), content);
        }

        // copy shared hotspots onto every other content that links them
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);

            JSONArray hotspots = image.optJSONArray("hotspots");

            for (int j = 0; hotspots != null && j < hotspots.length(); j++) {
                JSONObject hotspot = hotspots.getJSONObject(j);

                // This runs before the copying, so the source hotspot is marked as original when
                // it lists its own image.
                formatHotspotResponse(image.getInt("id"), hotspot);

                JSONArray owners = hotspot.optJSONArray("images");
                for (int k = 0; owners != null && k < owners.length(); k++) {
                    int contentId = owners.getInt(k);
                    if (contentId != image.getInt("id")) {
                        JSONObject contentClone = hashMap.get(contentId);

                        // Round-tripping through a string gives a deep copy, so later edits to the
                        // copy do not change the source hotspot.
                        JSONObject cloned_hotspot = new JSONObject(hotspot.toString());
                        cloned_hotspot.put("uuid", createParentChildUuid(hotspot.getString("uuid"), contentClone.getString("uuid")));
                        cloned_hotspot.put("cloned_uuid", hotspot.get("uuid"));
                        // The copy has no "images" list, so when the loop later reaches the target
                        // image it neither marks nor copies this hotspot again.
                        cloned_hotspot.remove("images");

                        JSONArray contentHotspots = contentClone.optJSONArray("hotspots");
                        if (contentHotspots == null) {
                            contentHotspots = new JSONArray();
                            contentClone.put("hotspots", contentHotspots);
                        }
                        contentHotspots.put(cloned_hotspot);
                    }
                }
            }
        }

        return project;
    }

    /**
     * The helper is released right after the single query. Returns null when no owners are found,
     * not an empty array.
     */
    private static JSONArray getOwnerIds(JSONObject hotspot, Context context) throws JSONException {
        long[] ownerIds = DbHelper.get(context).getHotSpotDao().getOwnerContentIds(hotspot.getString("uuid"));
        DbHelper.releaseHelper();

        if (ownerIds != null && ownerIds.length > 0) {
            JSONArray ownerArray = new JSONArray();
            for (long id : ownerIds) {
                ownerArray.put(id);
            }
            return ownerArray;
        }
        return null;
    }

    /**
     * The base filter passes bodies through unchanged. When a subclass throws, ApiRequest logs the
     * error and uses the unfiltered body.
     */
    public static class Filter {
        public String filterRequest(String input, Context context) throws JSONException {
            return input;
        }

        public String filterResponse(String input, Context context) throws JSONException {
            return input;
        }
    }

    public static class ContentFilter extends Filter {

        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            JSONObject content = new JSONObject(input);
            formatContentRequest(content, context);
            return content.toString();
        }
    }

    public static class HotspotFilter extends Filter {
        /**
         * The content id each hotspot response is checked against to decide whether it is an
         * original.
         */
        private long parentId;

        public HotspotFilter(long parentId) {
            this.parentId = parentId;
        }

        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            JSONObject hotspot = new JSONObject(input);
            formatHotspotRequest(hotspot, context);
            return hotspot.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            JSONObject hotspot = new JSONObject(input);
            formatHotspotResponse(parentId, hotspot);
            return hotspot.toString();
        }
    }

    public static class ProjectFilter extends Filter {

        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            JSONObject project = new JSONObject(input);
            formatProjectRequest(project, context);
            return project.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            JSONObject project = new JSONObject(input);
            formatProjectResponse(project);
            return project.toString();
        }
    }

    /**
     * Applies the single-project transforms to each element of a top-level array, in place.
     */
    public static class ProjectListFilter extends Filter {

        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            JSONArray projects = new JSONArray(input);
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectRequest(project, context);
            }
            return projects.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            JSONArray projects = new JSONArray(input);
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectResponse(project);
            }
            return projects.toString();
        }
    }

    /**
     * The projects sit in a "results" array, and a body without it throws JSONException. Each
     * project is formatted in place, so putting the same array back changes nothing.
     */
    public static class ExploreResultFilter extends Filter {
        @Override
        public String filterRequest(String input, Context context) throws JSONException {
            JSONObject response = new JSONObject(input);

            JSONArray projects = response.getJSONArray("results");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectRequest(project, context);
            }

            response.put("results", projects);

            return response.toString();
        }

        @Override
        public String filterResponse(String input, Context context) throws JSONException {
            JSONObject response = new JSONObject(input);

            JSONArray projects = response.getJSONArray("results");
            for (int i = 0; i < projects.length(); i++) {
                JSONObject project = projects.getJSONObject(i);
                formatProjectResponse(project);
            }

            response.put("results", projects);

            return response.toString();
        }
    }

}
