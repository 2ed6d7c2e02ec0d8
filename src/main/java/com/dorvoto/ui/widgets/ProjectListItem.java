/*
 * A card for one project in a list. It inflates its layout, looks up its child views once, and
 * then offers setters for the frame preview, title, subtitle and touch feedback.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

import com.dorvoto.R;

public class ProjectListItem extends CardView {
    private FramedImgView framedImageView;
    private TtfTextView titleView;
    private TextView subtitleView;
    private IconIndicatorOverlay iconOverlay;
    private FrameLayout foreground;
    private ImageView avatarView;
    private LinearLayout textContainer;

    public ProjectListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_project_listitem, this);

        framedImageView = (FramedImgView) findViewById(R.id.framed_img_view);
        titleView = (TtfTextView) findViewById(R.id.project_title);
        subtitleView = (TextView) findViewById(R.id.project_text);
        iconOverlay = (IconIndicatorOverlay) findViewById(R.id.iconOverlay);
        foreground = (FrameLayout) findViewById(R.id.foreground);
        avatarView = (ImageView) findViewById(R.id.userAvatar);
        textContainer = (LinearLayout) findViewById(R.id.text_container);

        // Title and subtitle stay hidden until setTitle or setText receives non-null text.
        subtitleView.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);

        titleView.setAutoCapWords(true);
    }

    /**
     * Passes every argument through to the framed image view, which loads the preview.
     */
    public void bindProject(String projectKey, String versionKey, DeviceFrame frame, Orientation orientation, String frameUrl, int[] imgSize) {
        framedImageView.loadFrame(projectKey, versionKey, frame, orientation, frameUrl, imgSize);
    }

    /**
     * Only swaps the foreground ripple drawable between the selectable and clickable styles; the
     * item's data is untouched.
     */
    public void setDeleteMode(boolean deleteMode) {
        if (deleteMode) {
            foreground.setBackgroundResource(R.drawable.fg_item_ripple_selectable);
        } else {
            foreground.setBackgroundResource(R.drawable.fg_item_ripple_clickable);
        }
    }

    public void setText(String text) {
        subtitleView.setText(text);
        // An empty string still counts as text and leaves the subtitle visible; only null hides
        // it.
        subtitleView.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Follows the same null rule as setText.
     */
    public void setTitle(String title) {
        titleView.setText(title);
        titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
    }
}
