/*
 * Text element: its content, size, line height, alignment and TTF font.
 */
package com.dorvoto.canvas.elements;

import android.graphics.Paint;

import com.dorvoto.canvas.font.TtfFont;

public interface CanvasText extends CanvasElement {

    /**
     * The text color is kept apart from the fill and stroke colors that every element carries.
     */
    int getArgbTextColor();

    void setArgbTextColor(int color);

    float getFontSize();

    void setFontSize(float fontSize);

    float getLineHeight();

    void setLineHeight(float lineHeight);

    String getText();

    void setText(String text);

    Paint.Align getTextAlign();

    void setTextAlign(Paint.Align align);

    TtfFont getTtfFont();

    void setTtfFont(TtfFont font);
}
