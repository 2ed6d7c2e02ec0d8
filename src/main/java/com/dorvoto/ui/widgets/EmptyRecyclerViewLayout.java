package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds a list and its empty state as children and shows one of them, chosen by id.
 */
public class EmptyRecyclerViewLayout extends FrameLayout {

    private int displayedId = -1;

    public EmptyRecyclerViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the child with this id and hides the others; -1 hides them all.
     */
    public void setDisplayedId(int id) {
        displayedId = id;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(child.getId() == id ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Answers for the shown child, so a SwipeRefreshLayout around this only refreshes once the
     * list is scrolled to its top.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        View shown = displayedId == -1 ? null : findViewById(displayedId);
        return shown != null && shown.canScrollVertically(direction);
    }
}
