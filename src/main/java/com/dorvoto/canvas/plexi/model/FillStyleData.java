/*
 * Fill style of a node: a color as floats and a named fill rule.
 */
package com.dorvoto.canvas.plexi.model;

public class FillStyleData {
    public float[] fillColor;
    public String fillRule;
}
