/*
 * Receives an element whose bounds were updated or that asks for a repaint.
 */
package com.dorvoto.canvas.elements;

public interface DocumentListener {

    void onBoundsUpdated(CanvasElement element);

    void onRepaintRequested(CanvasElement element);
}
