package com.dorvoto.canvas.view;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dorvoto.canvas.stock.StockImageData;

/**
 * Grid cell of the stock picker: the thumbnail of one image, as tall as the image's aspect ratio
 * makes it at the cell's width.
 */
public class StockPhotoView extends ImageView {

    private StockImageData data;

    public StockPhotoView(Context context, int paddingPx) {
        super(context);
        setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        setScaleType(ScaleType.FIT_CENTER);
        setClickable(true);
    }

    public void setStockImageData(StockImageData data) {
        this.data = data;
        requestLayout();
        Glide.with(getContext()).load(data.getThumbUrl()).into(this);
    }

    public StockImageData getStockImageData() {
        return data;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width;
        if (data != null && data.getWidth() > 0 && data.getHeight() > 0) {
            height = width * data.getHeight() / data.getWidth();
        }
        setMeasuredDimension(width, height);
    }
}
