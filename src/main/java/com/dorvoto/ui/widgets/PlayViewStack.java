/*
 * Plays a stack of content screens as PlayContentView children of a black FrameLayout, with
 * overlays layered above the non-overlay screen they were opened from. Both show and goBack go
 * through pushProps. pushProps picks a child slot, links the new layer to the one it covers, runs
 * the transition's out and in animations, and posts a timer callback when the props carry a timer
 * hotspot. topIndex marks the active layer and baseIndex the nearest non-overlay layer at or below
 * it, and updateViewVisibility keeps only that range plus any animating views visible. A temporary
 * child reorder made for animated returns is undone by bringStackToFront, either when the in
 * animation ends or when the next push resets views.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import app.canvas.DeviceFrame;
import app.canvas.TransitionType;

import com.dorvoto.R;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayViewStack extends FrameLayout implements View.OnLongClickListener {

    /**
     * Runs when an in animation ends: it restores the child order and refreshes which layers are
     * visible. pushProps attaches it after starting the in animation.
     */
    private class AnimationEndListener implements Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
            bringStackToFront();
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * Describes one layer: the content shown, the hotspot that opened it, the content's own
     * hotspots and the layer it was opened over. The opening hotspot decides overlay, scroll
     * keeping and transition.
     */
    public static class ContentProps {
        private Content content;
        private HotSpot hotSpot;
        private List<HotSpot> hotSpots;
        /**
         * The layer this one was pushed over. pushProps sets it only for a non-duplicate push onto
         * a non-empty stack.
         */
        private ContentProps parent;
        private String url;

        /**
         * The first hotspot passed to setHotSpots whose action is "timer"; its timer value is in
         * seconds.
         */
        private HotSpot timerSpot;

        private TransitionType transition = TransitionType.NONE;

        /**
         * Recurses up the parent chain while the layers are overlays, then applies each ancestor
         * overlay's bounds from the outermost inward, skipping map itself. For base ← o1 ← o2 with
         * map o2, only o1.applyOverlayBounds runs, so the result is the area o2 is laid out in,
         * not o2's own rectangle.
         */
        private Rect accumulateBounds(Rect acc, ContentProps map, ContentProps current) {
            if (current.isOverlay() && current.getParent() != null) {
                acc = accumulateBounds(acc, map, current.getParent());
                if (current != map) {
                    acc = current.applyOverlayBounds(acc);
                }
            }
            return acc;
        }

        /**
         * Converts seconds to milliseconds, truncating: 2.5 gives 2500 and 0.0004 gives 0, which
         * hasTimer treats as no timer.
         */
        private long getTimerDelay() {
            if (this.timerSpot == null) {
                return 0L;
            }
            return (long) ((int) (this.timerSpot.timer * 1000.0f));
        }

        private boolean hasTimer() {
            return getTimerDelay() > 0;
        }

        /**
         * Fits this overlay's content into outerRect. It scales by outerRect's width relative to
         * the parent content's width, caps the result at outerRect's size and keeps the content's
         * aspect ratio. Example: an outer rect of 1080x1920 over a parent 360 wide gives scale 3,
         * so 200x100 content becomes 600x300; centred, it lands at left 240, top 810 relative to
         * outerRect.
         */
        public Rect applyOverlayBounds(Rect outerRect) {
            if (!isOverlay() || getParent() == null) {
                return outerRect;
            }
            int width = outerRect.width();
            int height = outerRect.height();
            int clampWidth = getParent().content.width;
            int maxWidth = content.width;
            int maxHeight = content.height;
            float totalScale = ((float) width) / clampWidth;
            width = (int) Math.min((float) width, ((float) maxWidth) * totalScale);
            height = (int) Math.min((float) height, ((float) width) / ((float) maxWidth) * ((float) maxHeight));
            int posLeft = 0;
            int posTop = 0;
            // Named positions align against outerRect's edges or centre. Any other value uses the
            // hotspot's overlayX and overlayY, scaled like the size.
            switch (hotSpot.overlayPosition) {
                case HotSpot.OVERLAY_POSITION_CENTRE:
                    posLeft = (outerRect.width() / 2) - (width / 2);
                    posTop = (outerRect.height() / 2) - (height / 2);
                    break;
                case HotSpot.OVERLAY_POSITION_TOPLEFT:
                    break;
                case HotSpot.OVERLAY_POSITION_TOPCENTRE:
                    posLeft = (outerRect.width() / 2) - (width / 2);
                    break;
                case HotSpot.OVERLAY_POSITION_TOPRIGHT:
                    posLeft = outerRect.width() - width;
                    break;
                case HotSpot.OVERLAY_POSITION_BOTTOMLEFT:
                    posTop = outerRect.height() - height;
                    break;
                case HotSpot.OVERLAY_POSITION_BOTTOMCENTRE:
                    posLeft = (outerRect.width() / 2) - (width / 2);
                    posTop = outerRect.height() - height;
                    break;
                case HotSpot.OVERLAY_POSITION_BOTTOMRIGHT:
                    posLeft = outerRect.width() - width;
                    posTop = outerRect.height() - height;
                    break;
                default:
                    posLeft = (int) (hotSpot.overlayX * totalScale);
                    posTop = (int) (totalScale * hotSpot.overlayY);
                    break;
            }
            return new Rect(outerRect.left + posLeft, outerRect.top + posTop,
                    outerRect.left + posLeft + width, outerRect.top + posTop + height);
        }

        /**
         * Returns baseRect narrowed by every overlay ancestor of this layer. For a non-overlay or
         * parentless layer it returns baseRect unchanged.
         */
        public Rect getBounds(Rect baseRect) {
            return accumulateBounds(baseRect, this, this);
        }

        public Content getContent() {
            return this.content;
        }

        public List<HotSpot> getHotSpots() {
            return this.hotSpots;
        }

        public ContentProps getParent() {
            return this.parent;
        }

        public TransitionType getTransition() {
            return this.transition;
        }

        public HotSpot getHotSpot() {
            return this.hotSpot;
        }

        public String getUrl() {
            return this.url;
        }

        public boolean isOverlay() {
            return this.hotSpot != null && this.hotSpot.isOverlay;
        }

        /**
         * Compares by content uuid; pushProps uses it to find a non-overlay layer already on the
         * stack. other must be non-null and have content set.
         */
        public boolean isSameContent(ContentProps other) {
            return other.content.uuid.equals(this.content.uuid);
        }

        public boolean isMaintainScroll() {
            return this.hotSpot != null && this.hotSpot.maintainScroll;
        }

        public void setContentAndUrl(Content content, String url) {
            this.content = content;
            this.url = url;
        }

        /**
         * Stores the list and takes its first timer hotspot. A null list, or one without a timer,
         * leaves timerSpot as it was.
         */
        public void setHotSpots(List<HotSpot> spots) {
            this.hotSpots = spots;
            if (spots != null) {
                Iterator<HotSpot> iterator = spots.iterator();
                while (iterator.hasNext()) {
                    HotSpot spot = iterator.next();
                    if ("timer".equals(spot.action)) {
                        this.timerSpot = spot;
                        return;
                    }
                }
            }
        }

        public String toString() {
            return "Stack Props: " + isOverlay() + " " + content.uuid;
        }

        public void setParent(ContentProps parent) {
            this.parent = parent;
        }

        /**
         * Also derives the transition from the hotspot's server key, so hotSpot must be non-null.
         */
        public void setHotSpot(HotSpot hotSpot) {
            this.hotSpot = hotSpot;
            transition = TransitionType.getFromServerKey(hotSpot.transition);
        }
    }

    public interface OnHotspotClickListener {
        void onContentNavigate(Content content);

        void onTimerExpired(Content content, HotSpot hotSpot);

        void onHotspotClick(Content content, HotSpot hotSpot);
    }

    private OnHotspotClickListener hotspotClickListener;
    private boolean showHotspotHints;
    /**
     * The view whose in animation the last push started: a child, or for overlays its
     * padded_child. resetViews clears it.
     */
    private View currentView;
    /**
     * The views of the group being left that play the out animation; resetViews clears them.
     */
    private View[] previousViews;
    /**
     * Index of the active layer, or -1 when nothing is shown.
     */
    private int topIndex = -1;
    private int baseIndex = -1;
    /**
     * Index where a duplicate push moved its child to the end, or -1 when no move is waiting to be
     * undone.
     */
    private int bringToFrontIndex = -1;
    /**
     * Timer callbacks are posted to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable autoAdvanceRunnable;

    public PlayViewStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    private void cancelPendingAdvance() {
        handler.removeCallbacks(autoAdvanceRunnable);
    }

    /**
     * Removes the listener before cancelling, because cancelling a running Animation fires its end
     * callback, which would otherwise run bringStackToFront in the middle of a reset.
     */
    private void cancelViewAnimation(View view) {
        if (view != null) {
            Animation anim = view.getAnimation();
            if (anim != null) {
                anim.setAnimationListener(null);
                anim.cancel();
            }
            view.clearAnimation();
            view.invalidate();
        }
    }

    /**
     * Stops animations left over from the previous push, restores the child order and forgets both
     * views, so the next push starts from settled children.
     */
    private void resetViews(View currentView, View... previousViews) {
        cancelViewAnimation(currentView);
        if (previousViews != null) {
            for (View previousView : previousViews) {
                cancelViewAnimation(previousView);
            }
        }
        if (currentView != null || previousViews != null) {
            bringStackToFront();
            this.currentView = null;
            this.previousViews = null;
        }
    }

    /**
     * Searches only layers 0..topIndex, so children above the top are ignored and later
     * overwritten. Overlays (matchContent false) match by identity only. Other props also match
     * any layer showing the same content uuid, so revisiting a screen returns to its layer instead
     * of stacking a copy.
     */
    private int indexOfProps(ContentProps props, boolean matchContent) {
        for (int i = 0; i <= topIndex; i++) {
            ContentProps existing = getPropsAt(i);
            if (existing == props) {
                return i;
            }
            if (matchContent && existing != null && existing.isSameContent(props)) {
                return i;
            }
        }
        return -1;
    }

    private PlayContentView getContentViewAt(int index) {
        if (index < 0 || index >= getChildCount()) {
            return null;
        }
        return (PlayContentView) getChildAt(index);
    }

    /**
     * Each new child starts invisible and takes the current hints flag and listener. Because
     * getChildCount is read before addView, the id is the child's index plus one and the tag is
     * its index. Both layout params are -1, i.e. MATCH_PARENT.
     */
    private void addContentViews(int numToAdd) {
        for (int i = 0; i < numToAdd; i++) {
            PlayContentView v = new PlayContentView(getContext(), null);
            v.setVisibility(View.INVISIBLE);
            v.setOnLongClickListener(this);
            v.setShowHotspotHints(showHotspotHints);
            v.setOnHotspotClickListener(hotspotClickListener);
            v.setId(getChildCount() + 1);
            v.setTag(getChildCount());
            addView(v, -1, -1);
        }
    }

    /**
     * Undoes the move of the child at bringToFrontIndex to the end by repeatedly bringing
     * whichever child sits at that index to the front. Example with a b c d and index 1: once b
     * was moved the order is a c d b; two passes move c and then d, giving a b c d again.
     */
    private void bringStackToFront() {
        int i;
        if (bringToFrontIndex != -1) {
            for (i = bringToFrontIndex; i < getChildCount() - 1; i++) {
                getChildAt(bringToFrontIndex).bringToFront();
            }
        }
        bringToFrontIndex = -1;
        refreshVisibility();
    }

    /**
     * Cancels any pending timer and leftover animations first, then picks the target slot: the
     * matching layer for a duplicate, otherwise topIndex + 1. If the target already is the top
     * layer, nothing else happens.
     */
    private synchronized void pushProps(final ContentProps contentProps, boolean animate) {
        cancelPendingAdvance();
        resetViews(currentView, previousViews);
        // Keeps at least one spare child above the next slot. The first push, with topIndex -1 and
        // no children, creates four.
        if (topIndex + 1 >= getChildCount() - 1) {
            addContentViews(4);
        }
        boolean isDup = true;
        int lastIndex = -1;
        int newIndex = topIndex + 1;
        if (contentProps.isOverlay()) {
            isDup = false;
        }
        // At this point isDup only says whether to match by content; overlays are found by
        // identity alone.
        lastIndex = indexOfProps(contentProps, isDup);
        isDup = lastIndex != -1;
        if (isDup) {
            newIndex = lastIndex;
        }
        if (topIndex != newIndex) {
            int scrollY;
            Animation animation = null;
            ContentProps lastProps = getPropsAt(topIndex);
            // A newly pushed layer remembers the layer it covers, while a duplicate keeps its
            // earlier parent.
            if (!(isDup || lastProps == null)) {
                contentProps.setParent(lastProps);
            }
            // Keeping scroll carries the old top layer's scroll fraction over to the new content's
            // height, e.g. 0.25 of 2000 gives 500; otherwise -1 is passed.
            if (isDup || !contentProps.isMaintainScroll()) {
                scrollY = -1;
            } else {
                scrollY = (int) (getContentViewAt(topIndex).getContentScrollYPercent() * ((float) contentProps.getContent().height));
            }
            TransitionType.AnimPair previousTransition = contentProps.getTransition().load(!contentProps.isOverlay());
            PlayContentView currentContentView = getContentViewAt(newIndex);
            // Captured before setTopIndex, so it holds the group being left: the old top down to
            // its non-overlay base.
            PlayContentView[] lastViews = getVisibleViews(topIndex);
            currentContentView.setProps(contentProps, scrollY);
            // Animation targets are set only for animated pushes whose transition supplies that
            // animation; goBack passes animate false.
            if (animate && previousTransition != null && previousTransition.outAnimation != null) {
                previousViews = lastViews;
            }
            if (animate && previousTransition != null && previousTransition.inAnimation != null) {
                // For an overlay, only the padded_child inside the layer animates.
                currentView = contentProps.isOverlay() ? currentContentView.findViewById(R.id.padded_child) : currentContentView;
            }
            setTopIndex(newIndex);
            // Keeps both the new layer and the old group visible while the transitions run.
            updateViewVisibility(currentContentView, lastViews);
            if (previousViews != null) {
                for (View v : previousViews) {
                    previousTransition = contentProps.getTransition().load(!contentProps.isOverlay());
                    // Out-animating views are marked invisible at once. A ViewGroup still draws a
                    // child while it has an animation, so the view stays on screen until its
                    // animation ends.
                    v.startAnimation(previousTransition.outAnimation);
                    v.setVisibility(View.INVISIBLE);
                }
            }
            if (currentView != null) {
                // A duplicate slot lies below other children, so it is moved to the end to draw
                // over them during its in animation. bringToFrontIndex records the move so it can
                // be undone.
                if (isDup) {
                    bringToFrontIndex = topIndex;
                    currentContentView.bringToFront();
                }
                currentView.startAnimation(previousTransition.inAnimation);
                // The end listener restores child order and visibility; without an in animation,
                // visibility is refreshed at once.
                previousTransition.inAnimation.setAnimationListener(new AnimationEndListener());
            } else {
                refreshVisibility();
            }
            if (!contentProps.hasTimer()) {
                return;
            }
            if (previousTransition != null) {
                animation = previousTransition.inAnimation;
            }
            // The timer counts from the end of the in animation: a 300 ms in animation plus a 2.5
            // s timer fires after 2800 ms.
            long duration = animation == null ? 0 : animation.getDuration();
            autoAdvanceRunnable = new Runnable() {
                @Override
                public void run() {
                    hotspotClickListener.onTimerExpired(contentProps.content, contentProps.timerSpot);
                }
            };
            handler.postDelayed(autoAdvanceRunnable, duration + contentProps.getTimerDelay());
        }
    }

    /**
     * Walks down from index collecting views up to and including the first non-overlay layer,
     * topmost first. Returns an empty array when index is below 0 or no non-overlay layer is
     * found, and null when there are no children.
     */
    public PlayContentView[] getVisibleViews(int index) {
        if (getChildCount() == 0) {
            return null;
        }
        List<PlayContentView> views = new ArrayList();
        for (int i = index; i >= 0; i--) {
            ContentProps props = getPropsAt(i);
            views.add(getContentViewAt(i));
            if (!props.isOverlay()) {
                return views.toArray(new PlayContentView[views.size()]);
            }
        }
        return new PlayContentView[0];
    }

    public String getLastContentUrl() {
        if (topIndex >= 0) {
            return ((PlayContentView) getChildAt(topIndex)).getProps().getUrl();
        }
        return null;
    }

    /**
     * Returns null for an index outside the children.
     */
    public ContentProps getPropsAt(int i) {
        PlayContentView contentView = getContentViewAt(i);
        return contentView == null ? null : contentView.getProps();
    }

    public boolean hasPrevious() {
        return topIndex > 0;
    }

    /**
     * Stops the timer and each child's image request; visibility and the stack are left as they
     * are.
     */
    public void pauseAll() {
        cancelPendingAdvance();
        for (int i = 0; i < getChildCount(); i++) {
            ((PlayContentView) getChildAt(i)).cancelImageRequest();
        }
    }

    public void refreshVisibility() {
        updateViewVisibility(null, new View[0]);
    }

    /**
     * A child is visible when it is pendingView, is listed in ensureVisible, or lies within
     * baseIndex..topIndex. Visible children load their image and hidden ones clear it, so only
     * shown layers hold images.
     */
    public void updateViewVisibility(View pendingView, View... ensureVisible) {
        for (int i = 0; i < getChildCount(); i++) {
            PlayContentView pdv = (PlayContentView) getChildAt(i);
            boolean visible = pendingView == pdv;
            if (ensureVisible != null) {
                for (View ev : ensureVisible) {
                    if (pdv == ev) {
                        visible = true;
                    }
                }
            }
            if (visible || (i >= baseIndex && i <= topIndex)) {
                pdv.loadContentImage();
                pdv.setVisibility(View.VISIBLE);
            } else {
                pdv.setVisibility(View.INVISIBLE);
                pdv.clearImage();
            }
        }
    }

    /**
     * Forwards a child's long click to this view's own long-click handling and consumes it.
     */
    public boolean onLongClick(View v) {
        performLongClick();
        return true;
    }

    public void updateTopHotspot(int hotspotHash, boolean isOverlay) {
        getContentViewAt(topIndex).scrollToHotspot(hotspotHash, isOverlay);
    }

    public void show(ContentProps contentProps) {
        pushProps(contentProps, true);
    }

    /**
     * Re-pushes the layer below the top without animation. It matches by identity, so it counts as
     * a duplicate: topIndex drops by one and the parent chain is kept. Returns false when there is
     * no layer below the top.
     */
    public boolean goBack() {
        cancelPendingAdvance();
        if (topIndex <= 0) {
            return false;
        }
        pushProps(((PlayContentView) getChildAt(topIndex - 1)).getProps(), false);
        return true;
    }

    public void setDeviceFrame(DeviceFrame deviceFrame) {
    }

    /**
     * Reaches only children created after this call, in addContentViews.
     */
    public void setOnHotspotClickListener(OnHotspotClickListener listener) {
        hotspotClickListener = listener;
    }

    /**
     * Like the listener, this reaches only children created afterwards.
     */
    public void setShowHotspotHints(boolean isEnabled) {
        showHotspotHints = isEnabled;
    }

    /**
     * Also recomputes baseIndex as the nearest non-overlay layer at or below index; if all of them
     * are overlays it stays at index. Every child from index down must have props.
     */
    public void setTopIndex(int index) {
        topIndex = index;
        baseIndex = topIndex;
        for (index = topIndex; index >= 0; index--) {
            if (!((PlayContentView) getChildAt(index)).getProps().isOverlay()) {
                baseIndex = index;
                return;
            }
        }
    }
}
