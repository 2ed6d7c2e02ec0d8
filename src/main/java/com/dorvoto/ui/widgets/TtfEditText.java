package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class TtfEditText extends EditText {

    /**
     * Static, so every instance shares one Typeface, and the font asset is read at most once per
     * process.
     */
    private static Typeface ttf;

    public TtfEditText(Context context) {
        super(context);
        setTypeface(getDefault());
    }

    public TtfEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getDefault());
    }

    public TtfEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(getDefault());
    }

    // Always applies the bundled font, ignoring the requested typeface but keeping the style.
    @Override
    public void setTypeface(Typeface tf, int style) {
    	super.setTypeface(getDefault(), style);
    }
    
    // Loads the shared font once; skipped in the layout editor.
    private Typeface getDefault(){
    	if (ttf == null && !isInEditMode())
    	{
    		// In the layout editor nothing is loaded, and null is returned instead.
    		ttf = Typeface.createFromAsset(getContext().getAssets(), "HVD Fonts - BrandonText-Medium.ttf");
    	}
    	return ttf;
    }

}
