package com.dorvoto.canvas.elements;

/**
 * The root of the tree; its size is that of the artboard.
 */
public interface CanvasDocument extends CanvasElement {

    float width();

    float height();

    void setDocumentListener(DocumentListener documentListener);
}
