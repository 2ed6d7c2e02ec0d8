/*
 * Base for every persisted entity that has a parent. Each one gets a random UUID string as its
 * "_id" primary key, a server id that defaults to -1, and a soft-delete flag. Subclasses supply
 * typed access to their parent.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.UUID;

/**
 * Base content
 *
 */
public abstract class Entity {

    public static final String ENTITY_UID_COLUMN = "_id";
    public static final String PARENT_UID_COLUMN = "parent";
    public static final String SOFT_DELETE_COLUMN = "isDeleted";

    public static final String SERVER_ID_COLUMN = "serverId";
    /**
     * Holds -1 when no server id is set; getServerId returns this value unchanged.
     */
    @DatabaseField(columnName = Entity.SERVER_ID_COLUMN)
    public long id = -1;

    @DatabaseField(id = true, columnName = ENTITY_UID_COLUMN, canBeNull = false)
    public String uuid = UUID.randomUUID().toString();

    @DatabaseField
    public boolean isDeleted;

    public final long getServerId() {
        return id;
    }

    public abstract String getParentUid();
    public abstract Entity getParent();
    public abstract void setParent(final Entity parent);
}
