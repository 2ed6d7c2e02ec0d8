package app.canvas;

import com.dorvoto.R;

/**
 * The attribute array that FramedImgView reads, as aapt generates it from res/values/attrs.xml.
 * Indices: 0 cornerRadius, 1 widthPercent, 2 horizontalPadding, 3 verticalPadding.
 */
public class Styleable {

    public static final int[] FramedImgView = R.styleable.FramedImgView;
}
