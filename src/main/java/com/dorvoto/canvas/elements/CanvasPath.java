package com.dorvoto.canvas.elements;

import android.graphics.Paint;

public interface CanvasPath extends CanvasElement {

    /**
     * False for lines drawn by finger, which have a stroke only.
     */
    boolean isFillable();

    void setStrokeCap(Paint.Cap cap);

    void setStrokeJoin(Paint.Join join);
}
