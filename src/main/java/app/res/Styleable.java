package app.res;

import com.dorvoto.R;

/**
 * The attribute array that PinchBitmapView reads, as aapt generates it from res/values/attrs.xml.
 * Indices: 0 horizontalPadding, 1 verticalPadding.
 */
public class Styleable {

    public static final int[] PinchBitmapView = R.styleable.PinchBitmapView;
}
