package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

/**
 * A project page, ordered inside Project.images by seq; its hotspots are loaded lazily, not with
 * the page.
 */
public class Content extends ContentBase {

    /* Local attributes */
    // FIXME move to cache?
    /**
     * Default is false,true for App Icon content
     */
    @DatabaseField
    public boolean isAppIcon = false;

    @DatabaseField
    public String esCanvasId;

    @DatabaseField
    public transient String esCanvasFileUri;

    /**
     * Sort key for Project.images, so reordering pages means rewriting seq values.
     */
    @DatabaseField
    public int seq;

    @ForeignCollectionField(eager = false)
    public Collection<HotSpot> hotspots;

}
