package com.dorvoto.ui.widgets;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dorvoto.db.entities.HotSpot;

/**
 * Reads the touches on a played screen's band: a press shows the hotspot under the finger, a tap
 * on it clicks it (gesture 1), a tap elsewhere ends as a gesture without hotspot, and a long
 * press is passed on. A hotspot stores no other gesture, so the hints for gestures 2-8 (double
 * tap, swipes, pinches) are not asked for here.
 */
public class HotspotGestureDetector extends GestureDetector.SimpleOnGestureListener {

    public interface OnHotspotGestureListener {
        void onLongPress();
        void onHotspotPressed(HotSpot hotSpot, boolean isDown, boolean shouldLongPress);
        void showGestureHint(int type);
        void onGestureFinished(boolean hasGestures);
        void onHotspotClicked(PlayContentView.HotspotView view, HotSpot hotSpot, int gesture);
    }

    private final GestureDetector detector;
    private final PlayContentView.HotspotView view;
    private OnHotspotGestureListener listener;
    private HotSpot pressed;

    public HotspotGestureDetector(Context context, PlayContentView.HotspotView view) {
        this.view = view;
        this.detector = new GestureDetector(context, this);
    }

    public void setListener(OnHotspotGestureListener listener) {
        this.listener = listener;
    }

    /**
     * Takes every touch from its start, so taps and long presses anywhere on the band are seen.
     */
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            release();
        }
        return true;
    }

    private void release() {
        if (pressed != null && listener != null) {
            listener.onHotspotPressed(pressed, false, false);
        }
        pressed = null;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        pressed = view.findHotspotAt(e.getX(), e.getY());
        if (pressed != null && listener != null) {
            listener.onHotspotPressed(pressed, true, false);
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        HotSpot hotSpot = view.findHotspotAt(e.getX(), e.getY());
        if (listener != null) {
            if (hotSpot != null) {
                listener.onHotspotClicked(view, hotSpot, 1);
            }
            listener.onGestureFinished(hotSpot != null);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        release();
        if (listener != null) {
            listener.onLongPress();
        }
    }
}
