package app;

import com.dorvoto.R;

/**
 * The attribute arrays that RatioCardView and RatioFrameLayout read, as aapt generates them from
 * res/values/attrs.xml. Index 0 is heightRatio.
 */
public class Styleable {

    public static final int[] HeightRatioLayout = R.styleable.HeightRatioLayout;
}
