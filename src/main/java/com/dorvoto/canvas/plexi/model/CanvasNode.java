package com.dorvoto.canvas.plexi.model;

/**
 * A node of the document JSON. The subclass is chosen by className; a node whose className is not
 * known is read as a plain CanvasNode, without styles.
 */
public class CanvasNode {
    public String className;

    public ItemPropsData getItemPropsData() {
        return null;
    }

    public FillStyleData getFillStyleData() {
        return null;
    }

    public StrokeStyleData getStrokeStyleData() {
        return null;
    }

    public ShadowStyleData getShadowStyleData() {
        return null;
    }
}
