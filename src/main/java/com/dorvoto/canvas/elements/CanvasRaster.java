package com.dorvoto.canvas.elements;

public interface CanvasRaster extends CanvasBorderElement {

    void setSource(String source);

    /**
     * Sets the source and fits the element to its w by h aspect ratio.
     */
    void setSource(String source, int w, int h);
}
