/*
 * Root document node: the artboard, the title and the top-level child nodes.
 */
package com.dorvoto.canvas.plexi.model;

public class Canvas extends CanvasNodeBase {
    public ArtBoard artboard;
    public String title;
    public CanvasNode[] children;
}
