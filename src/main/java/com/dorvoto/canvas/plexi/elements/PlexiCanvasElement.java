package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.plexi.model.FillStyleData;
import com.dorvoto.canvas.plexi.model.ItemPropsData;
import com.dorvoto.canvas.plexi.model.ShadowStyleData;
import com.dorvoto.canvas.plexi.model.StrokeStyleData;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.Pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the element tree. Each element keeps its own matrix and a draw matrix combined with all
 * its parents, plus oriented bounds in canvas space that updateBounds refreshes.
 */
public abstract class PlexiCanvasElement implements CanvasElement {

    private CanvasNode node;

    /**
     * The parent element in the tree, or null if this element is not
     * attached to a container.
     */
    private PlexiCanvasElement parent;

    /**
     * Android resources are available from this context object.
     */
    private Context applicationContext;

    /**
     * Is used to determine the appearance of the element when it is
     * drawn onto an android canvas.
     */
    private Paint fillPaint;

    /**
     * Is used to determine the appearance of the element when it is
     * drawn onto an android canvas.
     */
    private Paint strokePaint;

    /**
     * Contains the matrix for this element. It only contains the
     * matrix directly associated with this element, without inherited
     * transforms from parents.
     */
    private Matrix matrix;

    /**
     * Contains the combined matrix for this element. It is updated
     * whenever a parent's matrix gets updated. Having the combined
     * matrix readily available simplifies the drawing code.
     */
    private Matrix drawMatrix;

    /**
     * Bounds of this element.
     */
    protected Bounds bounds;

    /**
     * Oriented bounds in canvas domain.
     */
    protected Bounds ooMinBounds;

    /**
     * Oriented bounds of standard vector points in canvas domain
     */
    protected Bounds ooMinRectDefault;

    /**
     * Bounds that include the affect of stroke width in canvas domain
     */
    protected Bounds ooMinRectStroked;

    /**
     * The dirty rect is the area that has to be redrawn for the
     * element, built from the stroked bounds plus a small margin.
     */
    private RectF dirtyRect;

    /**
     * This model is used for graphic state information, such as fill,
     * stroke, opacity and so on.
     */
    private StrokeStyleData strokeStyle;

    /**
     * This model is used for graphic state information, such as fill,
     * stroke, opacity and so on.
     */
    private FillStyleData fillStyle;

    /**
     * This model is used for graphic state information, such as fill,
     * stroke, opacity and so on.
     */
    private ShadowStyleData shadowStyle;

    /**
     * This model is used for graphic state information, such as opacity
     * and matrix.
     */
    private ItemPropsData itemProps;

    /**
     * Indicates whether the element is clean or dirty
     */
    private boolean isDirty;

    public PlexiCanvasElement(Context ctx, CanvasNode data) {
        this.fillPaint = new Paint();
        this.strokePaint = new Paint();

        this.matrix = new Matrix();
        this.drawMatrix = new Matrix();
        this.bounds = new Bounds();
        this.ooMinBounds = new Bounds();
        this.ooMinRectDefault = new Bounds();
        this.ooMinRectStroked = new Bounds();
        this.dirtyRect = new RectF();

        this.node = data;
        // The application context is kept rather than ctx, so the element does not hold on to a
        // shorter-lived context.
        this.applicationContext = ctx.getApplicationContext();

        this.fillPaint.setAntiAlias(true);
        this.strokePaint.setAntiAlias(true);

        // Any of these style models may be null. The matching paint then keeps its defaults, and a
        // missing itemProps makes opacity read as 255.
        this.itemProps = data.getItemPropsData();
        this.fillStyle = data.getFillStyleData();
        this.strokeStyle = data.getStrokeStyleData();
        this.shadowStyle = data.getShadowStyleData();

        if (this.itemProps != null) {
            Util.convertMatrix(this.itemProps.matrix, this.matrix);
        }

        if (this.fillStyle != null) {
            Util.convertFill(this.fillStyle, this.fillPaint);
        }

        if (this.strokeStyle != null) {
            Util.convertStroke(this.strokeStyle, this.strokePaint);
        }
    }

    /**
     * Passes the event up to the root. It reaches a listener only where an ancestor overrides
     * this, and otherwise stops at the element without a parent.
     */
    void fireBoundsInvalidated(CanvasElement origin) {
        if (this.parent != null) {
            this.parent.fireBoundsInvalidated(origin);
        }
    }

    void fireRepaintRequest(CanvasElement origin) {
        if (this.parent != null) {
            this.parent.fireRepaintRequest(origin);
        }
    }

    public Context getApplicationContext() {
        return this.applicationContext;
    }

    @Override
    public int getArgbFillColor() {
        return Util.getArgbFillColor(this.fillStyle);
    }

    @Override
    public int getArgbStrokeColor() {
        return Util.getArgbStrokeColor(this.strokeStyle);
    }

    @Override
    public RectF getDirtyRect() {
        return this.dirtyRect;
    }

    @Override
    public final Matrix getDrawMatrix() {
        return this.drawMatrix;
    }

    public Paint getFillPaint() {
        return this.fillPaint;
    }

    @Override
    public Matrix getMatrix() {
        return this.matrix;
    }

    public CanvasNode getNode() {
        return this.node;
    }

    @Override
    public final Bounds getOoMinimalBounds() {
        return this.ooMinBounds;
    }

    @Override
    public final Bounds getOoMinimalRectDefault() {
        return this.ooMinRectDefault;
    }

    @Override
    public final Bounds getOoMinimalRectStroked() {
        return this.ooMinRectStroked;
    }

    @Override
    public int getOpacity() {
        if(this.itemProps == null) {
            return 255;
        }
        // Opacity is stored as 0..1 and returned as 0..255, truncated: 0.5 gives 127.
        return (int)(this.itemProps.opacity * 255f);
    }

    @Override
    public CanvasElement getParent() {
        return this.parent;
    }

    public Paint getStrokePaint() {
        return this.strokePaint;
    }

    @Override
    public float getStrokeWidth() {
        if (this.strokeStyle == null) {
            return this.strokePaint.getStrokeWidth();
        }
        return this.strokeStyle.strokeWidth;
    }

    /**
     * With parents true, the ancestors' bounds are recomputed after this one, because container
     * bounds are gathered from their descendants.
     */
    final void invalidateBounds(boolean parents) {
        this.updateBounds();

        //in most cases we need to invalidate the
        //parent autobounds as well
        if (parents) {
            this.updateParentBoundsRecursive();
        }

        this.fireBoundsInvalidated(this);
    }

    @Override
    public void invalidateChildren() {
        this.invalidateChildren(this);
    }

    /**
     * Order matters here. Draw matrices come first because bounds are computed from them, then the
     * subtree's bounds, then the ancestors' bounds, which depend on the subtree.
     */
    public void invalidateChildren(CanvasElement origin) {
        this.updateChildDrawMatrixRecursive((PlexiCanvasElement) origin);
        this.updateChildBoundsRecursive((PlexiCanvasElement) origin);

        ((PlexiCanvasElement) origin).updateParentBoundsRecursive();
    }

    /**
     * Only ancestors are checked, so a detached element, or the document itself, returns false.
     */
    protected boolean isAttachedToDocument() {
        // Walk up the parents looking for the document.
        CanvasElement parent = this;
        while (parent.getParent() != null) {
            CanvasElement curr = parent;
            parent = curr.getParent();
            if (parent instanceof CanvasDocument) {
                return true;
            }
        }

        return false;
    }

    /**
     * Draws nothing by default; subclasses draw their own content.
     */
    @Override
    public void onDraw(Canvas canvas) {

    }

    @Override
    public void onIdle() {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            this.getChild(i).onIdle();
        }
    }

    @Override
    public void repaint() {
        this.setDirty();
        this.fireRepaintRequest(this);
    }

    @Override
    public void setArgbFillColor(int color) {
        Util.setArgbFillColor(this.fillStyle, color);
        this.getFillPaint().setColor(color);
        this.repaint();
    }

    @Override
    public void setArgbStrokeColor(int color) {
        Util.setArgbStrokeColor(this.strokeStyle, color);
        this.getStrokePaint().setColor(color);
        this.repaint();
    }

    @Override
    public void setClean() {
        this.isDirty = false;
        this.dirtyRect.set(0, 0, 0, 0);
    }

    /**
     * Marks this element as dirty and extends the dirtyRect with the
     * optimally oriented boundingbox of this element. This may be
     * overwritten by subclasses that can determine a smaller dirty
     * rectangle.
     */
    @Override
    public void setDirty() {
        // Example: stroked bounds from 10 to 50 give a dirty rect from 8 to 52. The first call
        // after setClean replaces the rect, and later calls only grow it until the next setClean.
        Bounds dirty = this.getOoMinimalRectStroked();

        if (this.isDirty == false) {
            this.dirtyRect.set(
                    dirty.left() - 2,
                    dirty.top() - 2,
                    dirty.right() + 2,
                    dirty.bottom() + 2
            );
        } else {
            this.dirtyRect.union(
                    dirty.left() - 2,
                    dirty.top() - 2,
                    dirty.right() + 2,
                    dirty.bottom() + 2
            );
        }

        this.isDirty = true;
    }

    /**
     * @see PlexiCanvasElement#setDirty()
     */
    @Override
    public final void setMatrix(Matrix matrix) {
        // Dirtying before the change records the old area, and repaint at the end adds the new
        // one, so both get redrawn.
        this.setDirty();
        this.matrix.set(matrix);

        Util.convertMatrix(matrix, this.itemProps);

        this.invalidateChildren();
        this.repaint();
    }

    @Override
    public void setOpacity(int value) {
        if (this.itemProps != null) {
            // Stored as 0..1, so 128 becomes about 0.502. Nothing happens when there is no
            // itemProps model.
            this.itemProps.opacity = value / (float) 255;
            this.repaint();
        }
    }

    public void setStrokeCap(Paint.Cap cap) {
        // The model stores lower-case cap names. The paint is then rebuilt from the model and the
        // bounds recomputed, since the cap changes the stroked outline.
        switch (cap) {
        case BUTT:
            this.strokeStyle.strokeCap = "butt";
            break;
        case SQUARE:
            this.strokeStyle.strokeCap = "square";
            break;
        case ROUND:
            this.strokeStyle.strokeCap = "round";
            break;
        }
        Util.convertStroke(this.strokeStyle, this.getStrokePaint());
        this.invalidateBounds(true);
        this.repaint();
    }

    public void setStrokeJoin(Paint.Join join) {
        // The join also changes the stroked outline, so the bounds are recomputed before the
        // repaint.
        switch (join) {
        case BEVEL:
            this.strokeStyle.strokeJoin = "bevel";
            break;
        case MITER:
            this.strokeStyle.strokeJoin = "miter";
            break;
        case ROUND:
            this.strokeStyle.strokeJoin = "round";
            break;
        }
        Util.convertStroke(this.strokeStyle, this.getStrokePaint());
        this.invalidateBounds(true);
        this.repaint();
    }

    @Override
    public void setStrokeWidth(float width) {
        if (this.strokeStyle != null) {
            this.strokeStyle.strokeWidth = width;
        }
        this.getStrokePaint().setStrokeWidth(width);
        this.invalidateBounds(true);
        this.repaint();
    }

    protected abstract void updateBounds();

    /**
     * Post-order: children's bounds are updated before the element's own bounds, which are
     * gathered from them.
     */
    void updateChildBoundsRecursive(PlexiCanvasElement element) {
        int childCount = element.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PlexiCanvasElement child = (PlexiCanvasElement) element.getChild(i);
            this.updateChildBoundsRecursive(child);
        }
        element.updateBounds();
    }

    /**
     * Pre-order, so the parent's draw matrix is final before its children combine with it. The
     * local matrix applies first, then the parent's. A child at local (5,0) in a parent moved by
     * (100,0) lands at (105,0).
     */
    void updateChildDrawMatrixRecursive(PlexiCanvasElement element) {
        element.drawMatrix.set(element.matrix);
        if (element.parent != null) {
            element.drawMatrix.postConcat(element.parent.drawMatrix);
        }

        int childCount = element.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PlexiCanvasElement child = (PlexiCanvasElement) element.getChild(i);
            this.updateChildDrawMatrixRecursive(child);
        }
    }

    /**
     * Walks to the root, each ancestor recomputing after the one below it.
     */
    void updateParentBoundsRecursive() {
        if (this.parent != null) {
            this.parent.updateBounds();
            this.parent.updateParentBoundsRecursive();
        }
    }

    /**
     * The leaf class is for elements in the tree that cannot have
     * children. All mutating tree operations are silently ignored and
     * it reports no children. It is recommended to use `isContainer`
     * before tree modification.
     */
    public static abstract class PlexiLeaf extends PlexiCanvasElement {

        private CanvasNode node;

        public PlexiLeaf(Context ctx, CanvasNode node) {
            super(ctx, node);
            this.node = node;
        }

        @Override
        public void addChild(CanvasElement child) {
            return;
        }

        @Override
        public final CanvasElement getChild(int index) {
            return null;
        }

        @Override
        public final int getChildCount() {
            return 0;
        }

        @Override
        public final void groupChildren(CanvasElement... elements) {
            return;
        }

        @Override
        public boolean isContainer() {
            return false;
        }

        @Override
        public final boolean moveOrder(CanvasElement element, boolean up) {
            return false;
        }

        @Override
        public void removeChild(CanvasElement child) {
            return;
        }

        @Override
        public final void ungroupChild(CanvasElement child) {
            return;
        }
    }

    /**
     * Element with an ordered list of children. Its bounds are the union of the bounds of its
     * childless descendants.
     */
    public static abstract class PlexiContainer extends PlexiCanvasElement {

        /**
         * Contains the children of this container, in drawing order.
         */
        protected List<CanvasElement> children;
        private Bounds groupBounds;
        private BoundsVisitor visitor;

        public PlexiContainer(Context ctx, CanvasNode node) {
            super(ctx, node);
            this.children = new ArrayList<>();
            this.groupBounds = new Bounds();
            this.visitor = new BoundsVisitor();

            this.groupBounds.set(-Integer.MAX_VALUE, -Integer.MAX_VALUE,
                Integer.MAX_VALUE, Integer.MAX_VALUE);
            // Computes the initial bounds. There is no parent yet, so no ancestors are touched.
            this.invalidateBounds(false);
        }

        /**
         * Only plexi elements are accepted, because the child's parent field is set directly.
         */
        private void insertChild(CanvasElement child, int index) {
            // FIXME: cannot add regular elements to this structure...
            // there needs to be a type contract specifying how to handle,
            // (from constructor perhaps...)
            if (!(child instanceof PlexiCanvasElement)) {
                throw new IllegalArgumentException("Cannot add none plexi element");
            }

            // Insert at the given position in drawing order.
            this.children.add(index, child);
            ((PlexiCanvasElement) child).parent = this;
            this.repaint();
        }

        @Override
        public void addChild(CanvasElement child) {
            this.insertChild(child, this.getChildCount());
        }

        /**
         * Gets a child at the given index.
         *
         * @param index
         * @return A child at the given index.
         */
        @Override
        public CanvasElement getChild(int index) {
            return this.children.get(index);
        }

        @Override
        public int getChildCount() {
            return this.children.size();
        }

        @Override
        public void groupChildren(CanvasElement... elements) {
            // Every element must be a child of this container and appear once. An unknown element
            // gives index -1, and getChild then throws. An empty argument list throws at
            // indices.get(0).
            CanvasElement group = new PlexiElementFactory(this.getApplicationContext()).newGroup();
            List<Integer> indices = new ArrayList<>();

            // Collect the indices.
            for (CanvasElement curr : elements) {
                int idx = this.children.indexOf(curr);
                indices.add(idx);
            }

            // Sort and make sure we remove elements in the correct order.
            Collections.sort(indices);

            // Remove from the highest index down so earlier indices stay valid.
            List<CanvasElement> grouped = new ArrayList<>();
            for (int i = indices.size() - 1; i >= 0; i--) {
                int index = indices.get(i);
                CanvasElement child = this.getChild(index);

                // Remove the child and keep it for the group in drawing order.
                this.removeChild(child);
                grouped.add(0, child);
            }
            for (CanvasElement child : grouped) {
                group.addChild(child);
            }

            // offseting too the firstChild location
            int firstChild = indices.get(0);
            this.insertChild(group, firstChild);
        }

        @Override
        public boolean isContainer() {
            return true;
        }

        @Override
        public boolean moveOrder(CanvasElement child, boolean up) {
            int indexOf = this.children.indexOf(child);
            if (indexOf == -1) {
                return false;
            }

            int nextPos = -1;
            // Up moves the child one place later in drawing order; down moves it one place
            // earlier.
            if (up == true) {
                nextPos = indexOf + 1;
            } else {
                nextPos = indexOf - 1;
            }

            // At either end of the list nothing moves and false is returned.
            if (nextPos >= 0 && nextPos < this.getChildCount()) {
                Collections.swap(this.children, indexOf, nextPos);
                this.repaint();
                return true;
            }
            return false;
        }

        @Override
        public void removeChild(CanvasElement child) {
            // Dirtied first, so the area the child covered is redrawn after it is gone.
            this.setDirty();

            // FIXME: cannot add regular elements to this structure... there
            // needs to be a type contract specifying how to handle, (from
            // constructor perhaps...)
            if (!(child instanceof PlexiCanvasElement)) {
                throw new IllegalArgumentException("Cannot remove none plexi element");
            }

            // Null the parent and remove from the structure.
            CanvasElement parent = child.getParent();
            ((PlexiCanvasElement) child).parent = null;
            this.children.remove(child);

            // Recursively check for parents this child belonged to
            // and remove them if they are empty.
            CanvasElement next = parent;
            while (next != null) {
                CanvasElement curr = next;
                next = curr.getParent();

                if (curr.isContainer() && curr.getChildCount() == 0 && next != null) {
                    next.removeChild(curr);
                }
            }

            this.repaint();
        }

        @Override
        public void ungroupChild(CanvasElement child) {
            // An element that is not a child, or is not a container, is ignored.
            int index = this.children.indexOf(child);
            if (index == -1 || !child.isContainer()) {
                return;
            }

            // Collect the children of the child group
            List<CanvasElement> subChildren = new ArrayList<>();
            // Collected first, because removing them from the group below changes its child list.
            for (int i = 0; i < child.getChildCount(); i++) {
                subChildren.add(child.getChild(i));
            }

            // Remove the group from the structure.
            this.removeChild(child);

            // Iterate over the group's children and insert them
            // into the container at the given index.
            Matrix parentMatrix = child.getMatrix();

            // The group is already detached here. When it empties below, the cleanup walk in
            // removeChild therefore stops at the group instead of removing it again.
            for (int i = subChildren.size() - 1; i >= 0; i--) {
                CanvasElement curr = subChildren.get(i);

                // Concat the parent matrix to apply expected offset.
                Matrix tf = Pool.matrix(curr.getMatrix());
                // Local matrix first, then the group's, so each child keeps the place it was drawn
                // at inside the group.
                tf.postConcat(parentMatrix);
                curr.setMatrix(tf);

                // Pull the child from the (subgroup) structure and
                // add to the actual container.
                child.removeChild(curr);
                this.insertChild(curr, index);
                // setMatrix copies tf, so it can go back to the pool here.
                Pool.recycle(tf);
            }
        }

        /**
         * Bounds of childless descendants are gathered in local space and mapped back through the
         * draw matrix. ooMinBounds keeps the mapped corners, while both rects are reduced to
         * minimum bounding rects.
         */
        @Override
        protected void updateBounds() {
            this.visitor.init();
            DocumentUtil.walkTree(this, false, this.visitor);

            float[] vals = this.visitor.vals;
            this.ooMinBounds.set(vals[0], vals[1], vals[2], vals[3]);
            this.ooMinBounds.mapPoints(this.getDrawMatrix());

            this.ooMinRectDefault.set(this.ooMinBounds);
            this.ooMinRectDefault.toMinimumBoundingRect();

            this.ooMinRectStroked.set(vals[4], vals[5], vals[6], vals[7]);
            this.ooMinRectStroked.mapPoints(this.getDrawMatrix());
            this.ooMinRectStroked.toMinimumBoundingRect();
        }

        private class BoundsVisitor implements DocumentUtil.OnVisit {
            /* Reused between passes to avoid allocations. */
            public float[] vals = new float[8];
            Bounds tempBounds = new Bounds();
            Matrix tempMatrix = new Matrix();

            public void init() {
                // Starts from the empty extremes so the first contributing element sets all eight
                // values. Indices 0-3 hold the default box and 4-7 the stroked box, each as left,
                // top, right, bottom.
                this.vals[0] = Float.MAX_VALUE;
                this.vals[1] = Float.MAX_VALUE;
                this.vals[2] = -Float.MAX_VALUE;
                this.vals[3] = -Float.MAX_VALUE;
                this.vals[4] = Float.MAX_VALUE;
                this.vals[5] = Float.MAX_VALUE;
                this.vals[6] = -Float.MAX_VALUE;
                this.vals[7] = -Float.MAX_VALUE;

                // Inverse of the container's draw matrix, used to map the
                // leaf bounds into the container's local space.
                this.tempMatrix.set(PlexiCanvasElement.PlexiContainer.this.getDrawMatrix());
                // Inverted in place.
                this.tempMatrix.invert(this.tempMatrix);
            }

            /**
             * Accumulates the default and stroked bounds of every leaf
             * into {@code vals}, in the container's local space.
             */
            @Override
            public void onVisit(CanvasElement element, int depth) {
                // Only elements without children contribute, and an empty container counts as one.
                if (element.getChildCount() == 0) {
                    // Map the bounds and stroke bounds into check bounds.
                    this.tempBounds.set(element.getOoMinimalRectDefault());
                    this.tempBounds.mapPoints(this.tempMatrix);

                    this.vals[0] = Math.min(this.tempBounds.left(), this.vals[0]);
                    this.vals[1] = Math.min(this.tempBounds.top(), this.vals[1]);
                    this.vals[2] = Math.max(this.tempBounds.right(), this.vals[2]);
                    this.vals[3] = Math.max(this.tempBounds.bottom(), this.vals[3]);

                    this.tempBounds.set(element.getOoMinimalRectStroked());
                    this.tempBounds.mapPoints(this.tempMatrix);

                    this.vals[4] = Math.min(this.tempBounds.left(), this.vals[4]);
                    this.vals[5] = Math.min(this.tempBounds.top(), this.vals[5]);
                    this.vals[6] = Math.max(this.tempBounds.right(), this.vals[6]);
                    this.vals[7] = Math.max(this.tempBounds.bottom(), this.vals[7]);
                }
            }
        }
    }
}
