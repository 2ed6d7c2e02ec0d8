package com.dorvoto.db.entities;

import com.j256.ormlite.field.DatabaseField;

/**
 * Content of the imported files from user inc. images, GIFs, etc.
 * <p/>
 */
public class ContentBase extends Entity {

    /**
     * Upload failed because of a CMYK image
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_CMYK = -3;

    /**
     * (-1) Makes sense to queue again new batch
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_REQUEUEING = -1;
    /**
     * When it fails to be uploaded the first time
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_CONNECTING = -4;
    /**
     * Final error no matter what's happening
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_ERROR_FINAL = -2;
    /**
     * (0) Will create post to s3
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_FIRST = 0;
    /**
     * (1) Uploading XML-Post
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_START = 1;
    /**
     * (2) Uploading image to s3
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_PROCESSING = 2;
    /**
     * (3) Processing
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_EXT_PROCESSING = 3;
    /**
     * (4) Processing PSD
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_PROCESSING_PSD = 4;
    /**
     * (5) Finished upload
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_FINISHED = 5;
    /**
     * (6) Image exists, but the files have been changed
     */
    public static final int QUEUE_IMG_STATUS_HAS_CHANGED = 6;
    /**
     * (7) Image is new process using the ES
     */
    public static final int QUEUE_IMG_STATUS_UPLOAD_PROCESSING_NEW = 7;
    /**
     * Values for uploadState; zero means nothing is pending upload.
     */
    public final static int UPLOAD_NONE = 0;
    public final static int UPLOAD_CANVAS = 2;
    public final static int UPLOAD_IMAGE = 4;
    /**
     * Cannot be null, so a row is only stored once setParent has given it a project; the column
     * name matches Entity.PARENT_UID_COLUMN.
     */
    @DatabaseField(canBeNull = false, foreign = true, columnName = "parent")
    protected transient Project parent;
    @DatabaseField
    public String url;
    @DatabaseField
    public String thumbnail;
    @DatabaseField
    public String directory;
    @DatabaseField
    public String name;
    @DatabaseField
    public String contentType;
    @DatabaseField
    public String previewThumbnail640;
    @DatabaseField
    public String previewThumbnail;
    /**
     * How many times it get sent to ES
     */
    @DatabaseField
    public int version;
    @DatabaseField
    public String hotspotsDelta;
    /**
     * Total pixel width
     */
    @DatabaseField
    public int width;
    /**
     * Total pixel height
     */
    @DatabaseField
    public int height;
    /**
     * Hexadecimal colour of top pixel
     */
    @DatabaseField
    public String topPixelColour;
    /**
     * Hexadecimal colour of function bottom pixel
     */
    @DatabaseField
    public String bottomPixelColour;
    /**
     * Hexadecimal colour of function status pixel
     */
    @DatabaseField
    public String statusPixelColour;
    @DatabaseField
    public String layerParent;
    @DatabaseField
    public long size;
    /**
     * Holds one of the QUEUE_IMG_STATUS_* values; negative values are failures and 0 to 5 follow
     * the upload steps in order.
     */
    @DatabaseField
    public int status;
    /**
     * Do we need to upload the canvas file or the image file
     */
    @DatabaseField
    public transient int uploadState = UPLOAD_NONE;

    /* Local attributes */
    @DatabaseField
    public transient String thumbFileUri;

    @DatabaseField
    public transient String imageFileUri;

    @Override
    public Entity getParent() {
        return parent;
    }

    @Override
    public String getParentUid() {
        // Throws NullPointerException when no parent has been set.
        return parent.uuid;
    }

    @Override
    public void setParent(Entity parent) {
        // Any Entity that is not a Project fails here with ClassCastException.
        this.parent = (Project)parent;
    }
}
