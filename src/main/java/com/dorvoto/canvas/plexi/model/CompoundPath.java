/*
 * Path node made of child Paths, each carrying its own segments and props.
 */
package com.dorvoto.canvas.plexi.model;

public class CompoundPath extends CanvasNodeBase {
    public Path[] children;
}
