/*
 * Stroke style of a node: width and scaling, cap and join names, color, miter limit and dashes.
 */
package com.dorvoto.canvas.plexi.model;

public class StrokeStyleData {
    public float strokeWidth;
    public boolean strokeScaling;
    public String strokeCap;
    public String strokeJoin;
    public float[] strokeColor;
    public float miterLimit;
    public float[] dashArray;
    public float dashOffset;
}
