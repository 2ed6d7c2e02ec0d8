/*
 * Builds a two-level tool bar for a canvas editor. Tools registered with add and their filters
 * decide which icons appear in a scrolling icon row for the current element. An icon that has sub
 * options opens a row of text buttons, and a touch-catching glass pane is shown while that row is
 * open. setCanvasContext fills the icon row from the filters and showSubmenu opens or closes the
 * text row. Icon and button clicks both reach the OnToolButtonListener through fireToolPress, and
 * a button passes its submenu's tool as parent. The icon tree and the open submenu are saved as
 * Parcelable Items and rebuilt on restore.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.elements.CanvasElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolMenu extends RelativeLayout {

    public interface OnToolButtonListener {
        /**
         * Called with the pressed tool. For a button in the text submenu, parent is the tool of
         * the icon that opened it; an icon without sub options passes null.
         */
        void onActivateTool(Tool tool, Tool parent);
    }

    /**
     * Each constant holds whether it acts on an element and a drawable for its icon, where -1
     * means no icon. An Item whose tool has no icon and no text id gets its label from the
     * TextBinder.
     */
    public enum Tool {
        FILL_COLOR(true, R.drawable.icon_element_fill_color_states),
        TEXT_COLOR(true, R.drawable.icon_element_fill_color_states),
        BORDER_RADIUS(true, R.drawable.icon_element_border_radius_states),
        BORDER_OPTIONS(true, R.drawable.icon_element_stroke_states),
        BORDER_COLOR(true, -1),
        BORDER_WIDTH(true, -1),
        OPACITY(true, R.drawable.icon_element_opacity_states),
        FONT_OPTIONS(true, R.drawable.icon_element_typeface_states),
        FONT_TYPEFACE(true, -1),
        FONT_SIZE(true, -1),
        LINE_HEIGHT(true, R.drawable.icon_element_line_height_states),
        TEXT_ALIGN(true, R.drawable.icon_element_alignment_left_states),
        ZINDEX_UP(true, R.drawable.icon_element_forward_states),
        ZINDEX_DOWN(true, R.drawable.icon_element_backward_states),
        DELETE(true, R.drawable.icon_element_delete_states),
        IMG_REPLACE(true, R.drawable.icon_element_swap_image_states),
        IMG_GALLERY(false, -1),
        IMG_UNSPLASH(false, -1),
        IMG_RANDOM_USER(false, -1),
        IMG_ICON_FINDER(false, -1),
        PATH_WIDTH(true, R.drawable.icon_element_line_width_states),
        PATH_COLOR(true, R.drawable.icon_element_fill_color_states),
        NEW_TEXT(false, R.drawable.icon_newtext_default),
        NEW_OVAL(false, R.drawable.icon_new_ellipse_default),
        NEW_RECT(false, R.drawable.icon_new_rectangle_default),
        NEW_PATH(false, R.drawable.icon_new_freedraw_default),
        NEW_RASTER(false, R.drawable.icon_newimage_default);

        private boolean updatesElement;
        private int iconResId;

        Tool(boolean updatesElement, int iconResId) {
            this.updatesElement = updatesElement;
            this.iconResId = iconResId;
        }

        public boolean updatesElement() {
            return updatesElement;
        }
    }

    /**
     * A node of the menu tree. The icon row shows the root's sub options, and a node with its own
     * sub options opens them as text buttons. Nodes are Parcelable so the tree survives
     * instance-state saving.
     */
    public static class Item implements Parcelable {

        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel source) {
                return new Item(source);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        private List<Item> subOptions = new ArrayList<Item>();
        private int iconId;
        private int textId;
        private int textBg;
        private String textStr;
        private Tool tool;

        /**
         * Reads fields back in the order writeToParcel writes them. The enum travels as a
         * Serializable, and children are rebuilt recursively through CREATOR, so restored nodes
         * are new objects.
         */
        Item(Parcel in) {
            iconId = in.readInt();
            textId = in.readInt();
            textBg = in.readInt();
            textStr = in.readString();
            tool = (Tool) in.readSerializable();
            subOptions = in.createTypedArrayList(Item.CREATOR);
        }

        /**
         * The icon comes from the tool's own resource, or is -1 when tool is null, as for the
         * invisible root built by setCanvasContext.
         */
        Item(Tool tool, int textId, int textBg) {
            this.tool = tool;
            this.iconId = tool == null ? -1 : tool.iconResId;
            this.textId = textId;
            this.textBg = textBg;
        }

        /**
         * Builds a key from the tool ordinal followed by the keys of all children, each ending in
         * '-'. Example: a null-tool root holding FILL_COLOR (ordinal 0) and OPACITY (ordinal 6),
         * neither with children, gives "-0-6-". IconContainer uses this key to remember a scroll
         * position per icon set.
         */
        private String identifier() {
            StringBuilder n = new StringBuilder();
            if (tool != null) n.append(tool.ordinal());
            n.append('-');
            for (int i=0; i<subOptions.size(); i++) {
                n.append(subOptions.get(i).identifier());
            }
            return n.toString ();
        }

        /**
         * The second argument is stored as the button background and the text id stays -1. Unless
         * the tool has an icon, the label is then supplied by the TextBinder when the submenu
         * opens.
         */
        public void add(Tool tool, int textResId) {
            subOptions.add(new Item(tool, -1, textResId));
        }

        /**
         * When textResId is positive, ButtonContainer shows that resource instead of any bound
         * text.
         */
        public void add(Tool tool, int textResId, int bgResId) {
            subOptions.add(new Item(tool, textResId, bgResId));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Tool getTool() {
            return tool;
        }

        public void setText(String text) {
            textStr = text;
        }

        /**
         * Field order here must match Item(Parcel), since the parcel is read back positionally.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(iconId);
            dest.writeInt(textId);
            dest.writeInt(textBg);
            dest.writeString(textStr);
            dest.writeSerializable(tool);
            dest.writeTypedList(subOptions);
        }
    }

    /**
     * Visible only while a submenu is open, as set by showSubmenu. Any touch reaching it closes
     * the submenu, and returning false lets the same touch continue to the children.
     */
    public static class ButtonGlassPane extends FrameLayout {

        public ButtonGlassPane(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        private ToolMenu toolMenu;

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Relies on setToolMenu having been called; the ToolMenu constructor does this.
            toolMenu.showSubmenu(null);
            return false;
        }

        public void setToolMenu(ToolMenu toolMenu) {
            this.toolMenu = toolMenu;
        }

    }

    /**
     * Lays its children in one row and gives each at least an equal share of the inner width, so a
     * few buttons still fill the bar while wider children keep their own width.
     */
    public static class ButtonTray extends FrameLayout {

        public ButtonTray(Context context) {
            super(context);
        }

        public ButtonTray(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Set in onMeasure and read in onLayout, so layout relies on a measure pass having run
         * first.
         */
        private int minChildWidthWithMargin;

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = getPaddingLeft();

            for (int i=0; i<getChildCount(); i++) {
                MarginLayoutParams p = (MarginLayoutParams) getChildAt(i).getLayoutParams();

                View v = getChildAt(i);

                int w = v.getMeasuredWidth();
                int outW = w + p.leftMargin + p.rightMargin;
                // Example: with a share of 100 and margins of 5 on each side, a child measured at
                // 60 has an outer width of 70. It is stretched to 90 so that it still takes 100 in
                // total.
                if (outW < minChildWidthWithMargin) {
                    w = minChildWidthWithMargin - (p.leftMargin + p.rightMargin);
                }

                x += p.leftMargin;

                v.layout(
                        left + x,
                        p.topMargin + getPaddingTop(),
                        left + x + w,
                        bottom - (getPaddingBottom() + p.bottomMargin)
                );

                x += w + p.rightMargin;
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int paddingTop = getPaddingTop(),
                paddingBottom = getPaddingBottom();

            // Equal share of the inner width per child, margins included; the tray needs at least
            // one child here because the width is divided by the count. Example: a width of 400,
            // no padding and 4 children give 100.
            minChildWidthWithMargin =
                (width - (getPaddingLeft() + getPaddingRight()))
                    / getChildCount();

            int contentWidth = getPaddingLeft() + getPaddingRight();
            int contentHeight = 0;

            for (int i=0; i<getChildCount(); i++) {
                View v = getChildAt(i);
                ViewGroup.MarginLayoutParams p = (MarginLayoutParams) getChildAt(i).getLayoutParams();

                measureChild(v, widthMeasureSpec, heightMeasureSpec);
                // Width adds up, for each child, the larger of its outer width and its share, plus
                // padding. Height is the tallest child with margins and padding. The measure spec
                // modes are not applied to this result.
                contentWidth += Math.max(minChildWidthWithMargin,
                    v.getMeasuredWidth() + p.leftMargin + p.rightMargin);
                contentHeight = Math.max(
                    v.getMeasuredHeight() + p.topMargin + p.bottomMargin
                    + paddingTop + paddingBottom, contentHeight);
            }

            setMeasuredDimension(contentWidth, contentHeight);
        }

    }

    /**
     * Horizontally scrolling row of text buttons for the open submenu, one button per sub option
     * of the item passed to update.
     */
    public static class ButtonContainer extends HorizontalScrollView {

        private ViewGroup tray;
        private ToolMenu toolMenu;

        public ButtonContainer(Context context, AttributeSet attrs) {
            super(context, attrs);

            inflate(context, R.layout.widget_tool_text_bar, this);
            tray = (ViewGroup) findViewById(R.id.tray);
            setFillViewport(true);
            setHorizontalScrollBarEnabled(false);
        }

        /**
         * Rebuilds the buttons from scratch. Inflating with the tray as root appends the new
         * button, so it is taken as the tray's last child.
         */
        private void update(final Item root) {
            tray.removeAllViews();

            for (final Item item : root.subOptions) {
                inflate(getContext(), R.layout.widget_tool_text_button, tray);

                Button b = (Button) tray.getChildAt(tray.getChildCount() - 1);
                b.setBackgroundResource(item.textBg);
                // A positive text id wins; otherwise the text set through setText, usually by the
                // TextBinder, is shown.
                if (item.textId > 0) {
                    b.setText(item.textId);
                } else {
                    b.setText(item.textStr);
                }

                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The submenu's own tool is sent as parent so the listener knows which
                        // icon the choice belongs to.
                        toolMenu.fireToolPress(item.tool, root.tool);
                    }
                });
            }
        }

        public void setToolMenu(ToolMenu toolMenu) {
            this.toolMenu = toolMenu;
        }

    }

    /**
     * Click handler for icons that have sub options. It toggles the submenu: it closes it when the
     * glass pane is showing and otherwise opens parent's options.
     */
    private static class ShowButtonsListener implements OnClickListener {

        private ToolMenu toolMenu;
        private Item parent;
        private IconContainer trigger;

        public ShowButtonsListener(ToolMenu toolMenu, IconContainer trigger, Item parent) {
            this.toolMenu = toolMenu;
            this.parent = parent;
            this.trigger = trigger;
        }

        @Override
        public void onClick(View v) {
            toolMenu.showSubmenu(toolMenu.btnPane.getVisibility() == View.VISIBLE ?
                null : parent);
        }

    }

    /**
     * Scrolling row of icons, one per sub option of the root item. It remembers its scroll offset
     * for each icon set, keyed by Item.identifier, so showing the same set of tools again restores
     * the earlier offset.
     */
    public static class IconContainer extends HorizontalScrollView {

        private LinearLayout tray;
        private ToolMenu toolMenu;
        private Map<String, Integer> cachedScrolls = new HashMap<String, Integer>();
        private String currentItemId;

        public IconContainer(Context context, AttributeSet attrs) {
            super(context, attrs);

            setFillViewport(true);
            inflate(context, R.layout.widget_tool_icon_bar, this);
            tray = (LinearLayout) findViewById(R.id.tray);
            setHorizontalScrollBarEnabled(false);
        }

        private int getSavedScrollPos(String id) {
            // Unknown keys, including the null key before any update, give 0.
            return !cachedScrolls.containsKey(id) ? 0 : cachedScrolls.get(id);
        }

        private void update(final Item root) {
            currentItemId = root.identifier();
            tray.removeAllViews();

            for (final Item item : root.subOptions) {
                inflate(getContext(), R.layout.widget_tool_icon_button, tray);

                View button = tray.
                    getChildAt(tray.getChildCount() - 1);
                ImageView iconView = (ImageView) button.findViewById(R.id.icon_view);

                // Items with sub options toggle a submenu. Leaf items clear the highlight, close
                // any submenu and fire their tool with no parent.
                button.setOnClickListener(item.subOptions.size() > 0 ?
                    new ShowButtonsListener(toolMenu, this, item) :
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setActivated(null);
                            toolMenu.showSubmenu(null);
                            toolMenu.fireToolPress(item.tool, null);
                        }
                    });

                iconView.setImageResource(item.iconId);
                // The tag is the Item itself, which setActivated compares by identity.
                button.setTag(item);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // Restoring here, after layout, matters because the scroll range is only known once
            // the new icons have been laid out.
            scrollTo(getSavedScrollPos(currentItemId), 0);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (currentItemId != null) {
                // Records each scroll change under the current icon set's key.
                cachedScrolls.put(currentItemId, l);
            }
        }

        /**
         * Highlights only the icon whose tag is the very same object as item; null clears every
         * highlight.
         */
        public void setActivated(Item item) {
            for (int i=0; i<tray.getChildCount(); i++) {
                View v = tray.getChildAt(i);
                v.setActivated(v.getTag() == item);
            }
        }

        public void setToolMenu(ToolMenu toolMenu) {
            this.toolMenu = toolMenu;
        }

    }

    public interface TextBinder {

        void bindText(Item item);

    }

    public interface ToolFilter {

        boolean filter(CanvasElement canvasElement);

    }

    /**
     * A registered tool and its filters. The tool is shown for an element when any filter accepts
     * it, so a tool added with no filters never shows.
     */
    private class FilterItem {
        private ToolFilter[] filters;
        private Item button;

        FilterItem(Item button, ToolFilter... filters) {
            this.filters = filters;
            this.button = button;
        }
    }

    /**
     * Kept in registration order, which is also the order the icons appear in.
     */
    private List<FilterItem> filterItems = new ArrayList<FilterItem>();
    /**
     * rootItem is the icon tree shown now, and btnsRoot is the item whose submenu is open, or
     * null; both are saved with instance state.
     */
    private Item rootItem = null;
    private Item btnsRoot = null;

    private ButtonGlassPane btnPane;
    private ButtonContainer btnContainer;
    private IconContainer icnContainer;

    private OnToolButtonListener listener;
    /**
     * Element the icon row was last built for; setCanvasContext compares it by reference.
     */
    private CanvasElement element;
    private TextBinder textBinder;

    public ToolMenu(Context context) {
        this(context, null);
    }

    public ToolMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_tool_bar, this);
        btnPane = (ButtonGlassPane) findViewById(R.id.btnPane);
        btnContainer = (ButtonContainer) findViewById(R.id.btnContainer);
        icnContainer = (IconContainer) findViewById(R.id.icnContainer);

        btnPane.setToolMenu(this);
        btnContainer.setToolMenu(this);
        icnContainer.setToolMenu(this);
    }

    private void fireToolPress(Tool tool, Tool parent) {
        if (listener != null) listener.onActivateTool(tool, parent);
    }

    /**
     * Walks the tree depth-first and asks the TextBinder for the labels of items with neither an
     * icon nor a text id. A TextBinder must be set before such an item is shown. Null input does
     * nothing.
     */
    private void invalidateText(Item o) {
        if (o == null) return;
        if (o.iconId == -1 && o.textId == -1) textBinder.bindText(o);
        for (Item sub : o.subOptions) invalidateText(sub);
    }

    /**
     * A non-null item is stored, bound, rebuilt, highlighted and shown together with the glass
     * pane. Null hides the button row and the glass pane and clears the icon highlight.
     */
    private void showSubmenu(Item ctx) {
        btnsRoot = ctx;
        invalidateText(ctx);

        if (ctx != null) btnContainer.update(ctx);
        icnContainer.setActivated(ctx);

        btnContainer.setVisibility(ctx != null ? VISIBLE : GONE);
        btnPane.setVisibility(ctx == null ? GONE : VISIBLE);
    }

    /**
     * Registers a tool as an empty icon item. getMenu attaches sub options to it, and
     * setCanvasContext decides whether it is shown.
     */
    public void add(Tool item, ToolFilter... filters) {
        filterItems.add(new FilterItem(new Item(item, -1, -1), filters));
    }

    /**
     * Returns the registered Item, the same object the icon row uses, so sub options added to it
     * appear as its submenu. Gives null if the tool was never added, and the first match if it was
     * added twice.
     */
    public Item getMenu(Tool tool) {
        for (FilterItem item : filterItems) {
            if (item.button.tool == tool) return item.button;
        }
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // state is expected to be the Bundle built by onSaveInstanceState.
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("super"));

        rootItem = (Item) b.getParcelable("icons");
        btnsRoot = (Item) b.getParcelable("btns");

        // Icons are rebuilt before the submenu is reopened, so the highlight pass in showSubmenu
        // runs over the restored icons.
        if (rootItem != null) {
            icnContainer.update(rootItem);
        }
        if (btnsRoot != null) {
            showSubmenu(btnsRoot);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        b.putParcelable("super", super.onSaveInstanceState());
        b.putParcelable("icons", rootItem);
        b.putParcelable("btns", btnsRoot);
        return b;
    }

    public void setCanvasContext(CanvasElement canvasElement) {
        // With a built or restored menu and the same element, only the open submenu's text and buttons are
        // refreshed. Otherwise the icon bar is rebuilt and any submenu is closed.
        if (rootItem != null && canvasElement == element) {
            invalidateText(btnsRoot);
            if (btnsRoot != null) btnContainer.update(btnsRoot);
        } else {
            // Invisible root with no tool; only its children become icons.
            Item ctx = new Item(null, -1, -1);

            for (FilterItem item : filterItems) {
                // if any of the filters match, show the button
                filtering:for (ToolFilter filter : item.filters) {
                    if (filter.filter(canvasElement)) {
                        ctx.subOptions.add(item.button);
                        break filtering;
                    }
                }
            }

            icnContainer.update(ctx);
            rootItem = ctx;
            element = canvasElement;
            // Closing the submenu also clears btnsRoot, so the next save stores no open submenu.
            showSubmenu(null);
        }
    }

    public void setOnToolButtonListener(OnToolButtonListener listener) {
        this.listener = listener;
    }

    public void setTextBinder(TextBinder textBinder) {
        this.textBinder = textBinder;
    }

}
