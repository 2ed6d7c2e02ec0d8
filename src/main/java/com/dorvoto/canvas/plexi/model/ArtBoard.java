/*
 * Plain JSON data for the artboard: its size, point and fill color.
 */
package com.dorvoto.canvas.plexi.model;

public class ArtBoard {
    /** Width, height. */
    public float[] size;
    public float[] point;
    /** RGBA, 0..1. */
    public float[] fillColor;
}
