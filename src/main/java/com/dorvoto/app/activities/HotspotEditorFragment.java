/*
 * Shows one content image in a zoomable drag view and lets the user place, move, link and delete
 * rectangular hotspots on it. Hotspots come from two sources: rows loaded from the database by a
 * loader keyed on the content uuid, and unsaved local ones kept in a parcelable map that survives
 * instance-state saves. Both are merged into one list and pushed to the drag view and button layer
 * after every change. Image loading goes through ImageService, whose callbacks feed setImage to
 * pick the loading, failed or shown state. Edits to stored hotspots go through the DAO, then are
 * queued as sync calls on the host activity; a local hotspot becomes stored when the link activity
 * returns a result for it.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.canvas.ImageUrls;
import app.canvas.TransitionType;
import app.canvas.ViewFader;

import com.dorvoto.R;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.Entity;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteListLoader;
import com.dorvoto.sync.calls.SyncEntityCall;
import com.dorvoto.sync.calls.UpdateHotspotDataCall;
import com.dorvoto.ui.widgets.HotspotButtonLayer;
import com.dorvoto.ui.widgets.HotspotDragView;
import com.dorvoto.ui.widgets.PinchBitmapView;

import app.db.dao.ContentCache;
import app.db.dao.HotSpotDao;
import app.db.dao.ProjectDao;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class HotspotEditorFragment extends Fragment implements
        ImageService.ImgListener,
        PinchBitmapView.InnerDragListener {
    /**
     * The content whose image and hotspots are being edited; swapped by setContentAndReload.
     */
    private Content content;

    private View loadingBitmap;
    private View failedBitmap;
    private TextView tapHint;
    private TextView failedText;
    private TextView zoomResetButton;
    private HotspotDragView hotspotDragView;

    private HotspotButtonLayer hotspotButtonLayer;

    private ImageService.ImgContainer imgContainer;

    /**
     * Unsaved hotspots that have not yet been bound to content in the database; restored from
     * saved state in onCreate.
     */
    private TempHotspotMap hotspotMap;
    /**
     * Hotspots from the database loader, null until the first load finishes or after a loader
     * reset.
     */
    private List<HotSpot> hotspots;
    /**
     * The merged list last pushed to the views; canReset needs it non-null and empty.
     */
    private List<HotSpot> loadedHotspots;

    private ViewFader zoomResetHelper;
    private ViewFader tapHintHelper;

    private ProjectDao projectDao;
    private ContentCache contentDao;
    private HotSpotDao hotSpotDao;

    private HotspotActivity activity;
    private Project project;

    public interface HotspotEditorCallbacks {
        void onEditorActiveChanged(boolean active);
    }

    /**
     * True only when an image is shown, the view is not zoomed in and the merged hotspot list is
     * known to be empty; every call site uses it to decide whether the tap hint fades in.
     */
    private boolean canReset() {
        return hotspotDragView.getBitmap() != null
                && !hotspotDragView.isZoomedIn()
                && loadedHotspots != null
                && loadedHotspots.size() == 0;
    }

    /**
     * Holds the fragment directly and forwards each load result to it, so the fragment's merged
     * lists follow the database.
     */
    private static class HotspotLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<HotSpot>> {
        private HotspotEditorFragment hotspotFragment;

        public HotspotLoaderCallbacks(HotspotEditorFragment hotspotFragment) {
            this.hotspotFragment = hotspotFragment;
        }

        @Override
        public void onLoadFinished(Loader<List<HotSpot>> loader, List<HotSpot> hotspots) {
            hotspotFragment.onHotspotsLoaded(hotspots);
        }

        @Override
        public Loader<List<HotSpot>> onCreateLoader(int id, final Bundle args) {
            // The content uuid put into the bundle by setContentAndReload; it limits the query to
            // that content's hotspots.
            final String parentId = args.getString("parent-id");
            return new OrmLiteListLoader<HotSpot>(hotspotFragment.getContext(), HotSpotDao.hotspotsUri) {
                @Override
                protected List<HotSpot> queryForAll(DbHelper dbHelper) {
                    return dbHelper.getHotSpotDao().listAll(false, parentId);
                }
            };
        }

        @Override
        public void onLoaderReset(Loader<List<HotSpot>> loader) {
            // A reset passes null, which mergeHotspots treats like an empty list, so only local
            // hotspots stay shown.
            hotspotFragment.onHotspotsLoaded(null);
        }
    }


    /**
     * Builds a new list each time, database hotspots first and local ones after, skipping null or
     * empty sources; two stored and one local hotspot give a list of three in that order.
     */
    private void mergeHotspots(List<HotSpot> db, List<HotSpot> tmp) {
        List<HotSpot> combined = new ArrayList<>();
        if (db != null && !db.isEmpty()) {
            combined.addAll(db);
        }
        if (tmp != null && !tmp.isEmpty()) {
            combined.addAll(tmp);
        }
        updateHotspotViews(combined);
    }

    private void onHotspotsLoaded(List<HotSpot> hotspots) {
        // Kept so refreshHotspots can re-merge after a local change without rerunning the query.
        this.hotspots = hotspots;
        mergeHotspots(hotspots, hotspotMap.getHotspots());
    }

    /**
     * Re-merges the last database result with the current local map; called after each change to
     * the map.
     */
    private void refreshHotspots() {
        mergeHotspots(hotspots, hotspotMap.getHotspots());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the cancel in onStop, so the image request restarts whenever the fragment
        // comes back.
        loadContentImage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only local hotspots are parcelled; stored ones are reloaded from the database.
        outState.putParcelable("temp-hotspots", hotspotMap);
    }

    private void cancelImageRequest() {
        if (this.imgContainer != null) {
            this.imgContainer.cancelRequest();
            // Clears the shown bitmap with -1 dimensions and an empty name so a cancelled request
            // leaves no stale image; nothing happens when no request exists.
            this.hotspotDragView.setBitmap(null, -1, -1, "");
        }
    }

    private void loadContentImage() {
        // Start the image loading process.
        String imgUrlThumbnail = ImageUrls.getThumbUrl(this.getContext(), this.content);
        String imgUrl = ImageUrls.getImageUrl(this.getContext(), this.content);
        // The fragment is the listener, so later results arrive through onResponse or
        // onErrorResponse.
        ImageService.ImgContainer container = ImageService.loadImage(this.getContext(), imgUrl, imgUrlThumbnail, this);
        // done is false here, so a container with no bitmap yet shows the loading state rather
        // than an error.
        this.setImage(container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        this.cancelImageRequest();
    }

    @Override
    public void onDragStarted() {
        // Both the zoom reset button and the tap hint fade out while the user drags.
        zoomResetHelper.fadeAlpha(false);
        tapHintHelper.fadeAlpha(false);
    }

    @Override
    public void onDirectionChanged(int direction) {
        // A positive direction shows the zoom reset button; any other value hides it and shows the
        // hint only if canReset holds.
        if (direction > 0) {
            zoomResetHelper.fadeAlpha(true);
        } else {
            zoomResetHelper.fadeAlpha(false);
            tapHintHelper.fadeAlpha(canReset());
        }
    }

    @Override
    public void onInnerDraggingChanged(boolean active) {
        // The host activity must implement HotspotEditorCallbacks or the cast throws; a null
        // activity while detached is skipped.
        HotspotEditorCallbacks callbacks = (HotspotEditorCallbacks) getActivity();
        if (callbacks != null) {
            callbacks.onEditorActiveChanged(active);
        }
    }

    /**
     * Compares by uuid, so two different objects for the same content count as the same; two nulls
     * also count as the same.
     */
    private boolean isSameContent(Content newContent) {
        if (content == null && newContent == null) {
            return true;
        }

        if (content == null && newContent != null) {
            return false;
        }

        return TextUtils.equals(content.uuid, newContent.uuid);
    }

    /**
     * A hotspot not found by findExisting is local, so its new coordinates go into the temporary
     * map; a stored one has its coordinates copied in the database, listeners are notified, and an
     * update for its original record is queued for sync. Either way the passed fragment redraws
     * it.
     */
    public void saveHotspot(HotspotEditorFragment fragment, HotSpot hotspot) {
        // Is it a local hotspot or already saved against this content?
        HotSpot hotSpot = hotSpotDao.findExisting(hotspot);
        if (hotSpot == null) {
            hotspotMap.updateHotspot(hotspot);
            refreshHotspots();
        } else {
            hotSpotDao.copyCoordinates(this.project, hotspot);

            hotSpotDao.notifyChanged();
            HotSpot originalHotspot = hotSpotDao.resolveOriginal(hotspot);
            activity.addSyncCall(new UpdateHotspotDataCall(this.getContext(), this.project, content, originalHotspot));
        }
        fragment.showHotspot(hotspot);
    }

    public void setContent(Content newContent) {
        setContentAndReload(newContent, false);
    }

    public void setContentAndReload(Content newContent, boolean forceReload) {
        boolean sameContent = isSameContent(newContent);

        // Assigned before the image load, which reads this.content for its URLs.
        this.content = newContent;

        // Reloads the image only when the uuid changes or a reload is forced, so reselecting the
        // same content keeps the shown bitmap.
        if (!sameContent || forceReload) {
            // Start the image loading process.
            loadContentImage();
        }

        // Remember the current image uuid in the fragment arguments.
        this.getArguments().putString("image-data-uid", newContent.uuid);

        // Load the hotspots of the new content.
        LoaderManager manager = this.getLoaderManager();
        Bundle bundle = new Bundle();
        bundle.putString("parent-id", newContent.uuid);
        // restartLoader with the fixed id 2 replaces the previous content's query instead of
        // reusing its results.
        manager.restartLoader(2, bundle, new HotspotLoaderCallbacks(this));
    }

    public void updateHotspotViews(List<HotSpot> hotspots) {
        // Stored before the bitmap check so setImage can push this list once an image arrives.
        this.loadedHotspots = hotspots;
        tapHintHelper.fadeAlpha(canReset());
        // The drag view only gets hotspots once it holds a bitmap; setImage calls back here after
        // setting one.
        if (hotspotDragView.getBitmap() != null){
            hotspotDragView.setHotspots(loadedHotspots);
        }
        hotspotButtonLayer.refreshSelection(loadedHotspots);
    }

    public void selectHotspot(HotSpot newHotspot) {
        hotspotDragView.setSelected(newHotspot.uuid);
    }

    public void showHotspot(HotSpot hotspot) {
        hotspotDragView.refreshHotspot(hotspot);
    }

    /**
     * Prefers the full bitmap, falls back to the thumbnail, hides both overlays, then picks one of
     * four states in order: no URL and a status outside the two processing ones shows a failure
     * naming the status; a URL and a bitmap shows the image; a URL with no bitmap after a finished
     * request shows an IO error; anything else clears hotspots and shows loading. For example, the
     * first call from loadContentImage with nothing cached shows loading, and a later error
     * callback with done true and both bitmaps null shows the IO error.
     */
    public void setImage(ImageService.ImgContainer imgContainer, boolean done) {
        // A different earlier request is cancelled first so its late result can't replace the new
        // image.
        if (this.imgContainer != null && this.imgContainer != imgContainer) {
            cancelImageRequest();
        }
        this.imgContainer = imgContainer;
        Bitmap bitmap = null;

        if (imgContainer != null) {
            bitmap = imgContainer.getBitmap();

            // If we cannot load the full-sized Bitmap, temporarily use the thumbnail.
            if (bitmap == null) {
                bitmap = imgContainer.getBitmapThumb();
            }
        }
        this.failedBitmap.setVisibility(View.INVISIBLE);
        this.loadingBitmap.setVisibility(View.INVISIBLE);
        String message;
        String imageUrl = ImageUrls.getImageUrl(getContext(), this.content);
        // Without an image url, statuses 2 and 7 keep showing the loading state.
        if (imageUrl == null && this.content.status != ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING &&
                this.content.status != ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING_NEW) {
            message = getResources().getString(
                    R.string.hotspot_image_failed_text, String.valueOf(this.content.status));
            this.failedBitmap.setVisibility(View.VISIBLE);
            this.failedText.setText(message);
        } else if (imageUrl != null && bitmap != null) {
            this.hotspotDragView.setBitmap(bitmap, this.content.width, this.content.height, this.content.name);
            this.loadingBitmap.setVisibility(View.INVISIBLE);
            // Re-pushes hotspots that may have loaded before the bitmap existed.
            updateHotspotViews(loadedHotspots);
        } else if (imageUrl != null && done) {
            // If the Bitmaps are both null and there was an IO error, show the failed message.
            message = this.getResources().getString(R.string.hotspot_image_io_error);
            this.failedBitmap.setVisibility(View.VISIBLE);
            this.failedText.setText(message);
        } else {
            this.hotspotDragView.clearHotspots();
            this.loadingBitmap.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResponse(ImageService.ImgContainer imageContainer, boolean cached, boolean done) {
        // Both callbacks pass done as true and let setImage choose the state from what the
        // container holds; the error itself is not inspected.
        this.setImage(imageContainer, true);
    }

    @Override
    public void onErrorResponse(ImageService.ImgContainer imageContainer, Throwable error, boolean cached) {
        this.setImage(imageContainer, true);
    }

    /**
     * Takes the content size minus 10 pixels of padding per side and clamps width to 10..300 and
     * height to 10..200; the biases of 1.0 leave the result unchanged. A 1000x150 image gives
     * 980x130 available and a 300x130 hotspot; a 15x15 image gives -5 available and a 10x10
     * hotspot.
     */
    public Point getHotspotSize() {
        final int MAX_HOTSPOT_WIDTH = 300;
        final int MIN_HOTSPOT_WIDTH = 10;
        final int MAX_HOTSPOT_HEIGHT = 200;
        final int MIN_HOTSPOT_HEIGHT = 10;

        final int paddingWidth = 10;
        final int paddingHeight = 10;
        final float hotspotWidthBias = 1.0f;
        final float hotspotHeightBias = 1.0f;
        int availableWidth = content.width - paddingWidth * 2;
        int availableHeight = content.height - paddingHeight * 2;
        int width = Math.min(MAX_HOTSPOT_WIDTH, Math.max(MIN_HOTSPOT_WIDTH, availableWidth));
        int height = Math.min(MAX_HOTSPOT_HEIGHT, Math.max(MIN_HOTSPOT_HEIGHT, availableHeight));
        return new Point((int) (width * hotspotWidthBias), (int) (height * hotspotHeightBias));
    }

    public Content getContent() {
        return content;
    }

    /**
     * Centers a default-sized box on the tapped point, then shifts it without resizing so it lies
     * inside the image. With a 1000x800 image, a 300x200 box and a tap at (50,700): the box starts
     * at (-100,600)-(200,800), the left shift of 100 moves it to (0,600)-(300,800), and the bottom
     * edge of 800 needs no shift.
     */
    public void createHotspotAt(int centerX, int centerY) {
        Point hotspotSize = getHotspotSize();

        int hotspotX = centerX - hotspotSize.x / 2;
        int hotspotY = centerY - hotspotSize.y / 2;
        int x2 = hotspotX + hotspotSize.x;
        int y2 = hotspotY + hotspotSize.y;

        // Clamp to the top-left corner of the image.
        if (hotspotX < 0) {
            int dx = 0 - hotspotX;
            hotspotX += dx;
            x2 += dx;
        }
        if (hotspotY < 0) {
            int dy = 0 - hotspotY;
            hotspotY += dy;
            y2 += dy;
        }

        // Clamp to the bottom-right corner of the image.
        if (x2 > content.width) {
            int dx = x2 - content.width;
            hotspotX -= dx;
            x2 -= dx;
        }
        if (y2 > content.height) {
            int dy = y2 - content.height;
            hotspotY -= dy;
            y2 -= dy;
        }

        // Width and height are passed, and createHotspot turns them back into right and bottom
        // edges.
        HotSpot newHotspot = hotspotMap.createHotspot(content, hotspotX, hotspotY, x2 - hotspotX, y2 - hotspotY);
        refreshHotspots();
        // Selection is by uuid, so the new hotspot is highlighted once the merged list reaches the
        // drag view.
        selectHotspot(newHotspot);
    }

    /**
     * Holds hotspots that exist only in the editor, and parcels them so they survive recreation of
     * the fragment.
     */
    private static class TempHotspotMap implements Parcelable {

        private List<HotSpot> hotspots = new ArrayList<>();

        private TempHotspotMap() {
        }

        private void addHotspot(HotSpot hotspot) {
            hotspots.add(hotspot);
        }

        /**
         * Removes and returns the first hotspot with a matching uuid, or null if none matches.
         */
        private HotSpot removeHotspotByUuid(String uuid) {
            for (int i = 0; i < hotspots.size(); i++) {
                HotSpot hs = hotspots.get(i);
                if (hs.uuid.equals(uuid)) {
                    hotspots.remove(hs);
                    return hs;
                }
            }
            return null;
        }

        /**
         * Copies only the four edges onto the stored entry with the same uuid; an unknown uuid
         * changes nothing.
         */
        private void updateHotspot(HotSpot hotspot) {
            for (int i = 0; i < hotspots.size(); i++) {
                HotSpot hs = hotspots.get(i);
                if (hs.uuid.equals(hotspot.uuid)) {
                    hs.x = hotspot.x;
                    hs.y = hotspot.y;
                    hs.x2 = hotspot.x2;
                    hs.y2 = hotspot.y2;
                    return;
                }
            }
        }

        /**
         * Reads fields in the same order writeToParcel writes them; only uuid, edges and owner key
         * are restored, so other fields such as the parent start unset.
         */
        private TempHotspotMap(Parcel in) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                HotSpot hotspot = new HotSpot();
                hotspot.uuid = in.readString();
                hotspot.x = in.readInt();
                hotspot.x2 = in.readInt();
                hotspot.y = in.readInt();
                hotspot.y2 = in.readInt();
                hotspot.imgOwnerFk = in.readLong();
                hotspots.add(hotspot);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public HotSpot createHotspot(Content parent, int x, int y, int w, int h) {
            HotSpot hotspot = new HotSpot();
            hotspot.setParent(parent);
            hotspot.imgOwnerFk = parent.getServerId();
            hotspot.x = x;
            // Edges are stored, not sizes: x 0 with width 300 gives x2 300.
            hotspot.x2 = x + w;
            hotspot.y = y;
            hotspot.y2 = y + h;

            addHotspot(hotspot);
            return hotspot;
        }

        public List<HotSpot> getHotspots() {
            return hotspots;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The count comes first so the reading constructor knows how many records follow.
            dest.writeInt(hotspots.size());
            for (HotSpot hotspot : hotspots) {
                dest.writeString(hotspot.uuid);
                dest.writeInt(hotspot.x);
                dest.writeInt(hotspot.x2);
                dest.writeInt(hotspot.y);
                dest.writeInt(hotspot.y2);
                dest.writeLong(hotspot.imgOwnerFk);
            }
        }

        public static final Creator<TempHotspotMap> CREATOR = new Creator<TempHotspotMap>() {
            @Override
            public TempHotspotMap createFromParcel(Parcel in) {
                return new TempHotspotMap(in);
            }

            @Override
            public TempHotspotMap[] newArray(int size) {
                return new TempHotspotMap[size];
            }
        };
    }

    /**
     * A local hotspot is just dropped from the temporary map; a stored one has its original record
     * resolved before it is removed in the database, and that original is queued for deletion on
     * the server.
     */
    public void removeHotspot(HotspotEditorFragment fragment, final HotSpot hotspot) {
        HotSpot existingHotspot = hotSpotDao.findExisting(hotspot);
        if (existingHotspot == null) {
            hotspotMap.removeHotspotByUuid(hotspot.uuid);
            refreshHotspots();
        } else {
            HotSpot originalHotspot = hotSpotDao.resolveOriginal(existingHotspot);
            hotSpotDao.removeHotspots(this.project.uuid, hotspot);
            hotSpotDao.notifyChanged();

            DeleteHotspotCall call = new DeleteHotspotCall(getContext(), this.project, originalHotspot);
            activity.addSyncCall(call);
        }
    }


    public void openLinkActivity(HotspotEditorFragment fragment, HotSpot hotspot) {
        Intent intent = new Intent(getContext(), LinkActivity.class);
        // Passes the hotspot's current transition and linked content, or null when nothing is
        // linked, so the link screen opens with the existing choice.
        TransitionType transitionType = TransitionType.getFromServerKey(hotspot.transition);
        Entity linkedContent = contentDao.findDestImage(hotspot);

        intent.putExtra("hotspot-transition", transitionType);
        intent.putExtra("project-uid", this.project.uuid);
        intent.putExtra("hotspot-uid", hotspot.uuid);
        intent.putExtra("image-data-uid", this.content.uuid);
        intent.putExtra("linked-data-uid", linkedContent == null ? null : linkedContent.uuid);
        // The request code 5011 is the one onActivityResult checks.
        startActivityForResult(intent, 5011);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 5011) {
            // The link screen returns the hotspot uuid with the chosen link and transition.
            String linkImageUid = data.getStringExtra("linked-data-uid");
            String hotspotUid = data.getStringExtra("hotspot-uid");
            TransitionType transitionType = (TransitionType) data.getSerializableExtra("hotspot-transition");
            Content linkedContent = contentDao.findByUuid(linkImageUid);

            HotSpot hotspot = hotSpotDao.findByUuid(hotspotUid);
            // A hotspot missing from the database is local: it leaves the temporary map and is
            // bound to the content with its link, becoming stored, then queued for sync. If the
            // map has no such uuid either, nothing happens.
            if (hotspot == null) {
                hotspot = hotspotMap.removeHotspotByUuid(hotspotUid);
                if (hotspot != null) {
                    hotSpotDao.bindHotspot(this.content, hotspot, transitionType, linkedContent);
                    hotSpotDao.notifyChanged();

                    UpdateHotspotDataCall call = new UpdateHotspotDataCall(this.getContext(), this.project, content, hotspot);
                    activity.addSyncCall(call);
                }
            } else {
                // A stored hotspot gets its transition and link updated in place, and the update
                // for its original record is queued.
                HotSpot newHotspot = hotSpotDao.updateTransition(
                        this.content, transitionType, hotspotUid, linkedContent);

                HotSpot originalHotspot = hotSpotDao.resolveOriginal(newHotspot);

                hotSpotDao.notifyChanged();

                UpdateHotspotDataCall call = new UpdateHotspotDataCall(this.getContext(),
                        this.project, this.content, originalHotspot);
                activity.addSyncCall(call);
            }
        }
    }

    /**
     * Deletes a hotspot on the server, then purges the local row once the server call has
     * finished.
     */
    private static class DeleteHotspotCall extends SyncEntityCall {

        private HotSpot hotspot;
        private Project project;

        public DeleteHotspotCall(Context context, Project project, HotSpot hotspot) {
            super(context, hotspot, "hotspot", hotspot.uuid);
            this.hotspot = hotspot;
            this.project = project;
        }

        @Override
        public void runSync(DbHelper dbHelper, RestApi restApi) throws InterruptedException, ExecutionException {
            HotSpotDao hotSpotDao = dbHelper.getHotSpotDao();
            // Hotspots without a positive server id or not yet synced are skipped, since there is
            // nothing on the server to delete.
            if (hotspot.getServerId() > 0 && hotSpotDao.isSynced(hotspot)) {

                // get() blocks until the server delete completes; the local purge follows only
                // after it. The stored project carries the server id the editor's copy may lack.
                restApi.serialDeleteHotspot(dbHelper.getProjectDao().findExisting(project), hotspot).get();

                hotSpotDao.purgeIfDeleted(hotspot.uuid);
                hotSpotDao.notifyChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The DAOs are kept in fields and used after the helper is released.
        DbHelper dbHelper = DbHelper.get(getContext());
        hotSpotDao = dbHelper.getHotSpotDao();
        contentDao = dbHelper.getContentDao();
        projectDao = dbHelper.getProjectDao();
        DbHelper.releaseHelper();

        String projectUid = this.getArguments().getString("project-uid");
        project = projectDao.findByUuid(projectUid);

        String uid = this.getArguments().getString("image-data-uid");
        // content is assigned inside the argument, so isSameContent sees the same uuid and no
        // image load starts here; onResume starts it once the views exist. The hotspot loader is
        // still restarted.
        this.setContentAndReload(content = contentDao.findByUuid(uid), false);

        // Restores unsaved hotspots after recreation, otherwise starts with an empty map.
        hotspotMap = savedInstanceState == null ?
                new TempHotspotMap() : (TempHotspotMap) savedInstanceState.getParcelable("temp-hotspots");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so layout parameters come only from the layout file.
        View view = inflater.inflate(R.layout.fragment_hotspot_editor, null);

        // The cast fixes the host to HotspotActivity, whose addSyncCall queues the sync calls.
        activity = (HotspotActivity) getActivity();

        hotspotButtonLayer = view.findViewById(R.id.button_layer);
        hotspotButtonLayer.setEditor(this);
        tapHint = view.findViewById(R.id.tap_hint);
        tapHintHelper = new ViewFader(tapHint);

        hotspotDragView = view.findViewById(R.id.drag_view);
        hotspotDragView.setEditor(this);
        hotspotDragView.setButtonLayer(hotspotButtonLayer);

        // Dragging only while zoomed and no scaling below the start size.
        hotspotDragView.setDragWhenZoomOnly(true);
        hotspotDragView.setCanScaleDown(false);
        hotspotDragView.setOnInnerDragListener(this);
        // Layout changes can change the zoom state, so the hint is checked again on each one.
        hotspotDragView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                tapHintHelper.fadeAlpha(canReset());
            }
        });

        failedBitmap = view.findViewById(R.id.failed_bitmap);
        failedText = view.findViewById(R.id.failed_text);
        loadingBitmap = view.findViewById(R.id.loading_bitmap);

        zoomResetButton = view.findViewById(R.id.zoom_reset);
        zoomResetHelper = new ViewFader(zoomResetButton);
        zoomResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the zoom is reset, the hint is checked again and the reset button fades
                // out.
                hotspotDragView.resetInteraction();
                tapHintHelper.fadeAlpha(canReset());
                zoomResetHelper.fadeAlpha(false);
            }
        });
        return view;
    }

}
