/*
 * Shows a zoomable image with the image's hot spots drawn over it as rectangles, and lets the user
 * select, move and resize them by touch. Each HotSpot gets a HotspotHandles, which keeps its
 * rectangle in bitmap coordinates and, after updateGeometry, its outline, corners and edge
 * midpoints in view coordinates. A touch that lands on a handle becomes a DragTarget, which moves
 * or resizes that rectangle until the finger lifts; then the bounds are written back to the
 * HotSpot and saved through the editor. A touch that misses every handle goes to the pinch-zoom
 * parent, and a quick tap on the image asks the editor to create a hot spot there. When no gesture
 * is running, the selected spot is "settled", which shows the button layer's editing buttons
 * beside it; setEditor and setButtonLayer must be called before these paths run.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorvoto.R;
import com.dorvoto.app.activities.HotspotEditorFragment;
import com.dorvoto.db.entities.HotSpot;

import java.util.ArrayList;
import java.util.List;

public class HotspotDragView extends PinchBitmapView {
    /**
     * Maximum distance from a corner or edge midpoint that still grabs it; hitTest measures that
     * distance in bitmap coordinates.
     */
    private final float touchRadius;
    /**
     * Finger travel in view pixels beyond which a touch that missed every handle can no longer
     * count as a tap.
     */
    private final float touchSlop;
    private final float strokeWidth;
    private final float anchorRadius;
    private HotspotEditorFragment editor;
    /**
     * Kept in drawing order; hitTest walks it from the end, so the spot drawn last (on top) wins
     * where handles overlap.
     */
    private List<HotspotHandles> handles = new ArrayList<>();
    /**
     * The spot whose anchor circles are drawn; it only changes by assignment, so callers must
     * invalidate to redraw.
     */
    private HotspotHandles selectedHandles;
    private Paint paint = new Paint();
    /**
     * Non-null only from an ACTION_DOWN that hit a handle until that drag ends with up, cancel or
     * a second pointer.
     */
    private HotspotDragView.DragTarget activeTarget;
    private float downX;
    private float downY;
    /**
     * Time of an ACTION_DOWN that missed every handle; -1 means the current gesture can no longer
     * be a tap.
     */
    private long downTime;
    /**
     * The spot the button layer currently shows buttons for; set to null while any gesture is
     * running and restored once it ends.
     */
    private HotspotHandles settledHandles;
    private HotspotButtonLayer buttonLayer;
    private HotspotDragView.HotspotPalette palette;


    /**
     * Describes one drag: either the points of the rectangle that stay fixed while the finger
     * resizes it, or the finger's offset from the top-left corner while it moves.
     */
    public static class DragTarget {
        private static int MODE_MOVE = 1;
        private static int MODE_RESIZE = 2;
        /**
         * Fixed points as x,y pairs in bitmap coordinates: one pair for a corner grab, two pairs
         * for an edge grab.
         */
        private float[] points;
        /**
         * Touch position minus the rectangle's left and top, in bitmap coordinates, so the
         * rectangle keeps its place under the finger while moving.
         */
        private float offsetX;
        private float offsetY;
        private int mode;
        private HotspotDragView.HotspotHandles owner;

        public static DragTarget forPoints(float... points) {
            DragTarget target = new DragTarget();
            target.mode = MODE_RESIZE;
            target.points = points;
            return target;
        }

        public static DragTarget forOffset(float x1, float y1) {
            DragTarget target = new DragTarget();
            target.offsetX = x1;
            target.offsetY = y1;
            target.mode = MODE_MOVE;
            return target;
        }

        public void setOwner(HotspotHandles owner) {
            this.owner = owner;
        }
    }

    public HotspotDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setRotationEnabled(false);
        Resources res = getResources();
        palette = new HotspotPalette(context);
        touchRadius = res.getDimension(R.dimen.hotspot_editor_anchor_touchradius);
        touchSlop = res.getDimension(R.dimen.hotspot_editor_anchor_touchslop);
        strokeWidth = res.getDimension(R.dimen.hotspot_editor_stroke_width);
        anchorRadius = res.getDimension(R.dimen.hotspot_editor_anchor_radius);
    }

    /**
     * Matches by uuid rather than identity, so a freshly loaded HotSpot object finds the handles
     * built for an earlier copy; returns null when none match.
     */
    private HotspotDragView.HotspotHandles findHandles(HotSpot spot) {
        for (HotspotDragView.HotspotHandles h : handles) {
            if (h.spot.uuid.equals(spot.uuid)) {
                return h;
            }
        }
        return null;
    }

    /**
     * Writes the dragged bounds back into the HotSpot, truncated to ints, and hands it to the
     * editor to save; editor must be set.
     */
    private void commitBounds(HotspotDragView.HotspotHandles owner) {
        HotSpot hotSpot = owner.spot;
        hotSpot.x = (int) owner.bounds.left;
        hotSpot.y = (int) owner.bounds.top;
        hotSpot.x2 = (int) owner.bounds.right;
        hotSpot.y2 = (int) owner.bounds.bottom;
        editor.saveHotspot(editor, hotSpot);
    }

    private void notifyTapped(int x, int y) {
        editor.createHotspotAt(x, y);
    }

    private void setSelected(HotspotHandles newSelection) {
        if (newSelection != selectedHandles) selectedHandles = newSelection;
    }

    /**
     * Any change first hides the buttons; a non-null spot then gets buttons again, placed from the
     * box around its four view-space corners, but only if it supports editing.
     */
    private void setSettled(HotspotDragView.HotspotHandles newSettle) {
        if (newSettle != settledHandles) {
            buttonLayer.hideButtons();
            settledHandles = newSettle;
            if (settledHandles != null) {
                // Start from opposite extremes so the first corner sets every edge; min/max make
                // the result independent of corner order.
                float right = -Float.MAX_VALUE;
                float bottom = -Float.MAX_VALUE;
                float left = Float.MAX_VALUE;
                float top = Float.MAX_VALUE;
                for (int i = 0; i < settledHandles.corners.length; i += 2) {
                    left = Math.min(settledHandles.corners[i + 0], left);
                    right = Math.max(settledHandles.corners[i + 0], right);
                    top = Math.min(settledHandles.corners[i + 1], top);
                    bottom = Math.max(settledHandles.corners[i + 1], bottom);
                }
                Rect targetRect = new Rect((int) left, (int) top, (int) right, (int) bottom);
                if (settledHandles.spot.isEditingSupported()) {
                    buttonLayer.showButtonsFor(settledHandles.spot, targetRect);
                }
            }
        }
    }

    /**
     * Returns the first hit found from the topmost spot down, or null if the point touches no
     * handle or rectangle.
     */
    private HotspotDragView.DragTarget hitTest(float viewX, float viewY) {
        int count = handles.size();
        for (int i = count - 1; i >= 0; i--) {
            HotspotHandles handle = handles.get(i);
            DragTarget hit = handle.hitTest(viewX, viewY);
            if (hit != null) {
                return hit;
            }

        }
        return null;
    }

    /**
     * Reuses existing handles when the uuid matches, so selection and settled state survive a
     * reload.
     */
    private HotspotHandles obtainHandles(HotSpot spot) {
        HotspotHandles handles = findHandles(spot);
        if (handles == null) {
            handles = new HotspotHandles();
        }
        // The handles being dragged keep their live bounds and are not rebound to the incoming
        // spot, so a list refresh during a drag does not snap the rectangle back.
        if (activeTarget == null || activeTarget.owner != handles) {
            handles.bind(spot);
            handles.updateGeometry();
        }
        return handles;
    }

    @Override
    public Matrix getImageMatrix() {
        return super.getImageMatrix();
    }

    public HotSpot getSelectedHotSpot() {
        return selectedHandles != null ? selectedHandles.spot : null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // View positions are recomputed every frame because pinch and pan change the image matrix
        // while bounds stay in bitmap coordinates.
        for (HotspotHandles handles : handles) {
            handles.updateGeometry();
        }
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (HotspotHandles handles : handles) {
            paint.setColor(palette.fillColor(handles.spot));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(handles.outline, paint);

            paint.setColor(palette.borderColor(handles.spot));
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(handles.outline, paint);

            // Anchor circles reuse the border colour set just above, in fill style, and are drawn
            // only for the selected spot.
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            if (handles == selectedHandles) {
                for (int i = 0; i < handles.corners.length; i += 2) {
                    canvas.drawCircle(handles.corners[i + 0], handles.corners[i + 1], anchorRadius, paint);
                }
                for (int i = 0; i < handles.midpoints.length; i += 2) {
                    canvas.drawCircle(handles.midpoints[i + 0], handles.midpoints[i + 1], anchorRadius, paint);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state is always the Bundle built by onSaveInstanceState, with the parent's state
        // under "super".
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        if (bundle.containsKey("selected-id")) {
            // Selection is looked up by uuid among the handles present now; if none match,
            // selection and settled state are cleared.
            setSelected(bundle.getString("selected-id"));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("super", super.onSaveInstanceState());
        if (selectedHandles != null) {
            bundle.putString("selected-id", selectedHandles.spot.uuid);
        }
        return bundle;
    }

    /**
     * A touch on a handle is consumed here and never reaches the parent; any other touch goes to
     * the parent for zoom and pan, and is watched only to detect a tap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // hitTest converts the view point into bitmap coordinates before comparing it with
            // each rectangle.
            activeTarget = hitTest(ev.getX(), ev.getY());
            if (activeTarget != null) {
                setSettled(null);
                invalidate();
                // Touching a handle is never treated as a tap, even if the finger lifts at once.
                downTime = -1;
                setSelected(activeTarget.owner);
                // Lets the parent allow dragging for the rest of this gesture.
                setInnerDraggingEnabled(true);
                return true;
            } else {
                setSelected((HotspotHandles) null);
                downTime = System.currentTimeMillis();
                return super.onTouchEvent(ev);
            }
        }

        // A second finger starts a pinch, so buttons and selection are dropped whatever was under
        // the first finger.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            setSettled(null);
            setSelected((HotspotHandles) null);
        }

        if (activeTarget != null) {
            switch (action) {
                // The drag ends as soon as a second finger lands: bounds are saved and later
                // events go to the parent. Selection was cleared just above, so nothing is settled
                // here.
                case MotionEvent.ACTION_POINTER_DOWN:
                    commitBounds(activeTarget.owner);
                    setSettled(selectedHandles);
                    activeTarget = null;
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // Gives inner dragging back the value computed from the zoom state and the
                    // drag-when-zoomed setting.
                    setInnerDraggingEnabled(isZoomedIn() && isDragWhenZoomOnly());
                    commitBounds(activeTarget.owner);
                    setSettled(selectedHandles);
                    activeTarget = null;
                    break;

                // Buttons stay hidden while the rectangle moves and come back when the drag ends.
                case MotionEvent.ACTION_MOVE:
                    activeTarget.owner.applyDrag(activeTarget, ev.getX(), ev.getY());
                    setSettled(null);
                    break;

                case MotionEvent.ACTION_UP:
                    setInnerDraggingEnabled(isZoomedIn() && isDragWhenZoomOnly());
                    commitBounds(activeTarget.owner);
                    setSettled(selectedHandles);
                    activeTarget = null;
                    break;
            }
            invalidate();
            return true;
        } else {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    setSettled(null);
                    // Distance from the down point, for example dx 3 and dy 4 give 5, compared
                    // against touchSlop.
                    float dx = (downX - ev.getX());
                    float dy = (downY - ev.getY());
                    float dist = (float) Math.sqrt(dx * dx + dy * dy);
                    if (dist > touchSlop) {
                        downTime = -1;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    activeTarget = null;
                    setSettled(selectedHandles);
                    break;

                // Once downTime is -1, the elapsed time is far over 400 ms, so a touch that moved
                // past the slop or began on a handle never counts as a tap.
                case MotionEvent.ACTION_UP:
                    //A quick tap spawns an action for a new HotSpot
                    if (System.currentTimeMillis() - downTime < 400) {
                        float x = ev.getX();
                        float y = ev.getY();
                        //Transform into image coords
                        float points[] = new float[]{x, y};
                        viewToBitmapPoints(points);
                        // Taps that fall outside the image, in bitmap coordinates, are ignored.
                        if (points[0] >= 0 && points[1] >= 0 && points[0] < getFullWidth() && points[1] < getFullHeight()) {
                            notifyTapped((int) points[0], (int) points[1]);
                        }
                    } else {
                        // A slow tap is not a create request; it only restores the buttons for the
                        // current selection.
                        activeTarget = null;
                        setSettled(selectedHandles);
                    }
                    break;

                // Other actions, such as a second finger lifting, restore the buttons for the
                // current selection.
                default:
                    setSettled(selectedHandles);
                    break;
            }
            return super.onTouchEvent(ev);
        }

    }

    /**
     * Drops every spot along with the selection and settled state.
     */
    public void clearHotspots() {
        selectedHandles = null;
        settledHandles = null;
        handles.clear();
        invalidate();
    }

    public void setButtonLayer(HotspotButtonLayer buttonLayer) {
        this.buttonLayer = buttonLayer;
    }

    public void setEditor(HotspotEditorFragment editor) {
        this.editor = editor;
    }

    /**
     * Selects and settles the spot with this uuid; an unknown or null id clears both.
     */
    public void setSelected(String id) {
        for (HotspotDragView.HotspotHandles h : handles) {
            if (h.spot.uuid.equals(id)) {
                setSelected(h);
                setSettled(h);
                return;
            }
        }
        setSelected((HotspotHandles) null);
        setSettled(null);
    }

    /**
     * Hides the buttons and returns the image to its fitted zoom.
     */
    public void resetInteraction() {
        setSettled(null);
        super.snapToFit();
    }

    /**
     * Rebinds bounds only; the view-space geometry catches up in the next onDraw.
     */
    public void refreshHotspot(HotSpot spot) {
        HotspotHandles handles = findHandles(spot);
        if (handles != null) {
            handles.bind(spot);
            invalidate();
        }
    }

    /**
     * Header and footer spots are left out. After the rebuild, a settled or selected spot whose
     * uuid is no longer present is cleared; null or empty input clears every handle.
     */
    public void setHotspots(List<HotSpot> handleSpots) {
        List<HotspotHandles> newHandles = new ArrayList<>();
        if (handleSpots != null && handleSpots.size() > 0) {
            for (HotSpot h : handleSpots) {
                if (h.isHeaderOrFooter()) continue;
                HotspotHandles handles = obtainHandles(h);
                newHandles.add(handles);
            }
        }

        handles.clear();
        handles.addAll(newHandles);
        if (settledHandles != null && findHandles(settledHandles.spot) == null) {
            setSettled(null);
        }
        if (selectedHandles != null && findHandles(selectedHandles.spot) == null) {
            setSelected((String) null);
        }
        invalidate();
    }

    /**
     * bounds is in bitmap coordinates and is the value that is saved; corners, midpoints and
     * outline are view coordinates derived from it by updateGeometry.
     */
    private class HotspotHandles {
        private Path outline;
        private RectF bounds;
        private float[] corners;
        private float[] midpoints;
        private HotSpot spot;

        private int clamp(int val, int min, int max) {
            return Math.min(Math.max(val, min), max);
        }

        private HotspotHandles() {
            corners = new float[8];
            midpoints = new float[8];
            outline = new Path();
            bounds = new RectF();
        }

        /**
         * Copies the spot's coordinates into bounds; the view geometry is left stale until
         * updateGeometry runs.
         */
        private void bind(HotSpot spot) {
            this.spot = spot;
            this.bounds.set(spot.x, spot.y, spot.x2, spot.y2);
        }

        /**
         * Checks the four corners, then the four edge midpoints, then the interior, so a corner
         * wins where touch circles overlap. Each grab stores the points opposite the grabbed one
         * as fixed.
         */
        public HotspotDragView.DragTarget hitTest(float viewX, float viewY) {
            float points[] = new float[]{viewX, viewY};
            viewToBitmapPoints(points);
            HotspotDragView.DragTarget target = null;
            viewX = points[0];
            viewY = points[1];
            if (isWithinTouchRadius(bounds.left, bounds.top, viewX, viewY)) {
                // Grabbing the top-left corner pins the bottom-right one; the other three corners
                // follow the same pattern.
                target = DragTarget.forPoints(bounds.right, bounds.bottom);
            } else if (isWithinTouchRadius(bounds.right, bounds.top, viewX, viewY)) {
                target = DragTarget.forPoints(bounds.left, bounds.bottom);
            } else if (isWithinTouchRadius(bounds.left, bounds.bottom, viewX, viewY)) {
                target = DragTarget.forPoints(bounds.right, bounds.top);
            } else if (isWithinTouchRadius(bounds.right, bounds.bottom, viewX, viewY)) {
                target = DragTarget.forPoints(bounds.left, bounds.top);
            } else if (isWithinTouchRadius(bounds.centerX(), bounds.top, viewX, viewY)) {
                // Grabbing the top midpoint pins both bottom corners, so the finger mainly moves
                // the top edge.
                target = DragTarget.forPoints(bounds.left, bounds.bottom, bounds.right, bounds.bottom);
            } else if (isWithinTouchRadius(bounds.centerX(), bounds.bottom, viewX, viewY)) {
                target = DragTarget.forPoints(bounds.left, bounds.top, bounds.right, bounds.top);
            } else if (isWithinTouchRadius(bounds.left, bounds.centerY(), viewX, viewY)) {
                target = DragTarget.forPoints(bounds.right, bounds.top, bounds.right, bounds.bottom);
            } else if (isWithinTouchRadius(bounds.right, bounds.centerY(), viewX, viewY)) {
                target = DragTarget.forPoints(bounds.left, bounds.top, bounds.left, bounds.bottom);
            } else if (bounds.contains(viewX, viewY)) {
                // Inside the rectangle but away from every handle: the whole rectangle moves.
                target = DragTarget.forOffset(viewX - bounds.left, viewY - bounds.top);
            }
            if (target != null) target.setOwner(this);
            return target;
        }

        public boolean isWithinTouchRadius(float x1, float y1, float x2, float y2) {
            float dx = x1 - x2;
            float dy = y1 - y2;
            return (float) Math.sqrt(dx * dx + dy * dy) < touchRadius;
        }

        /**
         * Converts the finger to bitmap coordinates, updates bounds, then refreshes view geometry
         * so the next draw and hit test see the new shape.
         */
        public void applyDrag(HotspotDragView.DragTarget target, float viewX, float viewY) {

            float points[] = new float[]{viewX, viewY};
            viewToBitmapPoints(points);

            // Keeps the rectangle's size and clamps its top-left so it stays inside the image. For
            // example, with width 100, image width 500, offset 20 and finger at x 480, left 460
            // clamps to 400.
            if (target.mode == DragTarget.MODE_MOVE) {
                float newLeft = clamp((int) (points[0] - target.offsetX), 0, (int) (getFullWidth() - bounds.width()));
                float newTop = clamp((int) (points[1] - target.offsetY), 0, (int) (getFullHeight() - bounds.height()));
                bounds.offsetTo(newLeft, newTop);
            } else if (target.mode == DragTarget.MODE_RESIZE) {
                viewX = points[0];
                viewY = points[1];
                float targetPoints[] = target.points;
                float x1 = viewX;
                float x2 = viewX;
                float y1 = viewY;
                float y2 = viewY;

                for (int i = 0; i < targetPoints.length; i += 2) {
                    x1 = Math.min(x1, targetPoints[i + 0]);
                    y1 = Math.min(y1, targetPoints[i + 1]);
                    x2 = Math.max(x2, targetPoints[i + 0]);
                    y2 = Math.max(y2, targetPoints[i + 1]);
                }

                // Each edge is clamped into the image, so the rectangle can shrink to zero size at
                // an image border.
                bounds.set(
                        clamp((int) x1, 0, getFullWidth()),
                        clamp((int) y1, 0, getFullHeight()),
                        clamp((int) x2, 0, getFullWidth()),
                        clamp((int) y2, 0, getFullHeight()));

            }
            updateGeometry();
        }

        /**
         * Corners run clockwise from top-left as x,y pairs; midpoints run top, right, bottom,
         * left. Both are filled in bitmap coordinates first.
         */
        public void updateGeometry() {
            corners[0] = bounds.left;
            corners[1] = bounds.top;
            corners[2] = bounds.right;
            corners[3] = bounds.top;
            corners[4] = bounds.right;
            corners[5] = bounds.bottom;
            corners[6] = bounds.left;
            corners[7] = bounds.bottom;

            midpoints[0] = bounds.centerX();
            midpoints[1] = bounds.top;
            midpoints[2] = bounds.right;
            midpoints[3] = bounds.centerY();
            midpoints[4] = bounds.centerX();
            midpoints[5] = bounds.bottom;
            midpoints[6] = bounds.left;
            midpoints[7] = bounds.centerY();

            // Now in view coordinates under the current image matrix; the outline is built from
            // these view-space corners.
            bitmapToViewPoints(corners);
            bitmapToViewPoints(midpoints);

            outline.reset();
            outline.moveTo(corners[0], corners[1]);
            outline.lineTo(corners[2], corners[3]);
            outline.lineTo(corners[4], corners[5]);
            outline.lineTo(corners[6], corners[7]);
            outline.close();
        }

    }

    /**
     * Colours resolved once from resources, one fill and one border for each of the four display
     * states.
     */
    private class HotspotPalette {
        private int backgroundEditable;
        private int backgroundLinkedDuplicated;
        private int backgroundUnlinked;
        private int backgroundUneditable;

        private int borderEditable;
        private int borderLinkedDuplicated;
        private int borderUnlinked;
        private int borderUneditable;

        public HotspotPalette(Context context) {
            backgroundEditable = ContextCompat.getColor(context, R.color.hotspot_bg_editable);
            backgroundLinkedDuplicated = ContextCompat.getColor(context, R.color.hotspot_bg_linked_duplicated);
            backgroundUnlinked = ContextCompat.getColor(context, R.color.hotspot_bg_unlinked);
            backgroundUneditable = ContextCompat.getColor(context, R.color.hotspot_bg_uneditable);


            borderEditable = ContextCompat.getColor(context, R.color.hotspot_border_editable);
            borderLinkedDuplicated = ContextCompat.getColor(context, R.color.hotspot_border_linked_duplicated);
            borderUnlinked = ContextCompat.getColor(context, R.color.hotspot_border_unlinked);
            borderUneditable = ContextCompat.getColor(context, R.color.hotspot_border_uneditable);
        }

        /**
         * Spots that do not support editing come first, whatever their link state; among editable
         * ones, linked clones, linked originals and unlinked spots each get their own colour.
         */
        public int fillColor(HotSpot spot) {
            boolean linked = spot.isHotspotLinked();
            if (!spot.isEditingSupported()) {
                return backgroundUneditable;
            } else if (linked) {
                if (spot.isClone()) {
                    return backgroundLinkedDuplicated;
                } else {
                    return backgroundEditable;
                }
            } else {
                return backgroundUnlinked;
            }
        }

        /**
         * Uses the same order of checks as fillColor, so a spot's border always matches its fill
         * state.
         */
        public int borderColor(HotSpot spot) {
            boolean linked = spot.isHotspotLinked();
            if (!spot.isEditingSupported()) {
                return borderUneditable;
            } else if (linked) {
                if (spot.isClone()) {
                    return borderLinkedDuplicated;
                } else {
                    return borderEditable;
                }
            } else {
                return borderUnlinked;
            }
        }
    }

}
