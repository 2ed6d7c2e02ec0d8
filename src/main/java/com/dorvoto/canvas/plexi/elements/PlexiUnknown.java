package com.dorvoto.canvas.plexi.elements;

import android.content.Context;

import com.dorvoto.canvas.plexi.model.CanvasNode;

/**
 * Holds a node of a type this editor does not know, so that it is kept in the document. It draws
 * nothing and its bounds are the point at its origin.
 */
public class PlexiUnknown extends PlexiCanvasElement.PlexiLeaf {

    public PlexiUnknown(Context ctx, CanvasNode node) {
        super(ctx, node);
    }

    @Override
    protected void updateBounds() {
        ooMinBounds.set(0, 0, 0, 0);
        ooMinBounds.mapPoints(getDrawMatrix());
        ooMinRectDefault.set(ooMinBounds);
        ooMinRectStroked.set(ooMinBounds);
    }
}
