/*
 * Frame that shows one content image for hotspot editing, stacking a drag view and a button layer
 * that both hold a reference back to this editor. setContent is the main entry. It swaps the image
 * request container, cancelling the previous one, and picks the full bitmap or else its thumbnail.
 * It then switches among the image, a loading overlay and a failure overlay by URL, status and
 * whether a load was attempted. The hotspot list is kept here and pushed to the drag view only
 * once that view has a bitmap, while the button layer receives it on every update.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.toolbox.ImageUrlUtil;

import java.util.List;

public class HotspotEditor extends FrameLayout {

    /**
     * Current hotspot list; reset to null when content with a different uuid arrives, and
     * re-pushed once a bitmap is shown.
     */
    private List<HotSpot> hotspotCursor;

    private Content content;
    private HotspotDragView dragView;
    private HotspotButtonLayer buttonLayer;

    private View failedView;
    private TextView failedText;
    private View loadingView;
    /**
     * Image request for the current content; cancelled when a different container replaces it or
     * on clear().
     */
    private ImageService.ImgContainer container;

    public HotspotEditor( Context context, AttributeSet attrs ) {
        super(context, attrs);

        inflate(context, R.layout.widget_hotspot_editor, this);
        buttonLayer = (HotspotButtonLayer) findViewById(R.id.button_layer);
        buttonLayer.setEditor(this);

        dragView = (HotspotDragView) findViewById(R.id.drag_view);
        dragView.setEditor(this);
        dragView.setButtonLayer(buttonLayer);

        failedView = findViewById(R.id.failed_bitmap);
        failedText = (TextView) findViewById(R.id.failed_text);
        loadingView = findViewById(R.id.loading_bitmap);
    }

    public final float getInitialContentScale() {
        // Scale that fits the whole image inside the drag view. For a 1000×500 image in a 500×400
        // view: min(0.5, 0.8) = 0.5. Returns -1 before any content is set.
        return content == null ? -1 : Math.min((float) dragView.getWidth() / content.width, (float) dragView.getHeight() / content.height);
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Public interface
    // ///////////////////////////////////////////////////////////////////////////

    public HotspotDragView getDragView() {
        return dragView;
    }

    public void setOnHotspotActionListener( OnHotspotActionListener onHotspotActionListener ) {
        this.onHotspotActionListener = onHotspotActionListener;
    }

    protected OnHotspotActionListener onHotspotActionListener;

    public void setLoadedFailed( String string ) {
        // Not yet implemented
    }

    private boolean isSameContent( Content content ) {
        // Content is matched by uuid rather than by reference, so a reloaded copy of the same item
        // keeps its hotspots.
        return this.content != null && content.uuid.equals(this.content.uuid);
    }

    public void clear() {
        if (container != null) {
            container.cancelRequest();
        }
    }

    public void setContent( Content content, ImageService.ImgContainer container, boolean hasAttemptedLoad ) {
        // Passing the same container again leaves its request running; only a different one
        // cancels the old request.
        if (this.container != null && this.container != container) {
            this.container.cancelRequest();
        }
        this.container = container;

        // Grab the most relevant bitmap we can. Prefer actual image, but fall back to the thumbnail
        Bitmap bitmap = null;
        if (container != null) {
            bitmap = container.getBitmap();
            if (bitmap == null) {
                bitmap = container.getBitmapThumb();
            }
        }

        // Must run before this.content is replaced, because isSameContent compares against the
        // previous content.
        if (!isSameContent(content)) {
            setHotspotCursor(null);
        }
        this.content = content;

        failedView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.INVISIBLE);

        String imageUrl = ImageUrlUtil.getImageUrl(getContext(), content);
        if (imageUrl == null) {
            // Statuses 2 and 7 are still being worked on, show loading; anything else failed
            if (content.status == ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING
                    || content.status == ContentBase.QUEUE_IMG_STATUS_UPLOAD_PROCESSING_NEW) {
                dragView.clearHotspots();
                loadingView.setVisibility(View.VISIBLE);
            } else {
                Resources res = getResources();
                // The failure text includes the numeric status.
                String failedTextStr = res.getString(R.string.hotspot_image_failed_text, String.valueOf(content.status));
                failedView.setVisibility(View.VISIBLE);
                failedText.setText(failedTextStr);
            }
        } else {
            if (bitmap != null) {
                dragView.setBitmap(bitmap, content.width, content.height, content.name);
                loadingView.setVisibility(View.INVISIBLE);
                // Re-pushes the kept list now that the drag view has a bitmap, since
                // setHotspotCursor skips the drag view while it has none.
                setHotspotCursor(hotspotCursor);
            } else {
                // A URL exists but no bitmap: show failure if a load was already tried, otherwise
                // keep showing loading.
                if (hasAttemptedLoad) {
                    failedView.setVisibility(View.VISIBLE);
                    Resources res = getResources();
                    failedText.setText(res.getString(R.string.hotspot_image_io_error));
                } else {
                    dragView.clearHotspots();
                    loadingView.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    public Point getBestNewHotspotSize() {

        // Create a new hotspot with size that appears correct to current zoom level
        float contentScale = Math.min((float) dragView.getWidth() / content.width, (float) dragView.getHeight() / content.height);

        // Base size is 300×200 view pixels, divided by the fit scale to get image pixels. With
        // scale 0.5 the hotspot is 600×400 in the image, so it appears 300×200 on screen.
        float width = 300;
        float height = 200;

        // Adjust the hotspot by the inverse of the zoom level
        width /= contentScale;
        height /= contentScale;

        return new Point((int) width, (int) height);
    }

    public void setHotspotCursor( List<HotSpot> cursor ) {
        hotspotCursor = cursor;

        if (dragView.getBitmap() != null) {
            dragView.updateHotspots(hotspotCursor);
        }

        buttonLayer.updateHotspot(hotspotCursor);
    }

    public void setSelected( HotSpot dbHotspot ) {
        dragView.setSelected(dbHotspot.uuid);
    }

    public void updateHotspot( HotSpot dbHotspot ) {
        dragView.updateHotspot(dbHotspot);
    }

    public Content getImageData() {
        return content;
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Nested classes/interfaces
    // ///////////////////////////////////////////////////////////////////////////

    public interface OnHotspotActionListener {
        void onDeleteHotspot( HotspotEditor editor, HotSpot dbHotspot );

        void onLinkHotspot( HotspotEditor editor, HotSpot dbHotspot );

        void onUpdateHotspotBounds( HotspotEditor editor, HotSpot dbHotspot );
    }

}
