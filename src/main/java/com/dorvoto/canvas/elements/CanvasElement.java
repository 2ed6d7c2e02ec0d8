package com.dorvoto.canvas.elements;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.dorvoto.canvas.util.Bounds;

/**
 * An element of the document tree: its style, its geometry in canvas space, its place in the tree
 * and its drawing.
 */
public interface CanvasElement {

    int getArgbFillColor();

    int getArgbStrokeColor();

    void setArgbFillColor(int color);

    void setArgbStrokeColor(int color);

    /**
     * 0..255.
     */
    int getOpacity();

    void setOpacity(int value);

    float getStrokeWidth();

    void setStrokeWidth(float width);

    /**
     * The element's own matrix, relative to its parent.
     */
    Matrix getMatrix();

    void setMatrix(Matrix matrix);

    /**
     * The element's matrix combined with those of all its parents.
     */
    Matrix getDrawMatrix();

    Bounds getOoMinimalBounds();

    Bounds getOoMinimalRectDefault();

    Bounds getOoMinimalRectStroked();

    RectF getDirtyRect();

    CanvasElement getParent();

    void addChild(CanvasElement child);

    CanvasElement getChild(int index);

    int getChildCount();

    void removeChild(CanvasElement child);

    /**
     * Moves a child one place up or down in drawing order; false when it is already at that end.
     */
    boolean moveOrder(CanvasElement child, boolean up);

    boolean isContainer();

    void groupChildren(CanvasElement... elements);

    void ungroupChild(CanvasElement child);

    /**
     * Recomputes the draw matrices and bounds of this element's subtree and of its parents.
     */
    void invalidateChildren();

    void onDraw(Canvas canvas);

    /**
     * Called when a transform has ended, for work deferred until then.
     */
    void onIdle();

    void setClean();

    void setDirty();

    void repaint();
}
