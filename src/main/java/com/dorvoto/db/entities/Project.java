package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import com.dorvoto.db.utils.CachedProps;

import java.util.Collection;
import java.util.Date;

/**
 * Root of the entity tree: it has no parent, so getParent and getParentUid return null and
 * setParent does nothing.
 */
public class Project extends Entity {

    /* Constants */
    public static final int CATEGORY_MY_PROJECT = 0;

    /**
     * Values for projectCategory; 0 is also the value older rows get from the upgrade default.
     */
    public static final int CATEGORY_SHARED_PROJECT = 1;

    public static final int CATEGORY_EXPLORE = 2;

    /**
     * Name of project - for example: "New Prototype"
     */
    @DatabaseField
    public String name;
    /**
     * Boolean 0 - public, 1 - private
     */
    @DatabaseField
    public int isprivate;
    /**
     * Date created
     */
    @DatabaseField
    public Date dateCreated;
    /**
     * Project image link
     */
    @DatabaseField
    public String projectImage;
    /**
     * Total size of all assets
     */
    @DatabaseField
    public long totalSize;
    /**
     * Url including entire vanity path
     */
    @DatabaseField
    public String humanUrl;
    /**
     * Total number of pages
     */
    @DatabaseField
    public int numImages;
    /**
     * Date modified
     */
    @DatabaseField
    public Date dateModified;
    /**
     * Date when started sync
     */
    @DatabaseField
    public Date syncStarted;
    /**
     * Date when ended sync
     */
    @DatabaseField
    public Date syncEnded;
    /**
     * Password for viewing
     */
    @DatabaseField
    public String password;
    /**
     * Current state number
     */
    @DatabaseField
    public int state;
    /**
     * Project version
     */
    @DatabaseField
    public int version;
    /**
     * Category of the prototype 0 - my project, 1 - shared project, 2 - explore prototype
     */
    @DatabaseField
    public transient int projectCategory;
    /**
     * Is the project currently being synced
     */
    @DatabaseField
    public int isSyncing;
    /**
     * Project image local path
     */
    @DatabaseField
    public transient String projectImageFileUri;

    /**
     * Marked transient, so Java serialization skips it, but the annotation still stores it as a
     * column.
     */
    @DatabaseField
    public transient boolean isContentStale;
    /**
     * Prototype images collection
     */
    @ForeignCollectionField(columnName = "imagesCollection", eager = false, orderColumnName = "seq")
    public Collection<Content> images;
    /**
     * Prototype properties
     */
    @ForeignCollectionField(eager = true)
    public Collection<Property> properties;
    /**
     * Project app icon
     */
    @DatabaseField(foreign = true)
    public AppIcon appIcon;
    @DatabaseField
    public String vanityUrl;
    @DatabaseField
    public String sequenceDelta;
    @DatabaseField
    public String hotspotsDelta;
    /**
     * Not a database column; built from properties on first use and kept for the life of this
     * object.
     */
    private CachedProps cachedProps;

    @Override
    public Entity getParent() {
        return null;
    }

    /**
     * Only checks for null; an empty images collection still counts as full data.
     */
    public boolean containsMetaDataOnly() {
        return images == null;
    }

    /**
     * Builds the cache at most once; a properties collection assigned later is not picked up.
     */
    public void forceCacheProps() {

        if (cachedProps == null) {
            cachedProps = new CachedProps(properties);
        }
    }

    @Override
    public String getParentUid() {
        return null;
    }

    /**
     * Lazily creates the same cache as forceCacheProps and returns it on every later call.
     */
    public CachedProps getProps() {

        if (cachedProps == null) {
            cachedProps = new CachedProps(properties);
        }
        return cachedProps;
    }

    @Override
    public void setParent(Entity parent) {
    }
}
