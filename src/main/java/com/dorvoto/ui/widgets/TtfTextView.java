/*
 * A TextView that forces one bundled font onto every typeface request and can optionally
 * title-case each word of text set on it. The font sits in a static field shared by all instances,
 * so the asset is read at most once per process after a non-null load. When setAutoCapWords turns
 * the flag on, setText passes text through the static capitalize helper, which relies on
 * isDelimiter for word boundaries.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TtfTextView extends TextView {

    private static Typeface ttf;
    /**
     * Read only in setText, so switching it on does not re-case text already shown; any setText
     * run by the superclass constructor sees it false.
     */
    private boolean capitalize;

    public TtfTextView(Context context) {
        super(context);
        setTypeface(getDefault());
    }

    public TtfTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getDefault());
    }

    public TtfTextView(Context context, AttributeSet attrs, int defStyle) {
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
    		ttf = Typeface.createFromAsset(getContext().getAssets(), "HVD Fonts - BrandonText-Medium.ttf");
    	}
    	return ttf;
    }
    
    public void setAutoCapWords(boolean autoCap)
    {
    	capitalize = autoCap;
    }
    
    @Override
    public void setText(CharSequence text , BufferType type)
    {
    	if (capitalize)
    	{
    		// The result is a plain String for non-empty text, so spans in styled input are
    		// dropped.
    		super.setText(capitalize(text,null),type);
    	}
    	else
    	{
    	    super.setText(text, type);
    	}
    }
    
    // Title-cases the first character of each word; null delimiters means whitespace.
    public static CharSequence capitalize(CharSequence text, char[] delimiters) {
        // The -1 keeps null (whitespace mode) apart from an empty array, which returns the text
        // untouched.
        int delimLen = delimiters == null ? -1 : delimiters.length;
        if (text == null || text.length() == 0 || delimLen == 0) {
            return text;
        }
        int strLen = text.length();
        StringBuilder buffer = new StringBuilder(strLen);
        // Starts true so the first letter is cased; only that letter changes, so "mcDONALD  x"
        // becomes "McDONALD  X".
        boolean capitalizeNext = true;
        for (int i = 0; i < strLen; i++) {
            char ch = text.charAt(i);

            if (isDelimiter(ch, delimiters)) {
                buffer.append(ch);
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.append(Character.toTitleCase(ch));
                capitalizeNext = false;
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

	private static boolean isDelimiter(char ch, char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (int i = 0, isize = delimiters.length; i < isize; i++) {
            if (ch == delimiters[i]) {
                return true;
            }
        }
        return false;
    }

}
