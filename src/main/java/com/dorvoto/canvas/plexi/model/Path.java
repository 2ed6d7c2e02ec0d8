package com.dorvoto.canvas.plexi.model;

public class Path extends CanvasNodeBase {
    /** Each segment is {x, y, inX, inY, outX, outY}, the handles relative to the point. */
    public float[][] segments;
    public boolean closed;
}
