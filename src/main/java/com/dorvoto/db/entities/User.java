/*
 * Persisted user profile whose string id column is the primary key. The id has no default value,
 * so a row cannot be stored until something sets it.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class User {

    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String firstName;
    @DatabaseField
    public String lastName;
    @DatabaseField
    public String email;
    @DatabaseField
    public int state;
    @DatabaseField
    public int totalNumberOfSyncs;
    @DatabaseField
    public int isSyncing;
    @DatabaseField
    public int coupons;
    @DatabaseField
    public String avatarImage;
    @DatabaseField
    public String username;
    @DatabaseField
    public int paymentStatus;
    @DatabaseField
    public int totalTimeProcessed;
    @DatabaseField
    public String country;
    @DatabaseField
    public int showTooltips;
    @DatabaseField
    public String dropboxId;
    @DatabaseField
    public String dropboxEmail;
    @DatabaseField
    public boolean dropboxConnected;
    @DatabaseField
    public boolean hasPassword;
    /**
     * This field has no DatabaseField annotation, so ORMLite neither stores nor loads it. It
     * exists only in memory and is null on every user read from the database.
     */
    public GravatarData gravatarData;
}
