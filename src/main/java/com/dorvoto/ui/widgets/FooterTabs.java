/*
 * Horizontal scrolling row of icon tabs that share the available width. Each tab view carries its
 * TabItem as a tag. Clicks pass that item to the registered listener, and setSelected marks the
 * children whose item index matches.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorvoto.R;

public class FooterTabs extends HorizontalScrollView implements View.OnClickListener {
    private TabRow tabRow;
    private TabClickListener listener;

    public FooterTabs(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Lets the tab row stretch to the viewport width when the tabs are narrower than it.
        setFillViewport(true);
        tabRow = new TabRow(context);
        addView(tabRow);
    }

    public void addTab(TabItem item) {
        insertTab(item, false);
    }


    public void insertTab(TabItem item, boolean isLast) {
        // Inflated without a parent; the weight-1 params added below make the tabs split spare
        // width equally.
        ViewGroup insert = (ViewGroup) inflate(getContext(), R.layout.widget_footer_tab, null);

        insert.setOnClickListener(this);

        ImageView icon = (ImageView) insert.findViewById(R.id.icon_view);

        icon.setImageResource(item.iconResId);
        insert.setTag(item);

        tabRow.addView(insert, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));

        // isLast runs a selection pass for the new item's index over the tabs added so far.
        if (isLast) {
            setSelected(item.index);
        }
    }

    public void onClick(View v) {
        // The tag set in insertTab identifies the tapped tab; with no listener the click is
        // ignored.
        TabItem treatedItem = (TabItem) v.getTag();

        if (listener != null) {
            listener.onTabClick(treatedItem);
        }
    }

    public void setOnButtonClickListener(TabClickListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        for (int i = 0; i < tabRow.getChildCount(); i++) {
            View v = tabRow.getChildAt(i);
            TabItem item = (TabItem) v.getTag();

            // Each tab whose item index matches is selected and all others are cleared, so an
            // unknown index deselects every tab.
            v.setSelected(index == item.index);
        }
    }

    public void setSelected(TabItem item) {
        setSelected(item.index);
    }

    public interface TabClickListener {
        public void onTabClick(TabItem item);
    }

    public static class TabItem {
        private int iconResId;
        /**
         * Index used for selection matching, not the tab's position in the row.
         */
        public int index;

        public TabItem(int index, int iconResId, int selectionResId) {
            this.index = index;
            this.iconResId = iconResId;
        }
    }

    private class TabRow extends LinearLayout {

        public TabRow(Context context) {
            super(context, null);

            setOrientation(HORIZONTAL);
        }
    }
}
