package com.dorvoto.canvas.view;

import android.graphics.Matrix;

/**
 * The document-to-view matrix while the user pans and zooms: the display matrix, followed by the
 * panning matrix of the gesture in progress until it is committed.
 */
public class CanvasDisplay {
    private final Matrix displayMatrix = new Matrix();
    private final Matrix panningMatrix = new Matrix();
    private final Matrix currentMatrix = new Matrix();
    private boolean panning;
    private boolean dirty;

    public void init(Matrix matrix) {
        displayMatrix.set(matrix);
        panningMatrix.reset();
        panning = false;
        dirty = true;
        update();
    }

    private void update() {
        currentMatrix.set(displayMatrix);
        currentMatrix.postConcat(panningMatrix);
    }

    /**
     * Display matrix then panning matrix.
     */
    public Matrix getCurrentMatrix() {
        return currentMatrix;
    }

    public Matrix getDisplayMatrix() {
        return displayMatrix;
    }

    public Matrix getPanningMatrix() {
        return panningMatrix;
    }

    public void setPanningMatrix(Matrix matrix) {
        panningMatrix.set(matrix);
        panning = true;
        update();
    }

    /**
     * Adds the gesture's matrix to the display matrix and ends the panning; everything must then be
     * drawn again.
     */
    public void commitPanningMatrix(Matrix matrix) {
        displayMatrix.postConcat(matrix);
        panningMatrix.reset();
        panning = false;
        dirty = true;
        update();
    }

    public boolean isPanning() {
        return panning;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }
}
