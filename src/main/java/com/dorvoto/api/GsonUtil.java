/*
 * Sets up the Gson used to read and write JSON, and links parsed entities back to their parents
 * after a response is read. formatResponse walks the entity tree from the top down, so each child
 * ends up pointing at the entity that contains it.
 */
package com.dorvoto.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.Property;

import java.util.Collection;

/**
 * This class will hold al the static methods to deal with Gson
 */
public class GsonUtil {

    /**
     * Wraps the single entity in an array so both overloads share one tree walk.
     */
    public static void formatResponse(Entity parent, Entity entity) {
        formatResponse(parent, new Entity[]{entity});
    }

    /**
     * Each entity gets the given parent. A Project then recurses into its app icon, properties and
     * images with itself as their parent, and a Content recurses into its hotspots.
     */
    public static void formatResponse(Entity parent, Entity[] entities) {
        for (Entity entity : entities) {
            entity.setParent(parent);

            if (entity instanceof Project) {
                final Project project = (Project) entity;
                project.isContentStale = project.containsMetaDataOnly();
                AppIcon appIcon = project.appIcon;
                if (appIcon != null) {
                    formatResponse(entity, appIcon);
                }

                Collection<Property> properties = project.properties;
                if (properties != null) {
                    formatResponse(entity, properties.toArray(new Property[properties.size()]));
                }

                Collection<Content> images = project.images;
                if (images != null) {
                    formatResponse(entity, images.toArray(new Content[images.size()]));
                }
            }

            if (entity instanceof Content) {
                final Content content = (Content) entity;
                Collection<HotSpot> hotspots = content.hotspots;
                if (hotspots != null) {
                    formatResponse(entity, hotspots.toArray(new HotSpot[hotspots.size()]));
                }
            }
        }
    }

    public static GsonBuilder getBuilder() {
        GsonBuilder builder = new GsonBuilder();
        // Java field names map to lower-case underscore keys, for example appIcon becomes
        // app_icon, and dates use the pattern below for both reading and writing.
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        return builder;
    }

    public static Gson getGson() {
        return getBuilder().create();
    }

}
