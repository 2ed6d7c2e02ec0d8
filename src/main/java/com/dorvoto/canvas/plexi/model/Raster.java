/*
 * Image node: its source string, its size and its corner radii.
 */
package com.dorvoto.canvas.plexi.model;

public class Raster extends CanvasNodeBase {
    public String source;
    public float[] size;
    public float[] radius;
}
