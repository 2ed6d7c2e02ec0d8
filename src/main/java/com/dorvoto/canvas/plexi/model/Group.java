/*
 * Node whose children may be nodes of any kind.
 */
package com.dorvoto.canvas.plexi.model;

public class Group extends CanvasNodeBase {
    public CanvasNode[] children;
}
