/*
 * Uploads the image file of a Content or AppIcon and then stores the server's refreshed copy of
 * that entity. Nothing is sent unless both the parent project and the entity already have server
 * ids. A missing or empty local file marks the entity as finally failed instead. After a
 * successful upload the entity is fetched again on the data queue and saved only if the local row
 * still points at the uploaded file. runSync turns a response whose url is not an image url into
 * an IllegalStateException.
 */
package com.dorvoto.sync.calls;

import android.content.Context;

import app.db.dao.ProjectDao;
import app.db.dao.AppIconCache;
import app.db.dao.ContentCache;
import app.canvas.ImageUrls;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.AppIcon;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncQueue;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutionException;

/**
 * Upload images to server for existing content
 */
public class SyncImagesCall extends SyncCall {

    /**
     * The entity to upload; any instance that is not a Content is cast to AppIcon.
     */
    private ContentBase image;

    public SyncImagesCall(Context context, ContentBase image) {
        // The id depends only on the uuid, so any two uploads for the same image share an id and
        // meet in coalesceQueued.
        super(context, "image-upload-"+image.uuid);
        this.image = image;
    }

    /**
     * The newer call is kept in place of this queued upload that has the same id, as it holds the
     * image as stored last (a screen queued for upload before its sync may have no server id).
     */
    @Override
    public SyncCall coalesceQueued(SyncCall newCall) {
        // A call with a different id gets null back and is not merged.
        if(newCall.getId().equals(getId())) {
            mergeDefaults(this, newCall, false);
            return(newCall);
        }
        return(null);
    }

    private boolean hasServerReturnedBlankImage(ContentBase content) {
        String uuid = content.uuid;
        return uuid == null || uuid.trim().equals("") || content.width == 0 || content.height == 0;
    }

    /**
     * Returns false only when the URI resolves to a file that is missing or empty. In that case
     * the file URIs are cleared, the status is set to final upload error, and the row is saved
     * through the matching dao. Any exception, such as a null or malformed URI, is printed and
     * counts as available, so upload goes on and parses the URI again.
     */
    private boolean isLocalFileStillAvailable(DbHelper db, Project proj, ContentBase content) {
        try {
            File imgFile = new File(new URI(content.imageFileUri));
            if(!imgFile.exists() || imgFile.length()<=0) {
                content.imageFileUri = null;
                content.thumbFileUri = null;
                content.status = ContentBase.QUEUE_IMG_STATUS_UPLOAD_ERROR_FINAL;

                String projectUid = content.getParentUid();
                if(content instanceof Content) {
                    Content img = (Content)content;
                    db.getContentDao().updateEntityTracked(projectUid, img, false);
                    db.getContentDao().notifyChanged();
                } else {
                    AppIcon appIcon = (AppIcon)content;
                    db.getAppIconDao().updateEntityTracked(projectUid, appIcon, false);
                    db.getAppIconDao().notifyChanged();
                }

                return(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return(true);
    }

    /**
     * Returns false only when the server's response url is not an image url. Skipped cases return
     * true, so runSync treats them as success.
     */
    private boolean upload(final DbHelper db, final RestApi api, final ContentBase content)
            throws InterruptedException, URISyntaxException, ExecutionException {

        final ProjectDao projectCache = db.getProjectDao();
        final ContentCache contentCache = db.getContentDao();
        final AppIconCache appIconCache = db.getAppIconDao();

        final String projectUid = content.getParentUid();

        Project proj = projectCache.findByUuid(projectUid);

        // Captured before the upload so the later save can tell whether the local row was
        // re-pointed at another file in the meantime.
        final String fileUrl = content.imageFileUri;

        // The upload is keyed by the server ids of both project and entity. If either is zero or
        // less, nothing is sent and true is returned.
        if(proj!=null && proj.getServerId()>0 && content.getServerId()>0) {

            // a missing local file has been reset for re-upload, nothing to send now
            if(!isLocalFileStillAvailable(db, proj, content)) {
                return true;
            }

            final RestApi.ProgressListener listener = new RestApi.ProgressListener() {
                @Override
                public void onUpdate(long progress) {
                    setProgress(progress);
                }
            };

            // The follow-up database write runs on the data queue and is waited for, so it is
            // ordered with the other data calls.
            final SyncQueue dataQueue = getSyncService().getDataQueue();

            final File file = new File(new URI(content.imageFileUri));

            if(content instanceof Content) {
                // Upload Content
                final Project project = proj;
                // get() blocks until the upload ends; a failed request leaves runSync as an
                // ExecutionException.
                ApiRequest.Future<Content> future = api.uploadContentImg(file, proj, (Content)content, listener);
                final Content postContent = future.get();

                if(!ImageUrls.isImageUrl(postContent.url)) {
                    return(false);
                }

                dataQueue.runOnQueueAndWait(new SyncQueue.QueueRunner() {
                    @Override
                    public void call() throws InterruptedException, ExecutionException {
                        // The entity is fetched again by its server id, and the local file URIs
                        // and seq are copied onto it, so the saved row keeps them.
                        Content post = api.serialGetContent(project, content.id).get();
                        post.setParent(project);
                        post.imageFileUri = content.imageFileUri;
                        post.thumbFileUri = content.thumbFileUri;
                        post.seq = ((Content)content).seq;
                        Content dbContent = contentCache.findExisting(post);

                        // Saves only if the call is not canceled, a local row exists, and that row
                        // still holds fileUrl. For example, if file A was uploaded but the user
                        // meanwhile switched to file B, the URIs differ and B keeps its pending
                        // upload.
                        if (!isCanceled() && dbContent != null && fileUrl.equals(dbContent.imageFileUri))
                        {
                            contentCache.saveEntity(post);
                            // Clearing UPLOAD_IMAGE on the saved uuid marks the image as uploaded.
                            contentCache.clearUploadFlags(post.uuid, ContentBase.UPLOAD_IMAGE);
                            contentCache.notifyChanged();
                        }
                    }
                });
            } else {
                // Upload App Icon
                final Project project = proj;
                ApiRequest.Future<AppIcon> future = api.uploadAppIconImg(file, proj, (AppIcon)content, listener);
                final AppIcon postIcon = future.get();

                if(!ImageUrls.isImageUrl(postIcon.url)) {
                    return(false);
                }

                dataQueue.runOnQueueAndWait(new SyncQueue.QueueRunner() {
                    @Override
                    public void call() throws InterruptedException, ExecutionException {
                        // Same refetch and guarded save as for content; icons carry no seq.
                        AppIcon post = api.serialGetAppIcon(project, content.id).get();
                        post.setParent(project);
                        post.imageFileUri = content.imageFileUri;
                        post.thumbFileUri = content.thumbFileUri;
                        AppIcon dbIcon = appIconCache.findExisting(post);

                        if (!isCanceled() && dbIcon != null && fileUrl.equals(dbIcon.imageFileUri))
                        {
                            appIconCache.saveEntity(post);
                            appIconCache.clearUploadFlags(post.uuid, ContentBase.UPLOAD_IMAGE);
                            appIconCache.notifyChanged();
                        }
                    }
                });
            }
        }

        return(true);
    }

    /**
     * Runs the sync call
     */
    @Override
    public void runSync(DbHelper db, RestApi api) throws InterruptedException, URISyntaxException, ExecutionException {

	    // The only failure that upload reports itself is a non-image url; request failures arrive
	    // as exceptions.
	    if(!upload(db, api, image)) {
            throw new IllegalStateException("Image Upload Fail");
        }
    }
}
