package com.dorvoto.canvas.stock;

/**
 * One image of a stock provider's results.
 */
public interface StockImageData {
    int getId();

    String getLargeUrl();

    String getThumbUrl();

    int getWidth();

    int getHeight();

    String getExtension();
}
