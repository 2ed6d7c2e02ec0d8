package com.dorvoto.canvas.elements;

/**
 * An element with rounded corners.
 */
public interface CanvasBorderElement extends CanvasElement {

    float getBorderRadiusX();

    float getBorderRadiusY();

    void setBorderRadius(float rx, float ry);
}
