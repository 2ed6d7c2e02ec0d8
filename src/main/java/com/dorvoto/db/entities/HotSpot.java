package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

/**
 * Hotspot is an object inside a prototype that has been identified as element to use for navigate through user
 * screen inside a prototype
 * <p/>
 */
public class HotSpot extends Entity {

    /* Constants */
    public static final int STATUS_HOTSPOT_ACTIVE = 1;
    /**
     * Values for status; ACTIVE is the default for new hotspots.
     */
    public static final int STATUS_HOTSPOT_DETACHED = 2;
    public static final int STATUS_HOTSPOT_DELETED = 3;

    public static final int TYPE_STANDARD = 1;
    public static final int TYPE_FIXED_HORIZONTAL = 2;
    public static final int TYPE_FIXED_VERTICAL = 3;
    public static final int TYPE_BACK = 4;
    public static final int TYPE_URL = 5;
    public static final int TYPE_ANCHOR = 6;
    public static final int TYPE_EMBEDDED = 7;

    public static final int LOCATION_POSITION_LEFT = 1;
    public static final int LOCATION_POSITION_RIGHT = 2;
    public static final int LOCATION_POSITION_TOP = 3;
    public static final int LOCATION_POSITION_BOTTOM = 4;

    /**
     * Values for overlayPosition; 0 places the overlay manually at overlayX and overlayY.
     */
    public static final int OVERLAY_POSITION_MANUAL = 0;
    public static final int OVERLAY_POSITION_CENTRE = 1;
    public static final int OVERLAY_POSITION_TOPLEFT = 2;
    public static final int OVERLAY_POSITION_TOPCENTRE = 3;
    public static final int OVERLAY_POSITION_TOPRIGHT = 4;
    public static final int OVERLAY_POSITION_BOTTOMLEFT = 5;
    public static final int OVERLAY_POSITION_BOTTOMCENTRE = 6;
    public static final int OVERLAY_POSITION_BOTTOMRIGHT = 7;

    /* Modules */
    @DatabaseField(canBeNull = false, foreign = true, columnName = "parent")
    protected transient Content parent;
    /**
     * Starting x position (pixels)
     */
    @DatabaseField
    public int x;
    /**
     * Starting y position (pixels)
     */
    @DatabaseField
    public int y;

    @DatabaseField
    public int overlayX;
    @DatabaseField
    public int overlayY;
    /**
     * Ending x position (pixels)
     */
    @DatabaseField
    public int x2;
    /**
     * Ending y position (pixels)
     */
    @DatabaseField
    public int y2;
    /**
     * Y position of the anchor link for particular hotspot
     */
    @DatabaseField
    public int anchorYPos = -1;
    @DatabaseField
    public boolean maintainScroll;
    @DatabaseField
    public boolean stayOnPage;
    @DatabaseField
    public boolean smoothScroll;

    /**
     * Time delay for clicking on it (seconds) timer in seconds
     */
    @DatabaseField
    public float timer;
    /**
     * Flag for overlay hotspot
     */
    @DatabaseField
    public boolean isOverlay;
    /**
     * Current overlay position (0px, 1centre, 2topLeft, 3topCentre, 4topRight,
     * 5bottomLeft, 6bottomCentre, 7bottomRight)
     */
    @DatabaseField
    public int overlayPosition;
    /**
     * Overlay background colour (optional)
     */
    @DatabaseField
    public String overlayBackgroundColour;
    /**
     * Clone content
     */
    @DatabaseField(index = true)
    public String clonedUuid;
    /**
     * Reference of content
     */
    @DatabaseField
    public String destImgUuid;
    /**
     * Evaluate if hotspot has been changed
     */
    @DatabaseField
    public String deltaCheck;

    @DatabaseField
    /**
     * ID of destination content
     */
    public long destImgFk = -1;

    @DatabaseField
    /**
     * From which content hotspot has linked to
     */
    public long imgOwnerFk = -1;

    /**
     * Go to content position:
     * 0 - next one
     * 1 - prev one
     * -1,-> specific
     * <p/>
     * Hotspot action:
     * next
     * prev
     * prev noanim
     * back
     * external
     * reload
     */
    @DatabaseField
    public String action;

    /**
     * hotspot type (1 => standard, 2 => header, 3 => footer, 4 => back, 5 => external, 6 => anchor, 7 => embedded)
     */
    @DatabaseField
    public int type = TYPE_STANDARD;

    /**
     * Transitions allowed to use
     */
    @DatabaseField
    public String transition;

    /**
     * Asymmetry position for possibility to use for linked content
     */
    public long[] images;

    /**
     * Linked hotspots
     */
    public long ownerHotspot;

    /**
     * Status of the hotspot
     */
    @DatabaseField
    public int status = STATUS_HOTSPOT_ACTIVE;

    /**
     * CSS tracking for hotspot orientation information
     */
    @DatabaseField
    public int location;
    /**
     * Url for external hotspots
     */
    @DatabaseField
    public String externalUrl;
    @DatabaseField
    public String url;
    /**
     * Cloned and also image hotspots relies on the cached difference between
     * changed properties
     */
    @DatabaseField
    public String projectHotspotDelta;

    /**
     * The owner is always a Content page.
     */
    @Override
    public Entity getParent() {
        return parent;
    }

    @Override
    public String getParentUid() {
        // Throws NullPointerException when no parent has been set.
        return parent.uuid;
    }

    /**
     * True for any non-null clonedUuid, including an original whose clonedUuid is its own uuid, so
     * this and isOriginal can both be true.
     */
    public boolean isClone() {
        return clonedUuid != null;
    }

    /**
     * A "timer" action blocks editing whatever the type; otherwise only standard and back hotspots
     * can be edited.
     */
    public boolean isEditingSupported() {

        if ("timer".equals(action)) {
            return false;
        }
        return type == TYPE_STANDARD
                || type == TYPE_BACK;
    }

    /**
     * True only for TYPE_FIXED_HORIZONTAL; TYPE_FIXED_VERTICAL returns false.
     */
    public boolean isHeaderOrFooter() {
        return type == TYPE_FIXED_HORIZONTAL;
    }

    /**
     * Either form of destination counts: a uuid, or a foreign key other than -1.
     */
    public boolean isHotspotLinked() {
        return destImgUuid != null
                || destImgFk != -1;
    }

    /**
     * Original when never cloned, or when clonedUuid points back to this hotspot's own uuid.
     */
    public boolean isOriginal() {
        return clonedUuid == null
                || uuid.equals(clonedUuid);
    }

    @Override
    public void setParent(Entity parent) {
        // Any Entity that is not a Content fails here with ClassCastException.
        this.parent = (Content)parent;
    }
}
