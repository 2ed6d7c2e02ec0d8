/*
 * Persisted content row whose isAppIcon flag defaults to true.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class AppIcon extends ContentBase {

    @DatabaseField
    public boolean isAppIcon = true;
}
