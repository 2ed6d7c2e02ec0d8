package res.attrs;

import com.dorvoto.R;

/**
 * The attribute arrays that InputField and ImageSelectionFabBar.FabBox read, as aapt generates
 * them from res/values/attrs.xml. InputField indices: 0 android:hint, 1 android:inputType,
 * 2 subHint, 3 buttonText. ImageSelectionFabBar index 0 is circleColor.
 */
public class Styleable {

    public static final int[] InputField = R.styleable.InputField;

    public static final int[] ImageSelectionFabBar = R.styleable.ImageSelectionFabBar;
}
