/*
 * Lets a layout take touches away from its children whenever a listener is registered, telling
 * that listener instead of letting a child act.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * While a listener is set, every touch is taken from the children and reported to it.
 */
public class RelativeTouchInterceptor extends RelativeLayout {

    public interface OnTouchInterceptListener {
        void onTouchIntercepted();
    }

    private OnTouchInterceptListener listener;

    public RelativeTouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchInterceptListener(OnTouchInterceptListener listener) {
        this.listener = listener;
    }

    /**
     * Returning true hands the gesture to this layout instead of its children; setting the
     * listener back to null restores the layout's default handling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (listener != null) {
            listener.onTouchIntercepted();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
