/*
 * A ratio-sized tile that shows one transition's name in an unselected and a selected child,
 * switching between them with that transition's own animations. A flag tracks the selection, and
 * each change flips the view animator to its next child.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import app.canvas.TransitionType;

import com.dorvoto.R;

public class TransitionItem extends RatioFrameLayout {
    private TransitionType transition;
    private TextView unselectedText;
    private TextView selectedText;
    private CustomViewAnimator viewSwitcher;
    private boolean selected;

    public TransitionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_transition_item, this);

        unselectedText = (TextView) findViewById(R.id.unselected_text);
        selectedText = (TextView) findViewById(R.id.selected_text);
        viewSwitcher = (CustomViewAnimator) findViewById(R.id.view_switcher);
    }

    /**
     * Does nothing when the state is unchanged. showNext toggles between the two children, so the
     * flag and the shown child stay in step only through this method. A transition must be set
     * first.
     */
    public void updateSelection(boolean selected, boolean animate) {
        if (this.selected != selected) {
            this.selected = selected;

            TransitionType.AnimPair anims = transition.load(true);

            if (animate) {
                viewSwitcher.setInAnimation(anims.inAnimation);
                viewSwitcher.setOutAnimation(anims.outAnimation);
            } else {
                viewSwitcher.setInAnimation(null);
                viewSwitcher.setOutAnimation(null);
            }

            viewSwitcher.showNext();
        }
    }

    /**
     * A new type updates both labels and applies the selection without animation. For the same
     * type, only a change to selected animates, so deselecting is instant.
     */
    public void setTransition(TransitionType type, boolean selected) {
        if (type != transition) {
            transition = type;
            unselectedText.setText(type.getFriendlyName());
            selectedText.setText(transition.getFriendlyName());

            updateSelection(selected, false);
        } else {
            updateSelection(selected, selected);
        }
    }

    public TransitionType getTransition() {
        return transition;
    }
}
