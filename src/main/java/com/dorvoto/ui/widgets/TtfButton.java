/*
 * Button that always draws with one bundled font. Every constructor and every
 * setTypeface(Typeface, int) call substitutes a font loaded once from assets and cached in a
 * static field shared by all instances, keeping only the requested style.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class TtfButton extends Button {

    private static Typeface ttf;

    public TtfButton( Context context ) {
        super(context);
        setTypeface(getDefault());
    }

    public TtfButton( Context context, AttributeSet attrs ) {
        super(context, attrs);
        setTypeface(getDefault());
    }

    public TtfButton( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
        setTypeface(getDefault());
    }

    @Override
    public void setTypeface( Typeface tf, int style ) {
        super.setTypeface(getDefault(), style);
    }

    private Typeface getDefault() {
        if (ttf == null && isInEditMode() == false) {
            // Skipped in the layout editor, where getDefault returns null and the platform default
            // font is used.
            ttf = Typeface.createFromAsset(getContext().getAssets(), "HVD Fonts - BrandonText-Medium.ttf");
        }
        return ttf;
    }

}
