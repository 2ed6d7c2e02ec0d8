/*
 * Shadow style of a node: blur, color and offset.
 */
package com.dorvoto.canvas.plexi.model;

public class ShadowStyleData {
    public float shadowBlur;
    public float[] shadowColor;
    public float[] shadowOffset;
}
