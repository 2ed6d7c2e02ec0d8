/*
 * Base for node types with styles. Each getter returns its field, overriding CanvasNode's null,
 * and a field stays null when the JSON omits it.
 */
package com.dorvoto.canvas.plexi.model;

/**
 * A node that carries styles, matrix and opacity.
 */
public class CanvasNodeBase extends CanvasNode {
    public FillStyleData fillStyle;
    public StrokeStyleData strokeStyle;
    /**
     * Holds the matrix, the opacity and the finger-draw flag.
     */
    public ItemPropsData itemProps;
    public ShadowStyleData shadowStyle;

    @Override
    public ItemPropsData getItemPropsData() {
        return itemProps;
    }

    @Override
    public FillStyleData getFillStyleData() {
        return fillStyle;
    }

    @Override
    public StrokeStyleData getStrokeStyleData() {
        return strokeStyle;
    }

    @Override
    public ShadowStyleData getShadowStyleData() {
        return shadowStyle;
    }
}
