/*
 * Text style: size, line height and letter spacing, each with a unit string, plus font family,
 * weight, italic, alignment and color.
 */
package com.dorvoto.canvas.plexi.model;

public class TextStyleData {
    public float fontSize;
    public String fontSizeUnit;
    public float lineHeight;
    public String lineHeightUnit;
    public float letterSpacing;
    public String letterSpacingUnit;
    public String fontFamily;
    public float fontWeight;
    public boolean italic;
    public String align;
    public float[] color;
    public FillStyleData fillStyle;
}
