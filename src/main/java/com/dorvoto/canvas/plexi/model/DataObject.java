/*
 * Extra node data; the flag marks a path drawn by finger, which gets no fill.
 */
package com.dorvoto.canvas.plexi.model;

public class DataObject {
    public boolean isAndroidFingerDraw;
}
