package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.UUID;

/**
 * Not an Entity: keyed by its own random UUID, with no parent, server id or soft-delete flag.
 */
public class CanvasImage {

    @DatabaseField(id = true)
    public String uuid = UUID.randomUUID().toString();

    /**
     * URI to original file used (uploaded file)
     */
    @DatabaseField
    public String original;

    /**
     * URI to new file (made by ES)
     */
    @DatabaseField
    public String destination;

    @DatabaseField
    public int uploadAttempts;
}
