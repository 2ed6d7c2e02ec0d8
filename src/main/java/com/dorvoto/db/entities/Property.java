/*
 * Named value with a description, tied to its Project through the non-null "parent" foreign
 * column.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class Property extends Entity {

    @DatabaseField
    public String name;

    @DatabaseField
    public String value;

    @DatabaseField
    public String description;

    @DatabaseField(canBeNull = false, foreign = true, columnName = "parent")
    protected transient Project parent;

    @Override
    public Entity getParent() {
        return parent;
    }

    @Override
    public String getParentUid() {
        return parent.uuid;
    }

    @Override
    public void setParent(Entity parent) {
        // Passing anything other than a Project makes this cast throw ClassCastException.
        this.parent = (Project)parent;
    }
}
