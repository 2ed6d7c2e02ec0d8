package com.dorvoto.canvas.plexi.model;

public class Text extends CanvasNodeBase {
    /** Width and height sizing, each "absolute" or "auto". */
    public String[] sizing;
    public float[] size;
    public TextBlock[] blocks;
    public TextStyleData style;
}
