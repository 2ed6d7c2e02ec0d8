package com.dorvoto.canvas.plexi.model;

public class ItemPropsData {
    public DataObject data;
    /** Affine matrix {scaleX, skewY, skewX, scaleY, transX, transY}. */
    public float[] matrix;
    /** 0..1. */
    public float opacity;
}
