/*
 * Overlay that places a pop-up pair of link and delete buttons next to a hotspot chosen in the
 * editor. showButtonsFor records the spot, picks a place above or below it, keeps the buttons
 * inside the layer and scales them in. refreshSelection matches the recorded spot by uuid against
 * a new hotspot list. Taps on the buttons go to the editor set through setEditor, together with
 * the current spot.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.app.activities.HotspotEditorFragment;
import com.dorvoto.db.entities.HotSpot;

import java.util.List;

public class HotspotButtonLayer extends FrameLayout implements View.OnClickListener {

    private View buttonsView;
    private HotspotEditorFragment editor;
    /**
     * A single params object is reused for every placement, and its margins hold the buttons'
     * position inside the layer.
     */
    private LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
    private int buttonMargin;

    private TextView removeText;
    /**
     * Spot the buttons act on; null once it is missing from a refreshed list.
     */
    private HotSpot selectedSpot;

    private Animation showAnimation;
    private Animation hideAnimation;

    public HotspotButtonLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonsView = inflate(context, R.layout.widget_hotspot_buttons, null);
        buttonsView.setLayoutParams(buttonParams);
        buttonMargin = (int) getResources().getDimension(R.dimen.hotspot_editor_buttons_margin);
        removeText = (TextView) buttonsView.findViewById(R.id.hotspot_remove_btn_txt);
        this.addView(buttonsView);
        // INVISIBLE rather than GONE, so the buttons are still measured and their width and height
        // are known when first positioned.
        buttonsView.setVisibility(View.INVISIBLE);

        // Grows from nothing to full size, pivoting on the bottom centre, which suits buttons
        // placed above the spot.
        showAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, 1f);

        showAnimation.setDuration(200);


        // Same growth pivoting on the top centre, used when the buttons sit below the spot.
        hideAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, 0f);
        hideAnimation.setDuration(200);
    }

    /**
     * Pins i into [min, max]; max wins if min exceeds it, e.g. clamp(5, 0, -3) gives -3.
     */
    private int clamp(int i, int min, int max) {
        return Math.min(Math.max(i, min), max);
    }

    public void hideButtons() {
        buttonsView.setVisibility(View.INVISIBLE);
    }

    public void showButtonsFor(HotSpot spot, Rect spotBounds) {
        selectedSpot = spot;

        // Clone spots get the remove-all label.
        removeText.setText(
                spot.isClone() ? R.string.hotspot_button_remove_all : R.string.hotspot_button_remove_normal
        );

        int top;
        Animation showHideAnimation;

        // Buttons go above the hotspot unless there is room only below it
        if (getHeight() - spotBounds.bottom >= (buttonsView.getHeight() + buttonMargin)) {
            // With room below and too little above, the buttons go below: layer 1000, buttons 100,
            // margin 20, spot top 80 and bottom 300 leave 700 below, and 80 <= 120, so top is 320.
            if (spotBounds.top <= (buttonsView.getHeight() + buttonMargin)) {
                top = spotBounds.bottom + buttonMargin;
                showHideAnimation = hideAnimation;
            } else {
                top = spotBounds.top - buttonMargin - buttonsView.getHeight();
                showHideAnimation = showAnimation;
            }
        } else {
            // Without room below, the buttons go above even if they overflow the top, which the
            // clamp then corrects.
            top = spotBounds.top - buttonMargin - buttonsView.getHeight();
            showHideAnimation = showAnimation;
        }

        // Keeps the buttons inside the layer; left centres them on the spot, e.g. centre 50 and
        // width 200 give -50, clamped to 0.
        top = clamp(top, 0, getHeight() - buttonsView.getHeight());
        int left = clamp(spotBounds.centerX() - (buttonsView.getWidth() / 2), 0, getWidth() - buttonsView.getWidth());

        // The position lives in the margins, so requestLayout is needed for the FrameLayout to
        // move the buttons.
        buttonParams.setMargins(left, top, 0, 0);
        buttonsView.setLayoutParams(buttonParams);
        this.requestLayout();
        buttonsView.setVisibility(View.VISIBLE);
        buttonsView.startAnimation(showHideAnimation);

        // Listeners are set on every show, and onClick reads selectedSpot at tap time.
        buttonsView.findViewById(R.id.link_button).setOnClickListener(this);
        buttonsView.findViewById(R.id.delete_button).setOnClickListener(this);
    }

    public void refreshSelection(List<HotSpot> hotspots) {
        // A null list drops the selection, a list without the selected uuid hides the buttons, and
        // a match replaces the stored spot with the new object.
        if (hotspots != null) {
            if (selectedSpot != null) {
                boolean found = false;

                for (HotSpot spot : hotspots) {
                    if (spot.uuid.equals(selectedSpot.uuid)) {
                        found = true;
                        selectedSpot = spot;
                        break;
                    }
                }

                if (!found) {
                    hideButtons();
                    selectedSpot = null;
                }
            }
        } else {
            hideButtons();
            selectedSpot = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (selectedSpot != null) {
            // setEditor must have been called before a tap; any click other than the link button
            // is handled as removal.
            if (view.getId() == R.id.link_button) {
                editor.openLinkActivity(editor, selectedSpot);
            } else {
                editor.removeHotspot(editor, selectedSpot);
            }
        }
    }

    public void setEditor(HotspotEditorFragment editor) {
        this.editor = editor;
    }
}
