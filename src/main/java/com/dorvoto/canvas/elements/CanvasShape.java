/*
 * Shape element whose outline is named by getShapeType, with rounded corners.
 */
package com.dorvoto.canvas.elements;

public interface CanvasShape extends CanvasBorderElement {

    /**
     * "rectangle" or "ellipse".
     */
    String getShapeType();
}
