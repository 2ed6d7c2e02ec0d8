/*
 * Acts as the root container of the element tree, backed by a Canvas model whose artboard gives
 * the document size and background color. Bounds and repaint notifications that descendants pass
 * up through their parents end here and go to the one DocumentListener; while none is set they are
 * dropped. Missing artboard data falls back to fixed defaults.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.DocumentListener;
import com.dorvoto.canvas.plexi.model.ArtBoard;
import com.dorvoto.canvas.plexi.model.Canvas;

public class PlexiDocument extends PlexiCanvasElement.PlexiContainer implements CanvasDocument {
    /**
     * The model node backing this document.
     */
    private Canvas canvas;

    /**
     * Notified of repaint requests and bounds updates.
     */
    private DocumentListener documentListener;

    public PlexiDocument(Context ctx, Canvas canvas) {
        // The container constructor runs invalidateBounds, which reaches fireBoundsInvalidated
        // here while documentListener is still null, so that first notification is dropped.
        super(ctx, canvas);
        this.canvas = canvas;
    }

    /**
     * Returns the artboard's fill color, or white if none is set.
     *
     * @return The {@code ArtBoard}'s fill color.
     */
    private float[] getFillColor() {
        ArtBoard artboard = this.canvas.artboard;
        float[] fd = artboard == null ? null : artboard.fillColor;
        if (fd == null) {
            // A new array is built for each call, so the artboard model is not changed.
            fd = new float[4];
            Util.setColor(fd, -1);
        }
        return fd;
    }

    /**
     * @see PlexiCanvasElement#fireBoundsInvalidated(CanvasElement)
     */
    @Override
    void fireBoundsInvalidated(CanvasElement origin) {
        if (this.documentListener != null) {
            this.documentListener.onBoundsUpdated(origin);
        }
    }

    /**
     * @see PlexiCanvasElement#fireRepaintRequest(CanvasElement)
     */
    @Override
    void fireRepaintRequest(CanvasElement origin) {
        if (this.documentListener != null) {
            // Repaint requests are reported with null instead of the origin element.
            this.documentListener.onRepaintRequested(null);
        }
    }

    /**
     * @see PlexiCanvasElement#getArgbFillColor()
     */
    @Override
    public int getArgbFillColor() {
        return Util.rgbaArrayToArgbColor(this.getFillColor());
    }

    /**
     * @see CanvasDocument#height()
     */
    @Override
    public float height() {
        // size holds width at index 0 and height at index 1; with no artboard or size the document
        // is 800 by 1200.
        float[] sd = this.canvas.artboard == null ? null : this.canvas.artboard.size;
        return sd == null ? 1200 : sd[1];
    }

    /**
     * @see CanvasDocument#setDocumentListener(DocumentListener)
     */
    @Override
    public void setDocumentListener(DocumentListener documentListener) {
        this.documentListener = documentListener;
    }

    /**
     * @see CanvasDocument#width()
     */
    @Override
    public float width() {
        float[] sd = this.canvas.artboard == null ? null : this.canvas.artboard.size;
        return sd == null ? 800 : sd[0];
    }
}
