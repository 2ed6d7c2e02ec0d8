/*
 * Shape node: its type, its size and its corner radii.
 */
package com.dorvoto.canvas.plexi.model;

public class Shape extends CanvasNodeBase {
    /** "rectangle" or "ellipse". */
    public String type;
    public float[] size;
    public float[] radius;
}
