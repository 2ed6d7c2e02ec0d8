/*
 * A grid cell card for one Content item, holding its thumbnail plus an "editing" label, a status
 * icon overlay and a foreground ripple. bind loads the thumbnail; the other methods switch the
 * overlay, label and foreground.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.canvas.ImageUrls;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.Content;

public class ImageGridItem extends RatioCardView {

    private ImageView imageView;
    private TextView editingLabel;
    private IconIndicatorOverlay iconOverlay;
    private Content content;
    private FrameLayout foreground;

    public ImageGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.widget_image_griditem, this);
        editingLabel = (TextView) findViewById(R.id.currently_editing);
        iconOverlay = (IconIndicatorOverlay) findViewById(R.id.iconOverlay);
        imageView = (ImageView) findViewById(R.id.imageview);
        foreground = (FrameLayout) findViewById(R.id.foreground);
    }

    /**
     * Keeps the content for getContent and loads its thumbnail URL into the image view.
     */
    public void bind(int position, Content content) {
        this.content = content;
        ImageService.loadThumb(getContext(),  imageView, ImageUrls.getThumbUrl(getContext(), content));
    }

    /**
     * The clickable and selectable setters each replace the foreground ripple drawable.
     */
    public void setClickableForeground() {
        foreground.setBackgroundResource(R.drawable.fg_item_ripple_clickable);
    }

    public Content getContent() {
        return content;
    }

    public void setIndicator(int iconRes, boolean spinning) {
        iconOverlay.setIndicator(iconRes, spinning);
    }

    public void setSelectableForeground() {
        foreground.setBackgroundResource(R.drawable.fg_item_ripple_selectable);
    }

    public void setEditingVisible(boolean visible) {
        // Uses INVISIBLE rather than GONE, so the label keeps its space in the layout.
        editingLabel.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Passes height divided by width, so 16 by 9 gives 0.5625.
     */
    public void setAspectRatio(float widthRatio, float heightRatio) {
        setLayoutHeightRatio(heightRatio / widthRatio);
    }
}
