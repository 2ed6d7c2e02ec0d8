/*
 * Record of a locally modified entity, keyed by that entity's uid and tagged with its project uid.
 * The is* methods classify the record by the prefix of its type string.
 */
package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

public class UserMod {

    @DatabaseField(id = true)
    public String entityUid;

    /**
     * aic = AppIcon, hs = HotSpot, prj = Project, con = Content, prp = Property
     */
    @DatabaseField
    public String type;

    @DatabaseField
    public String projectUid;

    public boolean isAppIconEntity() {

        // Every check calls startsWith on type, so a null type throws NullPointerException.
        return type.startsWith("aic");
    }

    public boolean isHotSpotEntity() {

        return type.startsWith("hs");
    }

    public boolean isImageDataEntity() {

        return type.startsWith("con");
    }

    public boolean isProjectEntity() {

        return type.startsWith("prj");
    }

    public boolean isPropertyEntity() {

        return type.startsWith("prp");
    }
}
